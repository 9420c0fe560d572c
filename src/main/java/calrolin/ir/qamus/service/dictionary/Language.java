/*
 * Lists dictionary languages with their Gson codes, localized names and text direction.
 */
package calrolin.ir.qamus.service.dictionary;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import calrolin.ir.almonjed.R;

public enum Language {

    /**
     * Gson reads and writes these constants as the strings "0" to "3", so a JSON value "2" becomes
     * AR.
     */
    @SerializedName("0") UNKNOWN,
    @SerializedName("1") FA, // فارسی
    @SerializedName("2") AR, // عربی
    @SerializedName("3") EN; // انگلیسی

    public String getName(Context context) {
        int strId = R.string.unknown;

        switch (this) {
            case FA:
                strId = R.string.lang_fa;
                break;
            case AR:
                strId = R.string.lang_ar;
                break;
            case EN:
                strId = R.string.lang_en;
                break;
        }

        return context.getString(strId);
    }

    /**
     * Only FA and AR are right-to-left; UNKNOWN and EN are not.
     */
    public boolean isRTL() {
        switch (this) {
            case FA:
            case AR:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns a new array on each call holding the three known languages, leaving out UNKNOWN.
     */
    public static Language[] getAll() {
        return new Language[] { FA, AR, EN };
    }
}
