/*
 * Shows StorageSettingsFragment in the content area and inflates the storage settings menu. Each
 * resume passes the "Storage_DidAppear" event name to two calls, so the event repeats every time
 * the screen comes back into view.
 */
package chat.anti.settings;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;

import chat.anti.lite.R;

public class SettingsStorageActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_storage);
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment replaces the content of android.R.id.content, over the layout set just
        // above.
        transaction.replace(android.R.id.content, new StorageSettingsFragment()).commit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The activity is closed explicitly after the default back handling.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings_storage, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This is in onResume, so it runs on every return to the screen, not only on the first
        // creation.
        com.analytics.events.EventLogger.logEvent("Storage_DidAppear");
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(this, "Storage_DidAppear", null);
    }
}
