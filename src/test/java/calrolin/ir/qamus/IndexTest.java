/*
 * Opens an index from the dictionaries menu and checks its tree of headings and headwords, folding
 * one letter, filtering by a typed query, and opening a headword in the book. rows always re-reads
 * the container's first child, so after filtering the test calls it again instead of reusing the
 * earlier list.
 */
package calrolin.ir.qamus;

import android.app.Activity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.ViewGroup;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.book.IndexActivity;

import static calrolin.ir.qamus.AppRunner.find;
import static calrolin.ir.qamus.DictionariesTest.text;
import static org.junit.Assert.assertEquals;

/** Job 7: a glossary's index of headwords, filtered, and one of them opened in the book. */
@RunWith(RobolectricTestRunner.class)
public class IndexTest {

    /**
     * Assumes the index list is the first child of the fragment container.
     */
    static RecyclerView rows(Activity index) {
        return (RecyclerView) ((ViewGroup) index.findViewById(R.id.fragment_container)).getChildAt(0);
    }

    @Test
    public void headwordsFilteredAndOpened() throws Exception {
        final IndexActivity index = (IndexActivity) DictionariesTest.openFromMenu(1, 1);
        RecyclerView tree = rows(index);
        // With every letter open there are 32 rows, starting with a heading row, then the first
        // letter and its first headword.
        assertEquals(32, tree.getAdapter().getItemCount());
        assertEquals("مقدمه", text(tree.getChildAt(0).findViewById(R.id.txt_title)));
        assertEquals("حرف الف", text(tree.getChildAt(1).findViewById(R.id.txt_title)));
        assertEquals("آسمان", text(tree.getChildAt(2).findViewById(R.id.txt_title)));
        // a letter's icon folds its headwords away, and a second tap brings them back
        tree.getChildAt(1).findViewById(R.id.img_tree_icon).performClick();
        AppRunner.idle(100);
        // Folding letter row 1 moves the next letter up to row 2; the second tap restores all 32
        // rows.
        assertEquals("حرف ب", text(tree.getChildAt(2).findViewById(R.id.txt_title)));
        tree.getChildAt(1).findViewById(R.id.img_tree_icon).performClick();
        AppRunner.idle(100);
        assertEquals(32, tree.getAdapter().getItemCount());

        // The first action menu item in the window opens the search view.
        find(index.getWindow().getDecorView(), ActionMenuItemView.class).performClick();
        AppRunner.idle(100);
        // Passing false filters as the query is typed, without submitting it.
        find(index.getWindow().getDecorView(), SearchView.class).setQuery("دان", false);
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rows(index).getChildCount() == 2;
            }
        });
        RecyclerView found = rows(index);
        assertEquals(2, found.getChildCount());
        assertEquals("دانستن", text(found.getChildAt(0)));
        assertEquals("دانش", text(found.getChildAt(1)));

        found.getChildAt(1).performClick();
        // The second match opens the book at page ۱۰, which shows the activation message in place
        // of the page text.
        Activity book = AppRunner.follow(index);
        assertEquals("۱۰", text(book.findViewById(R.id.page_no)));
        assertEquals(book.getString(R.string.book_please_activate_product), BookTest.page(book));
    }
}
