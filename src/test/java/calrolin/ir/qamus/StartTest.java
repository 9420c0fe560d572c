/*
 * Runs the app's start path under Robolectric. On first start SplashActivity copies the databases,
 * then opens the intro, or the main screen once the intro is visited. Tests check the copied
 * files, and that the splash opens its next screen once and not while paused. They check that a
 * failed copy shows an error and opens nothing, the intro's paging and visited flag, the bars'
 * opacity on every tab, and the main screen's back presses. Started activities are read from
 * ShadowApplication's queue, where each getNextStartedActivity call takes one.
 */
package calrolin.ir.qamus;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.AppSettings;
import calrolin.ir.qamus.app.MainActivity;
import calrolin.ir.qamus.app.MainPagerFragment;
import calrolin.ir.qamus.app.SplashActivity;
import calrolin.ir.qamus.app.introduction.IntroActivity;
import calrolin.ir.qamus.service.Glossary;
import calrolin.ir.qamus.service.ServiceManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2 and 13: the first and a later start, the intro, the main screen's bars, back twice to exit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartCopiesDataAndShowsIntro_laterStartGoesToMain() throws Exception {
        Activity splash = AppRunner.startUntil(SplashActivity.class);
        Activity intro = AppRunner.follow(splash);
        assertTrue(intro instanceof IntroActivity);
        ServiceManager service = ServiceManager.getInstance();
        // The copied image database and one dictionary file per glossary, two in all, exist after
        // the first start.
        assertTrue(new File(ServiceManager.getQamusImagePath(splash)).exists());
        assertEquals(2, service.getAllGlossaries().size());
        for (Glossary glossary : service.getAllGlossaries())
            assertTrue(new File(service.getDictionaryPath(glossary.getId())).exists());

        // once the Home tab has shown, the action bar and the bottom bar stay opaque on every tab
        MainActivity main = AppRunner.throughIntro(intro);
        View actionBar = main.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        for (MainPagerFragment.Page page : MainPagerFragment.Page.values()) {
            main.findViewById(page.getTabId()).performClick();
            AppRunner.idle(500);
            // The container's background is read from its field mBackground; alpha 255 is fully
            // opaque, for both bars.
            assertEquals(255, ((Drawable) ReflectionHelpers.getField(actionBar, "mBackground")).getAlpha());
            assertEquals(255, main.findViewById(R.id.bottomBar).getBackground().getAlpha());
        }

        // The same test starts again, and after the intro has been passed the splash now leads
        // straight to MainActivity.
        splash = AppRunner.startUntil(SplashActivity.class);
        assertTrue(AppRunner.follow(splash) instanceof MainActivity);
    }

    @Test
    public void splashOpensTheNextScreenOnceAndOnlyWhileShownAndLoaded() throws Exception {
        // left while loading and come back: nothing opens meanwhile, and the next screen opens once
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup().pause();
        // Joining the private dataThread makes sure loading has finished while the splash is still
        // paused, and the idle gives any delayed start its chance.
        ReflectionHelpers.<Thread>getField(splash.get(), "dataThread").join();
        AppRunner.idle(3000);
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertNull(app.getNextStartedActivity());
        splash.resume();
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return app.peekNextStartedActivity() != null;
            }
        });
        // The extra idle after the first start would reveal a second one; none comes, so the intro
        // opens exactly once.
        AppRunner.idle(3000);
        assertEquals(IntroActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void failedCopyShowsItsErrorAndOpensNoScreen() throws Exception {
        // a plain file where the dictionaries' folder goes: copying a dictionary fails
        new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dictionaries").createNewFile();
        // The splash finishes itself on the failure, after showing the unknown-error toast.
        final Activity splash = AppRunner.startUntil(SplashActivity.class);
        AppRunner.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        assertEquals(splash.getString(R.string.error_message_unknown), ShadowToast.getTextOfLatestToast());
        AppRunner.idle(3000);
        // Even after a long idle, no activity was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void introPagesForwardAndBackThenMain() throws Exception {
        IntroActivity intro = AppRunner.startUntil(IntroActivity.class);
        ViewPager pager = intro.findViewById(R.id.intro_viewpager);
        View left = intro.findViewById(R.id.btn_left);
        View right = intro.findViewById(R.id.btn_right);
        // The left button is hidden on page 0 and shown from page 1.
        assertEquals(View.INVISIBLE, left.getVisibility());
        right.performClick();
        AppRunner.idle(300);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, left.getVisibility());
        // The page's fragment is taken from the adapter, so its view must already exist after the
        // idle.
        TextView text = ((IntroActivity.IntroPagerAdapter) pager.getAdapter()).getFragment(1).getView()
                .findViewById(R.id.txt_message);
        assertEquals(intro.getString(R.string.intro_agreement), text.getText().toString());
        left.performClick();
        AppRunner.idle(300);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, left.getVisibility());

        for (int page = 0; page < 2; page++)
            right.performClick();
        AppRunner.idle(300);
        assertEquals(2, pager.getCurrentItem());
        // Reaching the last page, index 2, does not yet mark the intro visited.
        assertFalse(AppSettings.getInstance().isIntroVisited());
        // Right on the last page leaves the intro for MainActivity, marks it visited and finishes
        // it.
        right.performClick();
        assertTrue(AppRunner.follow(intro) instanceof MainActivity);
        assertTrue(AppSettings.getInstance().isIntroVisited());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void backTwiceExits_otherTabGoesHomeFirst_pauseStartsOver() throws Exception {
        AppRunner.startTab(R.id.action_settings);
        // re-created (e.g. rotated), the main screen keeps its restored tabs
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        main.findViewById(R.id.action_settings).performClick();
        AppRunner.idle(500);
        ViewPager pager = main.findViewById(R.id.viewPager);
        main.onBackPressed();
        // The first back press from Settings moves the pager to page 2 with no toast and no exit.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(0, ShadowToast.shownToastCount());

        String again = main.getString(R.string.message_press_back_again_to_exit);
        main.onBackPressed();
        // Back on that page shows the press-again toast without finishing.
        assertEquals(again, ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // After idling 2100 the earlier press no longer counts, so the next back only repeats the
        // toast, the second one shown; the fourth press, right after, finishes.
        AppRunner.idle(2100);
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
