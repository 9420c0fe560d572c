/*
 * Serves one dictionary headword per page to the book reader and renders each headword's name as
 * styled text. The entry list is fetched once from the dictionary when the adapter is built, and
 * release() later closes it as a cursor-backed list. Without the activated product only the first
 * part of the pages renders; later pages show an activation notice instead. Any failure while
 * rendering gives an empty page rather than an exception.
 */
package calrolin.ir.qamus.app.book;

import android.content.Context;
import android.text.Html;

import java.util.List;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.data.CursorList;
import calrolin.ir.qamus.html.HtmlUtils;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.service.dictionary.Dictionary;
import calrolin.ir.qamus.service.dictionary.Headword;
import calrolin.ir.qamus.span.TextTransformer;

/**
 * Page source with one dictionary headword per page, in the order of getPages().
 */
public class DictionaryPageAdapter implements PageSource {

    private Context context;
    private Dictionary dictionary;
    private List<? extends Headword> entries;
    private TextTransformer textProcessor;

    public DictionaryPageAdapter(Context context, Dictionary dictionary) {
        this.context = context;
        this.dictionary = dictionary;
        // The list is kept for the adapter's lifetime; getCount treats a null list as zero pages,
        // but getEntry does not check for null.
        entries = this.dictionary.getPages();
    }

    @Override
    public void release() {
        // Any failure is swallowed, including the list not being a CursorList, so release never
        // throws.
        try {
            ((CursorList) entries).close();
        } catch (Exception ignore) {
        }
    }

    @Override
    public int getCount() {
        return entries != null ? entries.size() : 0;
    }

    // Without an activated product only a tenth of the entries can be read
    @Override
    public int getVisibleCount() {
        // Integer division rounds down: 95 entries leave 9 readable pages, and fewer than 10
        // entries leave none.
        return ServiceManager.getInstance().isProductActivated(ServiceManager.Product.App)
                ? getCount() : getCount() / 10;
    }

    @Override
    public int getFirstEntryCount() {
        // Returns the volume number of the headword at position 0.
        return getEntry(0).getVolumeNo();
    }

    @Override
    public Headword getEntry(int position) {
        return entries.get(position);
    }

    @Override
    public CharSequence getPageText(int page) {
        CharSequence html;
        try {
            // Pages from getVisibleCount onward get the activation message, whatever their
            // headword.
            if (page < getVisibleCount()) {
                html = HtmlUtils.fromHtml(getEntry(page).getName(context),
                        dictionary.getFirstLanguage()
                                .isRTL() ?
                                2 : 0);
                // The optional transformer runs last, on the text that has already been parsed.
                if (textProcessor != null)
                    html = textProcessor.transform(html);
            } else {
                html = Html.fromHtml(context.getString(R.string.book_please_activate_product));
            }
        } catch (Exception e) {
            html = "";
        }
        return html;
    }

    @Override
    public void setTextProcessor(TextTransformer processor) {
        textProcessor = processor;
    }
	
}
