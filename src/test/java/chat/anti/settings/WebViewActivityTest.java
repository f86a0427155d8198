/*
 * Builds a launch intent carrying a page under the "link" extra, runs WebViewActivity through its
 * lifecycle, then checks the URL its WebView's Robolectric shadow last recorded.
 */
package chat.anti.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import chat.anti.AppTestBase;
import chat.anti.activities.WebViewActivity;
import chat.anti.lite.R;

/** The in-app browser opens the page it is given. */
public class WebViewActivityTest extends AppTestBase {

    @Test
    public void opensThePageItIsGiven() throws Exception {
        String page = "http://127.0.0.1:1337/parse/health";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("link", page);
        // setup() runs create, start and resume, so a load made in any of them is recorded before
        // the check.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // The shadow keeps only the most recent load, so a second loadUrl call would replace this
        // page.
        assertEquals(page, shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
