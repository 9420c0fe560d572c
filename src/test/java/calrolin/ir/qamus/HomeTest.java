/*
 * Drives the Home tab through its search view. openHome finds the query field and the results
 * list, search submits a query, shown joins the text of every visible description, and clickSpan
 * acts on links inside that text. The tests cover picking a suggestion, toggling the star,
 * following a related term, choosing languages, free and locked entries, and empty or one-letter
 * queries. Results appear after background work, so the tests poll with waitShown or idleUntil.
 */
package calrolin.ir.qamus;

import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lapism.searchview.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.MainActivity;
import calrolin.ir.qamus.app.view.TermDescriptionView;
import calrolin.ir.qamus.html.HtmlUtils;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.span.ColoredUrlSpan;
import calrolin.ir.qamus.span.StarSpan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Home tab: search with suggestions, languages, a term's description, favorite star, related terms. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set by openHome, which every test calls first.
     */
    private MainActivity main;
    private SearchView searchView;
    private EditText field;
    private RecyclerView results;

    private void openHome() throws Exception {
        main = AppRunner.startTab(R.id.action_home);
        searchView = main.findViewById(R.id.search_view);
        field = AppRunner.find(searchView, EditText.class);
        // The results list sits beside the search view, not inside it, so it is looked up from the
        // search view's parent.
        results = ((View) searchView.getParent()).findViewById(R.id.recycler_view);
    }

    /** Types the query and presses the keyboard's search key. */
    private void search(String query) {
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The text of every description shown in the results. */
    private String shown() {
        // An empty results list gives an empty string, so waitShown keeps polling until a row with
        // the text is laid out.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < results.getChildCount(); i++)
            text.append(description(i).getText()).append('\n');
        return text.toString();
    }

    private TextView description(int row) {
        // Row indexes count laid-out children of the results list, not adapter positions.
        return AppRunner.find(results.getChildAt(row), TermDescriptionView.class).findViewById(R.id.txt_defenition);
    }

    private void waitShown(final String text) throws Exception {
        AppRunner.idleUntil(() -> shown().contains(text));
    }

    /** Clicks the first clickable span of the given class whose text contains the given text. */
    static void clickSpan(TextView view, Class<? extends ClickableSpan> type, String text) {
        // Every span of the type is checked against its own covered text; an empty text matches
        // the first span returned, which the address link step relies on.
        Spanned spanned = (Spanned) view.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), type))
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().contains(text)) {
                span.onClick(view);
                return;
            }
        throw new AssertionError("no link " + text);
    }

    private boolean starred() {
        Spanned text = (Spanned) description(0).getText();
        // Assumes the first row's description holds at least one StarSpan and reads the first one.
        return text.getSpans(0, text.length(), StarSpan.class)[0].isStarred();
    }

    @Test
    public void searchReadStarAndFollowRelatedTerm() throws Exception {
        openHome();
        // Typing into the focused field fills the suggestion list, a RecyclerView inside the
        // search view, without submitting the query.
        field.requestFocus();
        field.setText("اب");
        AppRunner.idle(100);
        TextView suggestion = (TextView) AppRunner.find(searchView, RecyclerView.class).getChildAt(0);
        assertEquals("أَب", suggestion.getText().toString());
        suggestion.performClick();
        waitShown("پدر.");
        assertEquals("أَب", field.getText().toString());
        // The related terms label is followed by two spaces and then أُمّ.
        assertTrue(shown().contains(main.getString(R.string.related_terms) + "  أُمّ"));

        // The same BookmarkSpan toggles favorite 1,1 on and then off, so the test ends with no
        // favorite stored, and starred follows the stored state each time.
        clickSpan(description(0), HtmlUtils.BookmarkSpan.class, "id");
        AppRunner.idle(100);
        assertTrue(ServiceManager.getInstance().isFavorite(1, 1));
        assertTrue(starred());
        clickSpan(description(0), HtmlUtils.BookmarkSpan.class, "id");
        AppRunner.idle(100);
        assertFalse(ServiceManager.getInstance().isFavorite(1, 1));
        assertFalse(starred());
        // the address link opens the book at the term's page
        clickSpan(description(0), ColoredUrlSpan.class, "");
        assertTrue(BookTest.page(AppRunner.follow(main)).contains("أَب (اسم) پدر."));

        // Following the related term runs a new search: the field becomes أُمّ and its definition
        // appears.
        clickSpan(description(0), ClickableSpan.class, "أُمّ");
        waitShown("مادر.");
        assertEquals("أُمّ", field.getText().toString());
    }

    @Test
    public void choosingFirstLanguageResetsSecondAndSearchesItsGlossaries() throws Exception {
        openHome();
        main.findViewById(R.id.btn_first_language).performClick();
        AppRunner.idle(100);
        MaterialDialog first = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Row 1 of the first-language list is Persian, as the label assertions below confirm.
        first.getRecyclerView().getChildAt(1).performClick();
        first.getActionButton(DialogAction.POSITIVE).performClick();
        AppRunner.idle(100);
        // Persian is not among the second languages of Persian, so Arabic is set and its picker opens
        MaterialDialog second = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(second != first && second.isShowing());
        second.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("فارسی", ((TextView) main.findViewById(R.id.btn_first_language)).getText().toString());
        assertEquals("عربی", ((TextView) main.findViewById(R.id.btn_second_language)).getText().toString());

        search("انسان");
        waitShown("الإِنسان، البَشَر.");
        // With Persian then Arabic, انسان yields its Arabic gloss and not آدمی.
        assertFalse(shown().contains("آدمی"));
    }

    @Test
    public void freeGateShowsAlefEntriesAndPaidPathTheRest() throws Exception {
        openHome();
        String locked = main.getString(R.string.please_activate_product);
        search("آخر");
        // آخر is free, so its definition shows with no activation message.
        waitShown("پایان، واپسین.");
        assertFalse(shown().contains(locked));

        search("بيت");
        waitShown(locked);
        assertFalse(shown().contains("خانه."));

        // Activating the App product refreshes the shown بيت result with no new search.
        ServiceManager.getInstance().setProductActivated(ServiceManager.Product.App, true);
        waitShown("خانه.");
        assertFalse(shown().contains(locked));
    }

    @Test
    public void emptyOrShortQueryFindsNothing() throws Exception {
        openHome();
        search("اب");
        waitShown("پدر.");

        search("");
        // An empty query empties the adapter; the searching label exists but stays hidden, while
        // the empty list remains visible.
        AppRunner.idleUntil(() -> results.getAdapter().getItemCount() == 0);
        TextView searching = AppRunner.find((View) results.getParent(), TextView.class);
        assertEquals(main.getString(R.string.searching_terms), searching.getText().toString());
        assertFalse(searching.isShown());
        assertTrue(results.isShown());

        field.requestFocus();
        // One letter brings no suggestions, whereas two letters, as in اب, do.
        field.setText("ا");
        AppRunner.idle(100);
        assertEquals(0, AppRunner.find(searchView, RecyclerView.class).getAdapter().getItemCount());
    }
}
