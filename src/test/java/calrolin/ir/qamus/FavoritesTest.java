/*
 * Walks the Favorites tab through one list in Robolectric. The list is fed only through
 * ServiceManager.addFavorite, and the test reads back both the rows on screen and
 * ServiceManager.getFavorites. It checks the empty layout, the row order, opening a row's
 * description and coming back, a two-row selection removed after the remove action's confirm
 * dialog, and a selection cut short when the list changes. Every UI step is followed by
 * AppRunner.idle before asserting, so the list has been rebuilt from the stored favorites.
 */
package calrolin.ir.qamus;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.MainActivity;
import calrolin.ir.qamus.app.view.FavoriteListView;
import calrolin.ir.qamus.app.view.TermDescriptionView;
import calrolin.ir.qamus.service.Favorite;
import calrolin.ir.qamus.service.ServiceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Favorites tab: list, open one, select several and remove them. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * Reads the headword of a laid-out child view, so row counts visible children rather than
     * adapter positions and must be on screen.
     */
    private static String term(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.txt_term)).getText().toString();
    }

    @Test
    public void listOpenSelectAndRemoveSeveral() throws Exception {
        MainActivity main = AppRunner.startTab(R.id.action_favorites);
        View empty = main.findViewById(R.id.empty_layout);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // starred on the Home tab: أَب, أُمّ, then Persian انسان
        ServiceManager.getInstance().addFavorite(1, 1);
        ServiceManager.getInstance().addFavorite(1, 3);
        ServiceManager.getInstance().addFavorite(2, 4);
        AppRunner.idle(100);
        // The three favorites are the glossary and term pairs (1,1), (1,3) and (2,4); once any
        // exists, the empty layout turns INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, empty.getVisibility());
        RecyclerView list = AppRunner.find(AppRunner.find(main.getWindow().getDecorView(), FavoriteListView.class), RecyclerView.class);
        assertEquals(3, list.getChildCount());
        // Rows come newest first: انسان, added last, is row 0, and أَب, added first, is row 2.
        assertEquals("انسان", term(list, 0));
        assertEquals("أَب", term(list, 2));

        list.getChildAt(2).performClick();
        AppRunner.idle(100);
        TermDescriptionView description = AppRunner.find(main.getWindow().getDecorView(), TermDescriptionView.class);
        assertTrue(description.isShown());
        assertTrue(((TextView) description.findViewById(R.id.txt_defenition)).getText().toString().contains("پدر."));
        main.onBackPressed();
        AppRunner.idle(100);
        assertTrue(list.isShown());

        // The long click on row 0 starts the selection; from then on a plain click on row 2 adds
        // أَب to it instead of opening its description as before.
        list.getChildAt(0).performLongClick();
        list.getChildAt(2).performClick();
        AppRunner.idle(100);
        main.findViewById(R.id.action_remove).performClick();
        AppRunner.idle(100);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        AppRunner.idle(100);

        // Removing انسان and أَب leaves أُمّ, term 3 of glossary 1, both on screen and in the
        // store, and the remove action hides with the selection.
        assertEquals(1, list.getChildCount());
        assertEquals("أُمّ", term(list, 0));
        List<Favorite> stored = ServiceManager.getInstance().getFavorites();
        assertEquals(1, stored.size());
        assertEquals(3, stored.get(0).getTermUniqueId());
        assertFalse(main.findViewById(R.id.action_remove).isShown());

        // a favorite added elsewhere while a row is selected shifts the rows, so the selection ends
        list.getChildAt(0).performLongClick();
        AppRunner.idle(100);
        assertTrue(main.findViewById(R.id.action_remove).isShown());
        ServiceManager.getInstance().addFavorite(1, 2);
        AppRunner.idle(100);
        assertEquals(2, list.getChildCount());
        assertFalse(main.findViewById(R.id.action_remove).isShown());
    }
}
