/*
 * Tests the Dictionaries tab and provides helpers for the other tests. shownInTab finds the view
 * in the visible tab's child container, and pickFromMenu opens a glossary row's popup menu and
 * clicks an item. openFromMenu joins them with AppRunner.follow and returns the screen the item
 * starts. The test reads the glossary list, the about dialog, the term list with its sticky letter
 * headers and fast scroller, and the first description shown in the pager.
 */
package calrolin.ir.qamus;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.MainActivity;
import calrolin.ir.qamus.app.view.TermDescriptionView;
import calrolin.ir.qamus.app.view.TermListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the Dictionaries tab, a glossary's bibliography and its term list. */
@RunWith(RobolectricTestRunner.class)
public class DictionariesTest {

    /**
     * Only the tab page the user sees, with its view attached, counts. Its child manager's
     * fragment_container holds the shown screen. Returns null when no tab page is visible.
     */
    static View shownInTab(MainActivity main) {
        for (Fragment page : main.getSupportFragmentManager().getFragments())
            if (page.getUserVisibleHint() && page.getView() != null && page.getView().getParent() != null)
                return page.getChildFragmentManager().findFragmentById(R.id.fragment_container).getView();
        return null;
    }

    /** Picks an item of a glossary row's menu: 0 about, 1 index, 2 read as a book. */
    static void pickFromMenu(RecyclerView glossaries, int glossary, int item) {
        // Uses the row's index among the attached children, which matches its adapter position
        // only while the list is unscrolled.
        glossaries.getChildAt(glossary).findViewById(R.id.btn_menu).performClick();
        AppRunner.idle(100);
        // The popup's content is the ListView of menu items; performItemClick gets the row view
        // and its position, with the position also used as the id.
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        items.performItemClick(items.getChildAt(item), item, item);
        AppRunner.idle(100);
    }

    static Activity openFromMenu(int glossary, int item) throws Exception {
        MainActivity main = AppRunner.startTab(R.id.action_dictionaries);
        pickFromMenu((RecyclerView) shownInTab(main).findViewById(R.id.recycler_view), glossary, item);
        return AppRunner.follow(main);
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    @Test
    public void glossariesBibliographyAndTermList() throws Exception {
        MainActivity main = AppRunner.startTab(R.id.action_dictionaries);
        RecyclerView glossaries = shownInTab(main).findViewById(R.id.recycler_view);
        // getChildCount counts only laid-out rows, so this also shows that both glossaries fit on
        // screen.
        assertEquals(2, glossaries.getChildCount());
        assertEquals("فرهنگ نمونه فارسی به عربی", text(glossaries.getChildAt(1).findViewById(R.id.txt_title)));

        pickFromMenu(glossaries, 0, 0);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("فرهنگ نمونه عربی به فارسی", text(info.findViewById(R.id.txt_title)));
        assertEquals("فرهنگی کوچک از واژه‌های پرکاربرد عربی با معنای فارسی، در دو جلد.", text(info.findViewById(R.id.txt_summary)));
        assertTrue(text(info.findViewById(R.id.txt_about)).startsWith("این فرهنگ برای آشنایی با برنامه فراهم شده است.\nمدخل‌ها"));
        info.dismiss();

        // Clicking the first glossary shows its term list in the same tab, found again through
        // shownInTab.
        glossaries.getChildAt(0).performClick();
        AppRunner.idle(500);
        TermListView termList = AppRunner.find(shownInTab(main), TermListView.class);
        RecyclerView terms = termList.findViewById(R.id.recycler_view);
        StickyRecyclerHeadersDecoration headers = (StickyRecyclerHeadersDecoration) terms.getItemDecorationAt(0);
        assertEquals("أَب", text(terms.getChildAt(0)));
        // The first term sits under the header letter ا.
        assertEquals("ا", text(headers.getHeaderView(terms, 0)));

        // The fast scroller's letter ق brings its first term to the top, selected, under its header.
        View letter = ((ViewGroup) termList.findViewById(R.id.fast_scroller)).getChildAt(9);
        // Child 9 of the scroller is expected to be ق, and its text is checked before the click.
        assertEquals("ق", text(letter));
        letter.performClick();
        AppRunner.idle(100);
        assertEquals("قَرَأَ", text(terms.getChildAt(0)));
        assertTrue(terms.getChildAt(0).isSelected());
        // The header is read for the first visible adapter position, because after the jump
        // getChildAt(0) is no longer adapter position 0.
        int top = ((LinearLayoutManager) terms.getLayoutManager()).findFirstVisibleItemPosition();
        assertEquals("ق", text(headers.getHeaderView(terms, top)));

        // Clicking the second visible term opens its description in a ViewPager at page 0. The
        // first TextView there begins with the term and a colon.
        terms.getChildAt(1).performClick();
        AppRunner.idle(100);
        ViewPager pager = shownInTab(main).findViewById(R.id.viewPager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(text(AppRunner.find(AppRunner.find(pager, TermDescriptionView.class), TextView.class)).startsWith("قَلَم:"));
    }
}
