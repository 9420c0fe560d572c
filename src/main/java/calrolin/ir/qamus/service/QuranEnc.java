/*
 * Maps a QuranEnc row, keeping its ayah column as a raw byte array keyed by integer id.
 */
package calrolin.ir.qamus.service;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "QuranEnc")
public class QuranEnc {
    @DatabaseField(columnName = "id", id = true)
    private int id;

    @DatabaseField(columnName = "ayah", dataType = DataType.BYTE_ARRAY)
    private byte[] ayah;
}
