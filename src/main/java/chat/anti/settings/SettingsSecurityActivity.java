/*
 * Shows SecuritySettingsFragment in the content area and inflates the security settings menu. On
 * every resume it passes the "Privacy_DidAppear" event name to two calls, so the event repeats
 * each time the screen returns to the foreground.
 */
package chat.anti.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import chat.anti.lite.R;

public class SettingsSecurityActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_security);
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The fragment goes into android.R.id.content, on top of the layout set above.
        transaction.replace(android.R.id.content,  new SecuritySettingsFragment()).commit();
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
        getMenuInflater().inflate(R.menu.menu_settings_security, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is placed in onResume, so it fires after every pause and resume, not once per
        // creation.
        com.analytics.events.EventLogger.logEvent("Privacy_DidAppear");
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(this, "Privacy_DidAppear", null);
    }
}
