/*
 * Lists term kinds; getName ignores the context and returns the constant's name.
 */
package calrolin.ir.qamus.service.dictionary;

import android.content.Context;

public enum TermKind {
    UNKNOWN,
    ROOT,
    DERIVATIVE;

    public String getName(Context context) {
        return toString();
    }
}
