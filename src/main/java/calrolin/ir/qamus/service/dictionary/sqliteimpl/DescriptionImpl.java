/*
 * Maps a row of the Descriptions table, whose text is stored as bytes plus a length, onto a
 * Description. getText decodes the bytes through the DictionaryImpl that shares this DAO's
 * connection source. It caches the decoded text and adds the root wrapper on every call, so the
 * cache never holds the wrapper.
 */
package calrolin.ir.qamus.service.dictionary.sqliteimpl;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import calrolin.ir.qamus.service.CachedDao;
import calrolin.ir.qamus.service.dictionary.Description;

@DatabaseTable(tableName = "Descriptions")
class DescriptionImpl extends CachedDao<DescriptionImpl, Integer> implements Description {

    /**
     * Not an ORMLite column; it stays null until the first getText and is reused after that.
     */
    private String text;

    @DatabaseField(columnName = "Id", id = true)
    private int id;

    @DatabaseField(columnName = "EntryId", index = true, foreign = true, foreignAutoRefresh = false)
    private TermImpl entry;

    @DatabaseField(columnName = "DescriptionLen")
    private int descriptionLen;

    @DatabaseField(columnName = "Description", dataType = DataType.BYTE_ARRAY)
    private byte[] description;

    @Override
    public String getText(Context context) {
        if (text == null) {
            // Finds the DictionaryImpl by the same connection source this row was read from, then
            // passes it the raw bytes and the stored DescriptionLen.
            DictionaryImpl dic = DictionaryImpl.findByConnection(getDao().getConnectionSource());
            text = dic.decompress(context, description, descriptionLen);
        }

        // wrap the text in a single root element
        return "<content_root>" + text + "</content_root>";
    }
}
