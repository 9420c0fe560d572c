/*
 * Persists one favorite per dictionary and term pair, with a change state and the time that state
 * was last set. Rows are soft-deleted: removal sets the state to REMOVED instead of deleting, and
 * ServiceManager reuses the same row on a later add. The dictionary and term objects are resolved
 * lazily through ServiceManager and cached on the instance.
 */
package calrolin.ir.qamus.service;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jaldevio.commons.util.TimeUtils;

import java.util.Date;

import calrolin.ir.qamus.service.dictionary.Dictionary;
import calrolin.ir.qamus.service.dictionary.Location;

@DatabaseTable(tableName = "Favorite")
public class Favorite {
    @DatabaseField(columnName = "Id", generatedId = true)
    private int id;

    @DatabaseField(columnName = "DicId")
    private int dictionaryId;

    @DatabaseField(columnName = "TermUniqueId")
    private int termUniqueId;

    @DatabaseField(columnName = "ModifiedTime", dataType = DataType.DATE_LONG)
    private Date modifiedTime;

    /**
     * Stored as the enum ordinal, so reordering ChangeType changes the meaning of saved rows.
     */
    @DatabaseField(columnName = "Change", dataType = DataType.ENUM_INTEGER)
    private ChangeType change;

    /**
     * Not persisted; filled on first access.
     */
    private transient Dictionary dictionary;
    private transient Location term;

    public Favorite() {
    }

    public Favorite(int dictionaryId, int termUniqueId) {
        this.dictionaryId = dictionaryId;
        this.termUniqueId = termUniqueId;
        this.modifiedTime = TimeUtils.now();
        this.change = ChangeType.ADD;
    }

    public int getDictionaryId() {
        return dictionaryId;
    }

    public Dictionary getDictionary() {
        if (dictionary == null)
            dictionary = ServiceManager.getInstance().getDictionary(dictionaryId);
        return dictionary;
    }

    public int getTermUniqueId() {
        return termUniqueId;
    }

    /**
     * Stays null, and is looked up again on the next call, when the dictionary cannot be opened or
     * the term is not found.
     */
    public Location getTerm() {
        if (term == null) {
            Dictionary dictionary = getDictionary();
            if (dictionary != null)
                term = dictionary.findTermByCommonId(termUniqueId);
        }
        return term;
    }

    public Date getModifiedTime() {
        return modifiedTime;
    }

    public ChangeType getChange() {
        return change;
    }

    public void setChange(ChangeType change) {
        this.modifiedTime = TimeUtils.now();
        this.change = change;
    }

    /**
     * Identity is the dictionary and term pair only, so two rows for the same pair are equal
     * whatever their id or state.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Favorite &&
                ((Favorite) o).getDictionaryId() == getDictionaryId() &&
                ((Favorite) o).getTermUniqueId() == getTermUniqueId();
    }

    @Override
    public int hashCode() {
        // For dictionary 2 and term 5 the hash is 31 * 2 + 5 = 67.
        return 31 * getDictionaryId() + getTermUniqueId();
    }
}
