package calrolin.ir.qamus.service.dictionary;

import android.content.Context;

/**
 * Text of a term, either main text or footnote.
 */
public interface Description {

    /**
     * returns the description text wrapped in a single xml root element
     */
    String getText(Context context);

}
