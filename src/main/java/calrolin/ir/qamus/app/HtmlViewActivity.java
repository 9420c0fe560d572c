/*
 * Shows the HTML document named by the "url" intent extra in a WebView wrapped in a LoadingMaster.
 * The whole stream is read as UTF-8, passed through ArabicText.applyDirection, and loaded with the
 * asset folder as base URL, so relative images and links resolve against app assets. The loading
 * view shows while resources load and the page once it finishes. The back key walks the WebView
 * history before leaving.
 */
package calrolin.ir.qamus.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

import com.jaldevio.commons.io.UriStreams;
import com.jaldevio.commons.text.ArabicText;

import org.apache.commons.io.IOUtils;

import calrolin.ir.almonjed.R;
import calrolin.ir.qamus.widget.LoadingMaster;

public class HtmlViewActivity extends BaseActivity {

    private WebView webView;
    private LoadingMaster loadingMaster;
    private WebViewClient webViewClient = new WebViewClient(){
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            loadingMaster.showLoading();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loadingMaster.showCustomView();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_white);

        loadingMaster = new LoadingMaster(this);
        setContentView(loadingMaster);
        webView = new WebView(this);
        webView.setWebViewClient(webViewClient);
        loadingMaster.setContentView(webView);


        loadingMaster.showLoading();
        // The stream is closed automatically; any failure is only logged, and the loading view
        // then stays on screen.
        try (InputStream stream = UriStreams.open(this,getIntent().getStringExtra("url"))) {
            String html = IOUtils.toString(stream,"UTF-8");
            html = ArabicText.applyDirection(html,-1);
            webView.loadDataWithBaseURL("file:///android_asset/",html,"text/html","UTF-8",null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // Consuming the key here keeps the activity open while history remains.
            webView.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }


}
