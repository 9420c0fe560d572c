/*
 * Declares two description kinds, TEXT and FOOTNOTE, as a plain enum.
 */
package calrolin.ir.qamus.service.dictionary;

public enum DescriptionType {
    TEXT, FOOTNOTE
}
