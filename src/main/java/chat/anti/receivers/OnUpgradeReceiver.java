/*
 * Runs after an app package is replaced. If the replaced package is this app, it resets stored
 * launch flags, turns on forced auto login, tells open screens to finish through a broadcast and
 * then ends the process.
 */
package chat.anti.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class OnUpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null || context == null)
            return;

        String action = intent.getAction();

        if (action != null && (action.equals(Intent.ACTION_PACKAGE_REPLACED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED))) {
            // MY_PACKAGE_REPLACED carries no data and always concerns this package
            Uri data = intent.getData();
            // PACKAGE_REPLACED carries a "package:" data URI, and its scheme-specific part is the
            // package name, which must equal this app's name. With no data, only
            // MY_PACKAGE_REPLACED is accepted.
            if (data == null ? action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                    : data.getSchemeSpecificPart().equals(context.getPackageName())) {

                SharedPreferences.Editor launcherPrefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
                launcherPrefs.putBoolean("rated", false);
                launcherPrefs.putBoolean("hideRef", false);
                launcherPrefs.putBoolean("forceAutoLogin", true);
                launcherPrefs.putInt("launch", 0);
                // commit writes synchronously, so the reset values are stored before System.exit
                // ends the process. An asynchronous write could be lost.
                launcherPrefs.commit();

                // exit activities to activate auto login
                try {
                    context.sendBroadcast(new Intent("chat.anti.FINISH_MSACTIVITY"));
                    // The process exits right after the broadcast, so the next launch starts fresh
                    // with forceAutoLogin set.
                    System.exit(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
    }
}
