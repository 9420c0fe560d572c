/*
 * Maps a row of the Quran table to an ayah: its number within the surah, its text, and a foreign
 * key to its Surah row.
 */
package calrolin.ir.qamus.service;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Quran")
public class Ayah {
    @DatabaseField(columnName = "Id", id = true)
    private int id;

    @DatabaseField(columnName = "SurahId", foreign = true)
    private Surah surah;

    @DatabaseField(columnName = "AyahNo")
    private int ayahNo;

    @DatabaseField(columnName = "Text")
    private String text;
}
