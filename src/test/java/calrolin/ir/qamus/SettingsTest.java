/*
 * Drives the Settings tab. choose opens a row's MaterialDialog list, checks its preselected index,
 * picks another and confirms, after which the test checks AppSettings, the row's value label and
 * the title size. Each about row opens an HtmlViewActivity whose WebView gets its page through
 * loadDataWithBaseURL and stays hidden until the page reports finished. The update row ends in a
 * dialog titled with the no-update string.
 */
package calrolin.ir.qamus;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.AppSettings;
import calrolin.ir.qamus.app.HtmlViewActivity;
import calrolin.ir.qamus.app.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the Settings tab. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static String value(View item) {
        return ((TextView) item.findViewById(R.id.txt_value)).getText().toString();
    }

    /** Opens the row's choice dialog, checks it preselects the stored choice, picks another and confirms. */
    private static void choose(View row, int stored, int index) {
        row.performClick();
        AppRunner.idle(300);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // getSelectedIndex must equal the stored choice, so the dialog reflects AppSettings before
        // any click.
        assertEquals(stored, dialog.getSelectedIndex());
        dialog.getRecyclerView().getChildAt(index).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        AppRunner.idle(300);
    }

    @Test
    public void fontAndFontSizeChosenStoredAndShown() throws Exception {
        MainActivity main = AppRunner.startTab(R.id.action_settings);
        View font = main.findViewById(R.id.action_font);
        View size = main.findViewById(R.id.action_font_size);
        assertEquals(main.getString(R.string.font_droid), value(font));
        // Droid is stored at index 0, and Samim is chosen at index 1.
        choose(font, 0, 1);
        assertEquals(AppSettings.FontFamily.SAMIM, AppSettings.getInstance().getTextFont());
        assertEquals(main.getString(R.string.font_samim), value(font));

        TextView title = size.findViewById(R.id.txt_title);
        // Read before the change, this is the title size under the stored medium setting at index
        // 1; large is index 2.
        float medium = title.getTextSize();
        assertEquals(main.getString(R.string.text_size_medium), value(size));
        choose(size, 1, 2);
        assertEquals(AppSettings.TextSize.LARGE, AppSettings.getInstance().getTextSize());
        assertEquals(main.getString(R.string.text_size_large), value(size));
        // The title rescales by the ratio of the factors: with, say, a 20 px title and LARGE's
        // factor 1.2 times MEDIUM's, it becomes 24 px, within 0.01.
        assertEquals(medium * AppSettings.TextSize.LARGE.getFactor() / AppSettings.TextSize.MEDIUM.getFactor(),
                title.getTextSize(), 0.01f);
    }

    @Test
    public void aboutPagesShowTheirHtml() throws Exception {
        MainActivity main = AppRunner.startTab(R.id.action_settings);
        int[] rows = {R.id.action_about_institute, R.id.action_about_author, R.id.action_saiah_commemorate,
                R.id.action_about_science, R.id.action_about_app};
        // Headings match rows by index, so both arrays must keep the same order and length.
        String[] headings = {"دربارهٔ مؤسسه", "دربارهٔ نویسنده", "بزرگداشت سیاح", "دربارهٔ دانش لغت", "دربارهٔ برنامه"};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            Activity page = AppRunner.follow(main);
            assertTrue(page instanceof HtmlViewActivity);
            WebView web = AppRunner.find(page.getWindow().getDecorView(), WebView.class);
            ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
            // The asset base URL lets relative links in the HTML resolve from the app's assets
            // folder.
            assertEquals("file:///android_asset/", loaded.baseUrl);
            assertTrue(loaded.data.contains("<h1>" + headings[i] + "</h1>"));
            // the web engine reports the page finished: the loading view gives way to the page
            assertTrue(web.getVisibility() != View.VISIBLE);
            // ShadowWebView does not load pages, so the test calls the page client's
            // onPageFinished itself.
            shadowOf(web).getWebViewClient().onPageFinished(web, loaded.baseUrl);
            assertEquals(View.VISIBLE, web.getVisibility());
            page.finish();
        }
    }

    @Test
    public void checkForUpdateEndsInNoUpdateMessage() throws Exception {
        MainActivity main = AppRunner.startTab(R.id.action_settings);
        main.findViewById(R.id.action_update).performClick();
        final String noUpdate = main.getString(R.string.no_update_available);
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Polls the newest dialog's title until it is the no-update title, since the check
                // finishes later than the click.
                return noUpdate.equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
            }
        });
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The same dialog stays showing, with the no-update message as its content.
        assertEquals(main.getString(R.string.message_no_update_available), dialog.getContentView().getText().toString());
    }
}
