/*
 * Shows the page given by the "link" extra in a WebView, with software layer rendering, and
 * records its visibility in AppHelper's shared screen state and in two analytics events.
 */
package chat.anti.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;

import com.appsflyer.AppsFlyerLib;

public class WebViewActivity extends AppCompatActivity {

    private WebView webView;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        webView = (WebView) findViewById(R.id.webview);

        Intent intent = getIntent();
        url = intent.getStringExtra("link");

        try {
            // Software layers exist only from Honeycomb on; the catch lets the page load even if
            // setting the layer fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppHelper.configureToolbar(this);

        if (url != null && !url.isEmpty()) {
            // A WebViewClient keeps link navigation inside this WebView. With a null or empty link
            // nothing is loaded.
            webView.setWebViewClient(new WebViewClient());

            webView.loadUrl(url);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppHelper.currentScreen = "none";
        AppHelper.screenVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppHelper.currentScreen = "webview";
        AppHelper.screenVisible = true;
        com.analytics.events.EventLogger.logEvent("Web_DidAppear");
        AppsFlyerLib.getInstance().trackEvent(this, "Web_DidAppear", null);
    }

}
