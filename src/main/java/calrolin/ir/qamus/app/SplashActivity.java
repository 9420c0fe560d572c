/*
 * Splash screen that copies bundled data from assets to storage on a background thread: the qamus
 * image, then one database per glossary. It also starts an InventoryLoader. One second after
 * resuming it begins polling every 500 ms until copying has finished, then opens the intro or the
 * main screen. A copy failure shows a toast and finishes the activity.
 */
package calrolin.ir.qamus.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

import com.jaldevio.commons.io.UriStreams;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.app.authenticate.InventoryLoader;
import calrolin.ir.qamus.app.introduction.IntroActivity;
import calrolin.ir.qamus.service.Glossary;
import calrolin.ir.qamus.service.ServiceManager;
import calrolin.ir.qamus.util.ErrorType;
import calrolin.ir.qamus.util.ToastUtils;

public class SplashActivity extends AppCompatActivity {

    private Handler handler;
    /**
     * Written by dataThread and read on the main thread, hence volatile.
     */
    private volatile boolean loadFailed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_splash);
        handler = new Handler();
        dataThread.start();
        new InventoryLoader().load(this,null,false);

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Posted on every resume and removed on pause, so navigation never happens while the
        // splash is hidden.
        handler.postDelayed(navigateRunnable,1000);

    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(navigateRunnable);
    }


    private Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            // While the thread runs or after a failure, polling goes on; on failure the posted
            // finish soon pauses the activity, and onPause removes this poll.
            if (isDataLoaded()) {


                if (!AppSettings.getInstance().isIntroVisited()) {
                    Intent intent = new Intent(SplashActivity.this, IntroActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                }
                // Finishing here keeps back on the next screen from returning to the splash.
                finish();
            }else {
                handler.postDelayed(navigateRunnable, 500);
            }
        }
    };

    private Thread dataThread = new Thread(){

        @Override
        public void run() {
            loadData();
        }

        private void loadData(){
            String qamusPath = ServiceManager.getQamusImagePath(SplashActivity.this);
            // Files are copied only when missing, so later launches skip the copy.
            if(!new File(qamusPath).exists()){
                try {
                    UriStreams.copyAsset(getAssets(),"data"+ File.separator +"qamus.jpg",qamusPath);
                } catch (final Exception e) {
                    loadFailed = true;
                    final String message = ErrorType.fromError(e).getMessage(SplashActivity.this);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.makeLongToast(SplashActivity.this,message);
                            finish();
                        }
                    });
                    // After the image fails, the glossary databases are not copied.
                    return;
                }

            }

            try {
                for(Glossary glossary : ServiceManager.getInstance().getAllGlossaries()){
                    String path = ServiceManager.getInstance().getDictionaryPath(glossary.getId());
                    if(!new File(path).exists())
                        UriStreams.copyAsset(getAssets(),"data"+ File.separator +"dictionary"+glossary.getId()+".db",path);

                }
            } catch (final Exception e) {
                loadFailed = true;
                final String message = ErrorType.fromError(e).getMessage(SplashActivity.this);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.makeLongToast(SplashActivity.this, message);
                        finish();
                    }
                });
            }
        }
    };

    private boolean isDataLoaded(){
        // The thread must have ended and no copy may have failed.
        return !dataThread.isAlive() && !loadFailed;
    }
}
