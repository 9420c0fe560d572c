/*
 * Maps a Surah row to its id and title; Ayah rows reference it.
 */
package calrolin.ir.qamus.service;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Surah")
public class Surah {
    @DatabaseField(columnName = "Id", id = true)
    private int id;

    @DatabaseField(columnName = "Title")
    private String title;
}
