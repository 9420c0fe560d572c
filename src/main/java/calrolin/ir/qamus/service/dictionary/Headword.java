/*
 * Describes a page entry by its volume, serial and page numbers, plus a name that depends on the
 * context.
 */
package calrolin.ir.qamus.service.dictionary;

import android.content.Context;

public interface Headword {

    int getVolumeNo();

    String getName(Context context);

    int getSerialNo();

    int getPageNo();
}
