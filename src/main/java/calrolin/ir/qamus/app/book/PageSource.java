/*
 * Contract between DocumentPageView and a paged content provider: page count, readable count, page
 * text, entries and release.
 */
package calrolin.ir.qamus.app.book;

import calrolin.ir.qamus.service.dictionary.Headword;
import calrolin.ir.qamus.span.TextTransformer;

public interface PageSource {
    void release();

    void setTextProcessor(TextTransformer processor);

    int getCount();

    CharSequence getPageText(int position);

    Headword getEntry(int page);

    int getFirstEntryCount();
	
	int getVisibleCount();
}
