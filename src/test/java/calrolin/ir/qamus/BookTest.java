/*
 * Checks the book reader, BookTextActivity, opened from the Dictionaries tab menu, by sending
 * synthetic touch events to its DocumentPageView. A tap near the left edge turns to the next page,
 * and a tap in the middle shows the bars with the page slider. A long press selects text, and its
 * handle offers copy and share. Other tests cover the second glossary's locked pages, opening from
 * a view link, recreation, and the Dictionary table-of-contents lookup with TocExpansionState,
 * which needs no screen.
 */
package calrolin.ir.qamus;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import calrolin.ir.almonjed.R;
import java.util.Collections;

import calrolin.ir.qamus.app.book.BookTextActivity;
import calrolin.ir.qamus.app.book.DocumentPageView;
import calrolin.ir.qamus.app.book.TocExpansionState;
import calrolin.ir.qamus.app.introduction.IntroActivity;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.service.dictionary.DescriptionType;
import calrolin.ir.qamus.service.dictionary.Dictionary;
import calrolin.ir.qamus.service.dictionary.Node;
import calrolin.ir.qamus.widget.TextViewEx;

import static calrolin.ir.qamus.DictionariesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: a glossary read as a book; the free-page gate and the table-of-contents lookup. */
@RunWith(RobolectricTestRunner.class)
public class BookTest {

    /**
     * Builds a single-pointer event stamped with the current uptime and sends it through
     * dispatchTouchEvent, so the view's own touch handling runs.
     */
    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Taps the page at the given fractions of its width and height. */
    static void tap(Activity book, float x, float y) {
        View page = book.findViewById(R.id.page_view);
        touch(page, MotionEvent.ACTION_DOWN, page.getWidth() * x, page.getHeight() * y);
        touch(page, MotionEvent.ACTION_UP, page.getWidth() * x, page.getHeight() * y);
        // A second of looper time lets everything the tap posted run before the caller reads the
        // page.
        AppRunner.idle(1000);
    }

    static DocumentPageView pageView(Activity book) {
        return book.findViewById(R.id.page_view);
    }

    static String page(Activity book) {
        return pageView(book).getText().toString();
    }

    /**
     * The latest popup window the app showed, such as the slider's section bubble or the
     * selection's copy and share bar.
     */
    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void pagesAndSlider() throws Exception {
        Activity book = DictionariesTest.openFromMenu(0, 2);
        // Runs the looper for a second after the reader opens, before page 1 is read.
        AppRunner.idle(1000);
        assertTrue(page(book).startsWith("فرهنگ نمونه عربی به فارسی\nاین فرهنگ کوچک"));
        assertEquals("۱", text(book.findViewById(R.id.page_no)));
        tap(book, 0.1f, 0.5f);
        assertTrue(page(book).contains("أَب (اسم) پدر."));
        assertEquals("۲", text(book.findViewById(R.id.page_no)));

        // A tap in the middle shows the bars; dragging the slider names the section, then goes there.
        tap(book, 0.5f, 0.5f);
        SeekBar slider = book.findViewById(R.id.page_slider);
        // x is 13/19 of the way along the slider's track, measured inside its left and right
        // paddings. The test expects that point to select page index 13.
        float x = slider.getPaddingLeft() + (slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight()) * 13f / 19;
        touch(slider, MotionEvent.ACTION_DOWN, x, 5);
        touch(slider, MotionEvent.ACTION_MOVE, x, 5);
        // Between the move and the release, the popup names the section and the book page.
        assertEquals("حرف غ\nصفحه 4", text(popup().getContentView()));
        touch(slider, MotionEvent.ACTION_UP, x, 5);
        // getCurrentPage is the view's own index, 13, while the label and the bubble show book
        // page 4, so the two numbers differ.
        assertEquals(13, pageView(book).getCurrentPage());
        assertEquals("۴", text(book.findViewById(R.id.page_no)));
    }

    @Test
    public void selectCopyShare() throws Exception {
        Activity book = DictionariesTest.openFromMenu(0, 2);
        AppRunner.idle(1000);
        tap(book, 0.1f, 0.5f);
        TextViewEx text = pageView(book).getTextView(DescriptionType.TEXT);
        // One character past the start of the word lands inside it; 2 pixels below its top
        // coordinate puts the press on the word's line.
        Pair<Integer, Integer> word = text.getOffsetCoordinates(text.getText().toString().indexOf("پدر") + 1, TextViewEx.VerticalAnchor.TOP);
        touch(text, MotionEvent.ACTION_DOWN, word.first, word.second + 2);
        // A second of looper time between down and up makes the press long, and the selection is
        // then read.
        AppRunner.idle(1000);
        touch(text, MotionEvent.ACTION_UP, word.first, word.second + 2);
        String selected = text.getSelectedText().toString();
        assertFalse(selected.isEmpty());

        // Releasing a selection handle offers copy and share for the selected text.
        for (int id : new int[]{R.id.copy, R.id.share}) {
            // Each round presses just right of and below the selection start's bottom coordinate,
            // then clicks copy in the first round and share in the second.
            Pair<Integer, Integer> handle = text.getOffsetCoordinates(text.getSelectionStart(), TextViewEx.VerticalAnchor.BOTTOM);
            touch(text, MotionEvent.ACTION_DOWN, handle.first + 5, handle.second + 5);
            touch(text, MotionEvent.ACTION_UP, handle.first + 5, handle.second + 5);
            assertTrue(popup().isShowing());
            popup().getContentView().findViewById(id).performClick();
        }
        // Copy puts the whole selection on the primary clip and shows the copied toast.
        ClipboardManager clipboard = (ClipboardManager) book.getSystemService(ClipboardManager.class);
        assertEquals(selected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(book.getString(R.string.message_text_copied), ShadowToast.getTextOfLatestToast());
        // Share is an ACTION_SEND intent, recorded by Robolectric rather than started, carrying
        // the selection as EXTRA_TEXT.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(selected, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tenthOfPagesFreeThenPaid() throws Exception {
        // Opens the second glossary as a book. The first turn still shows a free page; the second
        // shows only the locked message.
        Activity book = DictionariesTest.openFromMenu(1, 2);
        AppRunner.idle(1000);
        tap(book, 0.1f, 0.5f);
        assertTrue(page(book).contains("آسمان"));
        tap(book, 0.1f, 0.5f);
        assertEquals(book.getString(R.string.book_please_activate_product), page(book));

        // A tap on the locked text offers the purchase, which the market stand-in refuses.
        tap(book, 0.5f, 0.02f);
        assertEquals(book.getString(R.string.message_payment_failed), ShadowToast.getTextOfLatestToast());
        // The refused purchase leaves the reader on page index 2.
        assertEquals(2, pageView(book).getCurrentPage());

        // Activating the product redraws that same page with its text after a short idle, with no
        // turn.
        ServiceManager.getInstance().setProductActivated(ServiceManager.Product.App, true);
        AppRunner.idle(100);
        assertTrue(page(book).contains("امید"));
    }

    @Test
    public void linkToMissingPageOpensFirst_lastPageTurnsNoFurther_recreatedKeepsPage() throws Exception {
        // The launcher chain runs first so the app has started before the link opens the reader
        // directly.
        AppRunner.startUntil(IntroActivity.class);
        // Volume 9, page 99 does not exist in this book, so the reader falls back to page index 0.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("app://calrolin.ir.almonjed/dictionary/1/text?volume=9&page=99"));
        ActivityController<BookTextActivity> controller = Robolectric.buildActivity(BookTextActivity.class, link).setup();
        AppRunner.idle(1000);
        DocumentPageView pages = pageView(controller.get());
        assertEquals(0, pages.getCurrentPage());
        // Integer.MAX_VALUE lands on the last page, so a page past the end is clamped.
        pages.showPage(Integer.MAX_VALUE);
        int last = pages.getCurrentPage();
        assertTrue(last > 0);
        // turnPage(true) returns false on the last page, where there is nothing further.
        assertFalse(controller.get().turnPage(true));

        // recreate destroys and rebuilds the activity from its saved state, and the page index
        // must survive that.
        controller.recreate();
        AppRunner.idle(1000);
        assertEquals(last, pageView(controller.get()).getCurrentPage());
    }

    @Test
    public void tocEntryNearestAtOrBeforePageInVolume_treeRowCounts() throws Exception {
        AppRunner.startUntil(IntroActivity.class);
        Dictionary dictionary = ServiceManager.getInstance().getDictionary(1);
        // findTocEntry(volume, page) gives the nearest entry at or before that page in that
        // volume. Page 11 of volume 1 gives the entry on page 10; page 0 comes before every entry
        // and gives null.
        assertEquals("منابع", dictionary.findTocEntry(2, 11).getText());
        assertEquals(1, dictionary.findTocEntry(1, 11).getVolumeNumber());
        assertEquals(10, dictionary.findTocEntry(1, 11).getPageNumber());
        assertNull(dictionary.findTocEntry(1, 0));

        // expanding what is already expanded adds no rows; a book with no contents has none
        TocExpansionState tree = new TocExpansionState(dictionary.getTocRoots());
        // getCount is read after the first expandAll and compared after the second.
        tree.expandAll();
        int rows = tree.getCount();
        tree.expandAll();
        assertEquals(rows, tree.getCount());
        assertEquals(0, new TocExpansionState(Collections.<Node>emptyList()).getCount());
    }
}
