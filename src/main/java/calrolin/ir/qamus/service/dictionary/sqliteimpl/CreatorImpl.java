/*
 * Maps a row of the Creators table onto a Creator. getPhoto loads the photo from app drawables and
 * caches one decoded bitmap together with the size it was loaded for.
 */
package calrolin.ir.qamus.service.dictionary.sqliteimpl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import calrolin.ir.qamus.service.CachedDao;
import calrolin.ir.qamus.service.dictionary.Creator;

@DatabaseTable(tableName = "Creators")
class CreatorImpl extends CachedDao<CreatorImpl, Integer> implements Creator {

    /**
     * Not a column. Holds the decoded photo after a successful load, at iconSize.
     */
    private transient Bitmap icon;
    /**
     * The size that the cached icon belongs to. It is set even when decoding yields null. A
     * request for another size replaces the cache, so alternating sizes decode on every call.
     */
    private transient int iconSize;

    @DatabaseField(columnName = "Id", id = true)
    private int id;

    @DatabaseField(columnName = "Name")
    private String name;

    @DatabaseField(columnName = "Abstract")
    private String summary;

    @DatabaseField(columnName = "About")
    private String about;

    @DatabaseField(columnName = "Photo", dataType = DataType.BYTE_ARRAY)
    private byte[] photoData;

    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getAbout() {
        return about;
    }

    @Override
    public Bitmap getPhoto(int size, Context context) {
        // A failed load leaves icon null, so a later call tries again. Another size loads again.
        if (icon == null || iconSize != size) {
            try {
                // The resource name is "author", the creator id, an underscore and the size: id 7
                // at size 64 looks up drawable author7_64. getIdentifier returns 0 when no such
                // drawable exists.
                int id = context.getResources().getIdentifier("author" + getId() + "_" + size,
                        "drawable", context.getPackageName());
                icon = BitmapFactory.decodeResource(context.getResources(), id);
                iconSize = size;
            } catch (Exception ex) {}
        }

        return icon;
    }
}
