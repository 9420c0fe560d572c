/*
 * Maps a Term row: a title, a simplified title used for searching and sorting, and a bitmask of
 * the dictionaries containing it. ServiceManager reads search results through the static row
 * mapper instead of ORMLite objects.
 */
package calrolin.ir.qamus.service;

import android.database.Cursor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import calrolin.ir.qamus.data.CursorList;

@DatabaseTable(tableName = "Term")
public class Term {

    private static CursorList.RowMapper<Term> cursorMapper = new CursorList.RowMapper<Term>() {
        @Override
        public Term mapRow(Cursor cursor, int i) {
            return readTerm(cursor, i);
        }

        public Term readTerm(Cursor cursor, int i) {
            // Locking the cursor keeps one row's moveToPosition and column reads from interleaving
            // with another thread using the same cursor.
            synchronized (cursor) {
                Term term = new Term();
                cursor.moveToPosition(i);
                term.Id = cursor.getInt(cursor.getColumnIndex("Id"));
                term.title = cursor.getString(cursor.getColumnIndex("Title"));
                term.simpleTitle = cursor.getString(cursor.getColumnIndex("SimpleTitle"));
                term.dictionaries = cursor.getLong(cursor.getColumnIndex("Dictionaries"));
                return term;
            }
        }
    };

    @DatabaseField(columnName = "Id", id = true)
    private int Id;

    @DatabaseField(columnName = "Title")
    private String title;

    /**
     * LOCALIZED collation follows the database locale, which the service helper sets to Persian
     * before creating this table.
     */
    @DatabaseField(columnName = "SimpleTitle", index = true, columnDefinition = "COLLATE LOCALIZED")
    private String simpleTitle;

    @DatabaseField(columnName = "Dictionaries")
    private long dictionaries;

    private Term() {
    }

    public int getId() {
        return this.Id;
    }

    public String getTitle(boolean simpleTitle) {
        return simpleTitle ? this.simpleTitle : this.title;
    }

    // Bit (dicId - 1) of dictionaries marks that the term is in that dictionary
    public boolean isInDictionary(long dicId) {
        // For dictionaries 5 (binary 101), dicId 3 tests bit 2 and gives true; dicId 2 gives
        // false.
        return ((dictionaries & (1L << (dicId - 1))) > 0);
    }

    @Override
    public String toString() {
        return getTitle(false);
    }

    public static synchronized CursorList.RowMapper<Term> getCursorMapper() {
        return cursorMapper;
    }
}
