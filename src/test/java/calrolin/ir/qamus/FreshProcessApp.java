/*
 * Subclasses the app's Application and nulls its static singletons by reflection before
 * super.onCreate, so app setup rebuilds them from scratch; a missing class or field stops the
 * start with an IllegalStateException.
 */
package calrolin.ir.qamus;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

import calrolin.ir.qamus.app.ProjApp;

/**
 * The app under test (robolectric.properties names it). All tests share one JVM, so before the app starts it
 * drops what an earlier test left in the app's singletons and the event bus, as a new process would.
 */
public class FreshProcessApp extends ProjApp {

    @Override
    public void onCreate() {
        try {
            for (String type : new String[]{"calrolin.ir.qamus.app.AppSettings", "calrolin.ir.qamus.app.AppUpdater",
                    "calrolin.ir.qamus.app.authenticate.AccountManager", "calrolin.ir.qamus.app.SearchResultManager",
                    "calrolin.ir.qamus.service.ServiceManager", "calrolin.ir.qamus.service.WebService"})
                clear(Class.forName(type), "instance");
            // EventBus.getDefault builds a new bus when defaultInstance is null, so subscribers
            // from earlier tests are gone.
            clear(EventBus.class, "defaultInstance");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // A null target works because these fields are static.
        field.set(null, null);
    }
}
