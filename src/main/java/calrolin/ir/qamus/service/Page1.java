/*
 * Maps a Page table row, keeping the surah and ayah ids as plain integers rather than foreign
 * keys.
 */
package calrolin.ir.qamus.service;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Page")
public class Page1 {
    @DatabaseField(columnName = "Id", id = true)
    private int id;
    @DatabaseField(columnName = "SurahId")
    private int SurahId;
    @DatabaseField(columnName = "AyahId")
    private int AayahId;
}
