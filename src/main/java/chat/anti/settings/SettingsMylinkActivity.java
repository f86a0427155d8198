/*
 * Shows MyLinkSettingsFragment inside this activity and inflates the menu_settings_mylink menu. On
 * every resume it passes the "PrivateLink_DidLoad" event name to two calls, so the event fires
 * each time the screen returns to the foreground.
 */
package chat.anti.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

import chat.anti.lite.R;

public class SettingsMylinkActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_mylink);
        // The fragment is put into android.R.id.content, which sits over the layout set just
        // above.
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(android.R.id.content, new MyLinkSettingsFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The activity is finished explicitly after the default back handling.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings_mylink, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This sits in onResume, not onCreate, so it runs again after each pause, not only once.
        com.analytics.events.EventLogger.logEvent("PrivateLink_DidLoad");
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(this, "PrivateLink_DidLoad", null);
    }
}
