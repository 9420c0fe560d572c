/*
 * Tests the Translate tab of MainActivity end to end. AppRunner opens the tab, and openTranslate
 * finds the input field and the results list of that page. Pressing the button looks up every
 * word, links the words that have hits and lists one row per linked word. The input then becomes
 * read-only and the button reads Edit; pressing it again clears the list and makes the input
 * editable. Blank input only shows a toast.
 */
package calrolin.ir.qamus;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Translate tab: each word of a text looked up, words with hits linked and their terms listed. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTest {

    private MainActivity main;
    private EditText input;
    private RecyclerView results;

    private void openTranslate() throws Exception {
        main = AppRunner.startTab(R.id.action_translate);
        input = main.findViewById(R.id.edt_input);
        View page = input;
        // Walks up from the input to the nearest ancestor holding a recycler_view, so the list
        // found belongs to the translate page, not to the first such list in the activity.
        while (page.findViewById(R.id.recycler_view) == null)
            page = (View) page.getParent();
        results = page.findViewById(R.id.recycler_view);
    }

    @Test
    public void wordsLookedUpLinkedAndListed() throws Exception {
        openTranslate();
        // Four words, of which الولد has no hit, so it must stay unlinked.
        input.setText("قَرَأَ الولد إنسان علم");
        main.findViewById(R.id.btn_translate).performClick();
        // Lookups finish asynchronously, so the test waits until the first rows appear.
        AppRunner.idleUntil(() -> results.getAdapter().getItemCount() > 0);

        Spanned text = input.getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        StringBuilder linked = new StringBuilder();
        for (URLSpan link : links)
            linked.append(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link))).append('|');
        // Linked text keeps its diacritics, as in قَرَأَ, and the links appear in text order.
        assertEquals("قَرَأَ|إنسان|علم|", linked.toString());
        assertEquals(3, results.getAdapter().getItemCount());
        // After translating, the button offers Edit and the input has no key listener, so it
        // cannot be typed into.
        assertEquals(main.getString(R.string.action_edit), ((TextView) main.findViewById(R.id.btn_translate)).getText().toString());
        assertNull(input.getKeyListener());
        // The second row belongs to the second linked word, إنسان.
        String second = ((TextView) results.getChildAt(1).findViewById(R.id.txt_defenition)).getText().toString();
        assertTrue(second.contains("انسان، آدمی."));

        // Tapping a link scrolls the list so that word's row is first; idle lets the scroll take
        // place.
        links[1].onClick(input);
        AppRunner.idle(100);
        assertEquals(1, ((LinearLayoutManager) results.getLayoutManager()).findFirstVisibleItemPosition());

        // Pressing Edit empties the list and gives the input its key listener back.
        main.findViewById(R.id.btn_translate).performClick();
        assertEquals(0, results.getAdapter().getItemCount());
        assertTrue(input.getKeyListener() != null);
    }

    @Test
    public void blankTextAsksForText() throws Exception {
        openTranslate();
        // Text made only of spaces counts as blank.
        input.setText("  ");
        main.findViewById(R.id.btn_translate).performClick();
        // Idling lets the toast be posted before it is checked.
        AppRunner.idle(500);
        assertEquals(main.getString(R.string.enter_source_text), ShadowToast.getTextOfLatestToast());
        assertEquals(0, results.getAdapter().getItemCount());
        // The button keeps its Translate label, because no lookup started.
        assertEquals(main.getString(R.string.action_translate), ((TextView) main.findViewById(R.id.btn_translate)).getText().toString());
    }
}
