/*
 * Keeps the current user in memory and as JSON in private shared preferences, loading it once when
 * the lazily created singleton is built. setUserInfo and logout change both copies, then post a
 * UserChangeEvent (ADD or REMOVED) on the default EventBus for subscribers. Login state is just
 * whether a user is held, and active state also needs that user to be verified. Activation code
 * requests store a timestamp and post their own event.
 */
package calrolin.ir.qamus.app.authenticate;

import android.content.Context;
import android.content.SharedPreferences;

import org.greenrobot.eventbus.EventBus;

import calrolin.ir.qamus.app.ProjApp;
import calrolin.ir.qamus.service.ChangeType;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.service.WebApi.User;

public class AccountManager {

    private static AccountManager instance;
    private User userInfo;
    private Context context;
    private SharedPreferences preferences;

    public static AccountManager getInstance() {
        if (instance == null)
            instance = new AccountManager(ProjApp.getAppContext());
        return instance;
    }


    private AccountManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("account_preferences", Context.MODE_PRIVATE);
        try {
            // Any failure while reading or parsing the saved JSON is swallowed, leaving userInfo
            // null, which isLoggedIn reports as logged out.
            userInfo = ServiceManager.getGson().fromJson(preferences.getString("user_info", ""), User.class);
        } catch (Exception e) {
            // stored user info is missing or unreadable; stay logged out
        }
    }

    public User getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(User userInfo) {
        this.userInfo = userInfo;
        // commit writes synchronously, so the new value is stored before subscribers receive the
        // event.
        preferences.edit().putString("user_info", ServiceManager.getGson().toJson(userInfo)).commit();
        EventBus.getDefault().post(new UserChangeEvent(userInfo, ChangeType.ADD));
    }

    public synchronized boolean isLoggedIn() {
        return getUserInfo() != null;
    }

    public synchronized boolean isAccountActive() {
        // The login check comes first so isVerified is never called on a null user.
        return isLoggedIn() && getUserInfo().isVerified();
    }

    public void logout() {
        // The user is captured before clearing so the REMOVED event still carries who logged out.
        User user = userInfo;
        // clear removes every key, including the activation request time, so that getter returns 0
        // after logout.
        preferences.edit().clear().commit();
        userInfo = null;
        EventBus.getDefault().post(new UserChangeEvent(user, ChangeType.REMOVED));
    }

    public void requestActivationCode() {
        preferences.edit().putLong("activation_code_request_time", System.currentTimeMillis()).commit();
        EventBus.getDefault().post(new ActivationCodeRequestEvent());
    }

    public long getActivationCodeRequestTime() {
        // Returns 0 if no request was recorded or storage was cleared.
        return preferences.getLong("activation_code_request_time", 0);
    }

    public class UserChangeEvent {

        User userInfo;
        ChangeType changeType;

        public UserChangeEvent(User userInfo, ChangeType changeType) {
            this.userInfo = userInfo;
            this.changeType = changeType;
        }
    }

    public class ActivationCodeRequestEvent {

    }
}
