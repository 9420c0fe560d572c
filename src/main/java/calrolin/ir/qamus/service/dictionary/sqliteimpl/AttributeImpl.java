/*
 * Maps a row of the EntryAttributes table onto an Attribute through ORMLite. With
 * foreignAutoRefresh off, entry holds only the owning TermImpl's id until it is refreshed. Type is
 * stored as the AttributeType ordinal, so reordering those constants changes what stored rows
 * mean.
 */
package calrolin.ir.qamus.service.dictionary.sqliteimpl;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import calrolin.ir.qamus.service.CachedDao;
import calrolin.ir.qamus.service.dictionary.Attribute;

@DatabaseTable(tableName = "EntryAttributes")
class AttributeImpl extends CachedDao<AttributeImpl, Integer> implements Attribute {

    @DatabaseField(columnName = "Id", id = true)
    private int id;

    @DatabaseField(columnName = "EntryId", foreign = true, foreignAutoRefresh = false)
    private TermImpl entry;

    @DatabaseField(columnName = "Type", dataType = DataType.ENUM_INTEGER)
    private AttributeType type;

    @DatabaseField(columnName = "Value")
    private String value;
}
