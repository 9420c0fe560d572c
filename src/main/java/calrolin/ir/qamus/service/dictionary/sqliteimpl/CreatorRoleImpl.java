/*
 * Maps a row of the CreatorRoles table that links one creator to one CreatorRole. Since
 * foreignAutoRefresh is off, only the creator's id is loaded. The role is stored as its ordinal,
 * so UNKNOWN, AUTHOR and TRANSLATOR are 0, 1 and 2.
 */
package calrolin.ir.qamus.service.dictionary.sqliteimpl;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import calrolin.ir.qamus.service.CachedDao;
import calrolin.ir.qamus.service.dictionary.CreatorRole;

@DatabaseTable(tableName = "CreatorRoles")
class CreatorRoleImpl extends CachedDao<CreatorRoleImpl, Integer> {

    @DatabaseField(columnName = "Id", id = true)
    private int id;

    @DatabaseField(columnName = "CreatorId", foreign = true, foreignAutoRefresh = false)
    private CreatorImpl creator;

    @DatabaseField(columnName = "Role", dataType = DataType.ENUM_INTEGER)
    private CreatorRole role;
}
