/*
 * Lists creator roles, which CreatorRoleImpl stores as ordinals, and maps each role to a localized
 * string.
 */
package calrolin.ir.qamus.service.dictionary;

import android.content.Context;

import calrolin.ir.almonjed.R;

public enum CreatorRole {
    UNKNOWN,
    AUTHOR,
    TRANSLATOR;

    /**
     * AUTHOR and TRANSLATOR get their own strings; UNKNOWN keeps the R.string.unknown default.
     */
    public String getName(Context context) {
        int id = R.string.unknown;
        switch (this) {
            case AUTHOR:
                id = R.string.role_author;
                break;
            case TRANSLATOR:
                id = R.string.role_translator;
                break;
        }

        return context.getString(id);
    }
}
