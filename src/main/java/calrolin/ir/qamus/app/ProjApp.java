/*
 * Keeps the application context in a static field and checks on every process start whether the
 * installed versionCode has changed. When it has, the cached update data in AppUpdater is cleared
 * and the new code is recorded in AppSettings.
 */
package calrolin.ir.qamus.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.util.ToastUtils;

public class ProjApp extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        checkVersionChange();
    }

    private void checkVersionChange(){
        int lastVersion = AppSettings.getInstance().getLastInstalledVersion();
        try {


            PackageInfo packageInfo = getAppContext().getPackageManager().getPackageInfo(
                    getAppContext().getPackageName(),0);




            if(packageInfo.versionCode != lastVersion){
                // In a fresh process AppUpdater has not opened its preferences yet, so the clear
                // is held until the first checkForUpdate.
                AppUpdater.getInstance().clearPreferences();
                AppSettings.getInstance().setLastInstalledVersion(packageInfo.versionCode);

            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup is only logged and the stored version stays unchanged.
            e.printStackTrace();
        }


    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static void showUnderConstruction(){
        ToastUtils.makeLongToast(ProjApp.getAppContext(),R.string.message_under_construction)
                .show();
    }

}
