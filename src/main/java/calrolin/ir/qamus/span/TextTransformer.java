package calrolin.ir.qamus.span;

/**
 * TextTransformer transforms a src text to a new text.
 */
public interface TextTransformer {

    /**
     * Callers should use the returned text; nothing requires src to be changed in place.
     */
    CharSequence transform(CharSequence src);
}
