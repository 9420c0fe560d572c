/*
 * Groups the AttributeType kinds. Their order matters because AttributeImpl stores them as
 * ordinals, and getName ignores the context and returns the constant's name.
 */
package calrolin.ir.qamus.service.dictionary;

import android.content.Context;

public interface Attribute {

    enum AttributeType {
        UNKNOWN,
        NOUN,
        VERB,
        ADJECTIVE,
        ADVERB;

        public String getName(Context context) {
            return toString();
        }
    }

}
