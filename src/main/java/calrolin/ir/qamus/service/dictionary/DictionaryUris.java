/*
 * Builds app-internal URIs for a dictionary's pages and terms, and a display label, from the ids
 * and numbers that Dictionary and Location return.
 */
package calrolin.ir.qamus.service.dictionary;

import android.content.Context;

import java.io.File;

import calrolin.ir.almonjed.R;

public abstract class DictionaryUris {

    public static String getTextUri(Dictionary dic, Location loc) {
        return "app://calrolin.ir.almonjed" + File.separator +
                "dictionary" + File.separator +
                dic.getId() + File.separator +
                "text?volume=" + loc.getVolume() +
                "&page=" + loc.getPage();
    }

    /**
     * The int term name is appended as it is: term 40 of dictionary 3 gives
     * .../dictionary/3/term?term=40.
     */
    public static String getTermUri(Dictionary dic, Location loc) {
        return "app://calrolin.ir.almonjed" + File.separator +
                "dictionary" + File.separator +
                dic.getId() + File.separator +
                "term?term=" + loc.getTermName();
    }

    /**
     * Joins the title, the localized volume word with its number, and the localized page word with
     * its number, using the Arabic comma U+060C between the parts.
     */
    public static String formatVolumePage(Context context, Dictionary dic, int volume, int page) {
        return dic.getTitle() + "\u060c " + context.getString(R.string.volume) + " " + volume +
                "\u060c " + context.getString(R.string.page) + " " + page;
    }
}
