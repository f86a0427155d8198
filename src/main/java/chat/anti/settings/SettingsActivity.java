/*
 * The main settings screen. It places SettingsFragment in the content area, reports a
 * "Settings_DidAppear" event on creation, and shows the app version as a menu item. Tapping that
 * version item 25 times opens SecretMenuActivity and resets the counter.
 */
package chat.anti.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;

public final class SettingsActivity extends ActionBarActivity {
    /**
     * Counts taps on the version item. It lives only in this activity instance, so recreating the
     * activity starts it again from 0.
     */
    private int tapCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_settings);
        android.support.v4.app.FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        // Replacing into android.R.id.content puts the fragment over the whole content view,
        // including the layout set just above.
        transaction.replace(android.R.id.content, new SettingsFragment()).commit();
        com.analytics.events.EventLogger.logEvent("Settings_DidAppear");
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(this, "Settings_DidAppear", null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
        // Any failure while reading or showing the version is printed and ignored, so the menu
        // still inflates.
        try {
            String appVersion = AppHelper.getAppVersion(this);
            MenuItem versionItem = menu.findItem(R.id.version);
            versionItem.setTitle(appVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.version:
                // tapping the version 25 times opens the secret menu
                ++this.tapCount;
                if (this.tapCount >= 25) {
                    // The counter resets on opening, so another 25 taps are needed to open the
                    // menu again.
                    this.tapCount = 0;
                    this.startActivity(new Intent(this, SecretMenuActivity.class));
                }
            // The version case has no return, so it falls through here and every selection ends in
            // the default handling.
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
