/*
 * Shows NotificationSettingsFragment in the content area and inflates the notifications settings
 * menu. Each time the activity resumes it passes the "Notifications_DidAppear" event name to two
 * calls, so the event repeats whenever the screen comes back into view.
 */
package chat.anti.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import chat.anti.lite.R;

public class SettingsNotificationsActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_notifications);
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment replaces whatever sits in android.R.id.content, over the layout set above.
        transaction.replace(android.R.id.content, new NotificationSettingsFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The activity is closed explicitly once the default back handling has run.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings_notifications, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs in onResume, so it fires on every return to the screen, not just on creation.
        com.analytics.events.EventLogger.logEvent("Notifications_DidAppear");
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(this, "Notifications_DidAppear", null);
    }
}
