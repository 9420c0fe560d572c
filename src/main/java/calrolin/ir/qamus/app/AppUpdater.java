/*
 * Checks a remote catalog for a newer app version, caches the last answer as JSON in private
 * preferences, and decides whether to show an update dialog. checkForUpdate opens the preferences
 * on first use and runs UpdateTask, with a progress message only for manual checks. On success the
 * answer is stored, then passed to handleUpdateInfo. A failed automatic check falls back to the
 * cached copy instead. The preferences also keep the user's last dialog choice and the time of the
 * last answer, which limit automatic prompts to one a week. A clear requested before the
 * preferences are open is held in clearPending until they are.
 */
package calrolin.ir.qamus.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.util.Calendar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jaldevio.commons.util.TimeUtils;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.util2.ShareHelper;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.service.WebApi;
import calrolin.ir.qamus.util.DialogAsyncTask;
import calrolin.ir.qamus.util.DialogUtils;
import calrolin.ir.qamus.util.Result;
import calrolin.ir.qamus.util.ResultCallback;
import calrolin.ir.qamus.util.ToastUtils;

public class AppUpdater {

    /**
     * Lazily created singleton; synchronized so that concurrent first calls still produce a single
     * instance.
     */
    public static synchronized AppUpdater getInstance() {
        if (instance == null)
            instance = new AppUpdater();
        return instance;
    }

    private static AppUpdater instance;

    private SharedPreferences prefs;
    private UpdateTask updateTask;
    /**
     * Set when clearPreferences runs before any activity has opened the preferences;
     * checkForUpdate performs the delayed clear right after opening them.
     */
    private boolean clearPending;


    /**
     * Removes cached update info, the last user action and the last notify date together; commit
     * writes synchronously, so a following read already sees the cleared state.
     */
    public synchronized void clearPreferences(){
        if( prefs != null)
            prefs.edit().clear().commit();
        else
            clearPending = true;
    }


    public synchronized void checkForUpdate(final Activity activity, final boolean manualCheck) {
        // With a task still running, an automatic check is dropped, and a manual check is dropped
        // if the task's dialog is already visible; otherwise the running task is cancelled and
        // replaced by a fresh one.
        if (updateTask != null && updateTask.getStatus() != AsyncTask.Status.FINISHED) {
            if (!manualCheck || updateTask.isDialogShowing())
                //ignore auto update or dialog is already showing
                return;
            else
                updateTask.cancel(true);
        }


        // The preferences come from the first activity passed in and are reused by every later
        // call, including the callbacks below.
        if (prefs == null) {
            prefs = activity.getSharedPreferences("application_update_preferences", Context.MODE_PRIVATE);
            if (clearPending) {
                prefs.edit().clear().commit();
                clearPending = false;
            }
        }
        ResultCallback<WebApi.AppVersion> updateCallback = new ResultCallback<WebApi.AppVersion>() {

            @Override
            public void onSuccess(WebApi.AppVersion update, String message) {
                WebApi.AppVersion oldInfo = loadSavedUpdateInfo();
                // A new or missing answer wipes the stored choice and notify date, so an earlier
                // Ignore or Cancel does not suppress a version the user has not seen yet.
                if(update == null || !update.equals(oldInfo))
                    clearPreferences();
                prefs.edit().putString("update_info", ServiceManager.getGson().toJson(update)).commit();
                handleUpdateInfo(activity, update, manualCheck);
            }

            @Override
            public void onError(Throwable t, String message) {
                // A manual check reports the error directly; an automatic one reuses the cached
                // answer, so a stored mandatory update still blocks the app when offline.
                if (manualCheck)
                    ToastUtils.makeLongToast(activity, message);
                else {
                    WebApi.AppVersion savedVersion = loadSavedUpdateInfo();
                    handleUpdateInfo(activity, savedVersion, false);
                }
            }
        };
        updateTask = new UpdateTask();
        if (manualCheck)
            updateTask.start(activity, R.string.checking_update, updateCallback);
        else
            updateTask.start(updateCallback);

    }

    private WebApi.AppVersion loadSavedUpdateInfo() {
        // With nothing cached the empty default makes Gson return null, which handleUpdateInfo
        // treats as no update.
        String json = prefs.getString("update_info", "");

        return ServiceManager.getGson().fromJson(json, WebApi.AppVersion.class);
    }

    private void handleUpdateInfo(Activity activity, WebApi.AppVersion result, boolean manualCheck) {
        if (result != null && result.isNewerThan(activity)) {
            // Stored values are 1 after Cancel and 2 after Ignore; 0 means no choice recorded
            // since the last clear.
            int lastAction = prefs.getInt("last_user_action", 0);
            Calendar checkDate = Calendar.getInstance();
            checkDate.setTimeInMillis(prefs.getLong("last_notify_date", TimeUtils.epoch().getTime()));
            boolean checkWeek = TimeUtils.daysBetween(Calendar.getInstance().getTime(), checkDate.getTime()) >= 7;
            // && binds tighter than ||, so the dialog shows when the update is mandatory, the
            // check is manual, or the user has not chosen Ignore and 7 days have passed. Example:
            // Cancel pressed 3 days ago gives lastAction 1 and checkWeek false, so an optional
            // automatic prompt stays hidden.
            if ((result.isMandatory() || manualCheck || lastAction != 2 && checkWeek))
                showUpdateDialog(activity, result, manualCheck);
        } else if (manualCheck) {
            showNoUpdateDialog(activity);
        }

    }


    private void showNoUpdateDialog(Context context) {
        new MaterialDialog.Builder(context)
                .title(R.string.no_update_available)
                .titleGravity(DialogUtils.SDK_JELLY_BEAN_MR1 ? GravityEnum.START : GravityEnum.END)
                .content(R.string.message_no_update_available)
                .contentGravity(DialogUtils.SDK_JELLY_BEAN_MR1 ? GravityEnum.START : GravityEnum.END)
                .typeface(AppFont.REGUlAR.getTypeface(), AppFont.REGUlAR.getTypeface())
                .cancelable(false)
                .positiveText(R.string.action_ok)
                .build().show();
    }

    private void showUpdateDialog(final Activity activity, final WebApi.AppVersion update, final boolean manualCheck) {

        // The network answer can arrive after the activity started finishing, so the dialog is
        // skipped then.
        if (activity.isFinishing()) return;

        MaterialDialog.SingleButtonCallback callback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                switch (which) {
                    case POSITIVE:
                        // A mandatory update's dialog stays open after the store is launched, so
                        // the user cannot get past it.
                        ShareHelper.launcher(activity).openStoreListing("calrolin.ir.almonjed");
                        if (!update.isMandatory())
                            dialog.dismiss();
                        break;
                    case NEGATIVE:
                        prefs.edit().putInt("last_user_action", 1).commit();
                        if (update.isMandatory()) {
                            dialog.dismiss();
                            // result code that makes the calling activities close as well
                            activity.setResult(10);
                            activity.finish();
                        }
                        break;
                    case NEUTRAL:
                        prefs.edit().putInt("last_user_action", 2).commit();
                        break;
                    default:
                        break;
                }

                // Any button press restarts the 7-day window used by handleUpdateInfo.
                prefs.edit().putLong("last_notify_date", TimeUtils.now().getTime()).commit();
            }
        };


        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.new_update_available)


                .titleGravity(DialogUtils.SDK_JELLY_BEAN_MR1 ? GravityEnum.START : GravityEnum.END)
                .contentGravity(DialogUtils.SDK_JELLY_BEAN_MR1 ? GravityEnum.START : GravityEnum.END)
                .typeface(AppFont.REGUlAR.getTypeface(), AppFont.REGUlAR.getTypeface())
                .onAny(callback).onNegative(callback);
        // Manual checks reuse the mandatory layout: no dismiss by tapping outside and no Ignore
        // button, while autoDismiss is off only for truly mandatory updates so their buttons never
        // close the dialog.
        if (update.isMandatory() || manualCheck) {
            builder.content(
                    activity.getString(
                            R.string.message_mandatory_update_available, update.getVersionName(), activity.getString(R.string.app_name)))
                    .cancelable(false)
                    .autoDismiss(!update.isMandatory())
                    .positiveText(R.string.action_update)
                    .negativeText(R.string.action_cancel_update);


        } else {
            // An optional automatic prompt can be dismissed and adds Ignore, which records action
            // 2 and stops later automatic prompts for this version.
            builder.content(activity.getString(R.string.message_new_update_available, update.getVersionName(), activity.getString(R.string.app_name)))
                    .cancelable(true)
                    .positiveText(R.string.action_update)
                    .negativeText(R.string.action_cancel_update)
                    .neutralText(R.string.action_ignore_update);


        }
        builder.build().show();
    }


    /**
     * Fetches the catalog off the main thread; the result is delivered to the callback given to
     * start.
     */
    public class UpdateTask extends DialogAsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Bridges the untyped AsyncTask signature to the typed runInBackground.
            return runInBackground((Void[]) params);
        }

        @Override
        protected Result<WebApi.AppVersion> runInBackground(Void... params) {
            return ServiceManager.getInstance().getCatalog();
        }
    }

}
