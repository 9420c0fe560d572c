/*
 * Exposes a creator's name, summary and about text, plus a photo bitmap loaded at a requested
 * size.
 */
package calrolin.ir.qamus.service.dictionary;

import android.content.Context;
import android.graphics.Bitmap;

public interface Creator {

    String getName();
    String getSummary();
    String getAbout();

    Bitmap getPhoto(int size, Context context);
}
