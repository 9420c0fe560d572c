/*
 * Maps a PageNew row to a page, linking its first and last ayah through foreign keys to Quran
 * rows.
 */
package calrolin.ir.qamus.service;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "PageNew")
public class Page {
    @DatabaseField(columnName = "Id", id = true)
    private int id;

    @DatabaseField(columnName = "startAyah", foreign = true)
    private Ayah startAyah;

    @DatabaseField(columnName = "endAyah", foreign = true)
    private Ayah endAyah;
}
