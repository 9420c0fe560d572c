/*
 * Opens the first glossary as a book, activates the app product, and searches through the reader's
 * SearchView, which starts BookSearchActivity with the hits. Clicking a row opens BookTextActivity
 * at that hit, and the next and previous buttons step through the hits in order. assertHit is the
 * shared check of the page text, the highlight spans and the position label.
 */
package calrolin.ir.qamus;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spanned;
import android.view.View;

import com.jaldevio.commons.text.ArabicText;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.book.BookSearchActivity;
import calrolin.ir.qamus.app.book.BookTextActivity;
import calrolin.ir.qamus.app.book.DocumentPageView;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.service.dictionary.DescriptionType;

import static calrolin.ir.qamus.BookTest.page;
import static calrolin.ir.qamus.DictionariesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 6: searching a book, its hits listed, then the next and previous hits over both volumes. */
@RunWith(RobolectricTestRunner.class)
public class BookSearchTest {

    /** Asserts the shown page holds the term, highlighted, and the search bar tells the hit's place. */
    static void assertHit(BookTextActivity book, String term, String place) {
        // page(book) is also the assertion message, so a failure prints the page that was shown.
        assertTrue(page(book), page(book).contains(term));
        Spanned shown = (Spanned) ((DocumentPageView) book.findViewById(R.id.page_view)).getTextView(DescriptionType.TEXT).getText();
        // Only checks that at least one HighlightSpan exists, not where it sits.
        assertTrue(shown.getSpans(0, shown.length(), ArabicText.HighlightSpan.class).length > 0);
        assertEquals(place, text(book.findViewById(R.id.txt_result_index)));
    }

    /**
     * Scrolls first because a RecyclerView binds only rows near the screen. For an unbound
     * position findViewHolderForAdapterPosition returns null, and itemView would throw.
     */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        AppRunner.idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void hitsListedThenNextAndPrevious() throws Exception {
        BookTextActivity book = (BookTextActivity) DictionariesTest.openFromMenu(0, 2);
        // Set before the search so every hit page opens with the product active; BookTest shows
        // that pages past the free ones are otherwise locked.
        ServiceManager.getInstance().setProductActivated(ServiceManager.Product.App, true);
        // AppRunner.find takes the first SearchView in the reader's window. Submitting it starts
        // the search screen that follow then shows.
        AppRunner.find(book.getWindow().getDecorView(), SearchView.class).setQuery("جمع", true);
        BookSearchActivity search = (BookSearchActivity) AppRunner.follow(book);
        final RecyclerView hits = search.findViewById(R.id.recycler_view);
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Hits load off the main thread, so the count is polled until the list has filled.
                return hits.getAdapter().getItemCount() == 9;
            }
        });
        // Eight pages say "جمع" (plural), the last row is the progress footer.
        assertEquals(9, hits.getAdapter().getItemCount());
        View first = row(hits, 0);
        assertTrue(text(first.findViewById(R.id.txt_snipped)).contains("جمع آن «آباء» است."));
        assertEquals("فرهنگ نمونه عربی به فارسی، جلد 1، صفحه 2", text(first.findViewById(R.id.txt_address)));

        // Adapter position 4 is the fifth hit, which the reader then labels 5 of 8.
        row(hits, 4).performClick();
        BookTextActivity reader = (BookTextActivity) AppRunner.follow(search);
        assertHit(reader, "عِلم", "5 از 8");

        reader.findViewById(R.id.btn_next).performClick();
        assertHit(reader, "قَلَم", "6 از 8");
        reader.findViewById(R.id.btn_prev).performClick();
        // Two prev clicks from the sixth hit reach the fourth, so each click moves exactly one
        // hit.
        reader.findViewById(R.id.btn_prev).performClick();
        assertHit(reader, "رَجُل", "4 از 8");

        // Past the last hit, next stays where it is.
        for (int i = 0; i < 5; i++)
            reader.findViewById(R.id.btn_next).performClick();
        // From the fourth hit, five clicks would reach a ninth; the label stops at 8 and the page
        // keeps the last hit's term.
        assertHit(reader, "وَلَد", "8 از 8");
    }
}
