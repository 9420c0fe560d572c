/*
 * Moves the app from screen to screen under Robolectric. show builds and sets up one activity from
 * an intent. follow runs the main looper until the showing activity records a started intent, then
 * shows that intent's activity. startUntil, throughIntro and startTab chain these from the
 * launcher intent to a wanted screen or tab. idle and idleUntil advance the paused main looper in
 * simulated time, with short real sleeps so work on other threads can finish.
 */
package calrolin.ir.qamus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.MainActivity;
import calrolin.ir.qamus.app.introduction.IntroActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app the way Android does: SplashActivity from the launcher intent, then each activity that the
 * showing one starts, with the main looper and its delayed posts run in between.
 */
public final class AppRunner {

    private AppRunner() {
    }

    /** Starts the app from its launcher intent and follows it until an activity of the given class shows. */
    public static <T extends Activity> T startUntil(Class<T> screen) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity current = show(launch);
        // Each follow returns the next started activity; if the wanted class never shows, follow
        // throws when its wait runs out.
        while (!screen.isInstance(current))
            current = follow(current);
        return screen.cast(current);
    }

    /** Runs the main looper until the showing activity starts another, then shows that one. */
    public static Activity follow(Activity from) throws Exception {
        // Up to 600 rounds of 100 ms looper time and a 10 ms real sleep: about a minute of
        // simulated time and six seconds of real time before it gives up.
        for (int i = 0; i < 600; i++) {
            idle(100);
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // followed only once.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null)
                return show(next);
            Thread.sleep(10);
        }
        throw new AssertionError(from.getClass().getSimpleName() + " started no other screen");
    }

    @SuppressWarnings("unchecked")
    public static Activity show(Intent intent) throws Exception {
        // An intent with no component gets its target class by resolving it against the package
        // manager first.
        if (intent.getComponent() == null)
            intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs the activity through create, start, resume and becoming visible. idle(0) then
        // runs what those callbacks posted with no delay.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(0);
        System.out.println("Screen: " + type.getSimpleName());
        return activity;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Goes from the intro through its pages with the next button until MainActivity shows. */
    public static MainActivity throughIntro(Activity screen) throws Exception {
        // Each click of btn_right turns one intro page. After half a second, a started intent,
        // peeked at without removing it, means the intro has started another screen, which follow
        // then shows.
        while (!(screen instanceof MainActivity)) {
            screen.findViewById(R.id.btn_right).performClick();
            idle(500);
            if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null)
                screen = follow(screen);
        }
        return (MainActivity) screen;
    }

    /** Starts the app, goes through the intro pages to MainActivity and selects the bottom-bar tab with the given id. */
    public static MainActivity startTab(int tabId) throws Exception {
        MainActivity main = throughIntro(startUntil(IntroActivity.class));
        main.findViewById(tabId).performClick();
        idle(500);
        return main;
    }

    /** Runs the main looper, giving background work (filters, AsyncTasks) time, until done holds. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // The condition is checked before every round, for up to 300 rounds of 100 ms (30
        // simulated seconds). It is checked once more afterwards, so a condition met in the last
        // round still passes.
        for (int i = 0; i < 300 && !done.call(); i++) {
            idle(100);
            Thread.sleep(10);
        }
        if (!done.call())
            throw new AssertionError("timed out");
    }

    /** The first view of the given class in the tree under root, depth first, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        // Checks root itself first and then its children in order, so a match higher up or earlier
        // wins. A root that is not a ViewGroup ends the loop at once.
        if (type.isInstance(root))
            return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }
}
