/*
 * Offers three storage actions: wiping cached contact profiles, wiping all local data, and asking
 * for permissions again. Both wipes run on worker threads and report through a toast. Clearing
 * data ends by finishing the activity and exiting the process.
 */
package chat.anti.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;

import com.parse.ParseUser;

import chat.anti.helpers.AntiChatDatabase;

public class StorageSettingsFragment extends PreferenceFragmentCompat {

    private Activity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_storage);
        activity = getActivity();
    }

    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        switch (key) {

            case "clear_antichat_contacts":
                clearAntichatContacts();
                break;

            case "clear_data":
                clearData();
                break;

            case "request_permissions":
                AppHelper.requestPermissions(activity);
                break;

            default:
                break;
        }
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Deletes the stored profiles for the current user in the background. The OK toast is posted
     * back to the UI thread whether or not a user was found.
     */
    private void clearAntichatContacts() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    ParseUser user = AppHelper.getCurrentUser(activity.getApplicationContext());
                    if (user != null)
                        AntiChatDatabase.getInstance(activity).deleteProfiles(user.getObjectId());
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppHelper.showMessage(activity, activity.getString(R.string.OK), Toast.LENGTH_LONG);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {

    }

    /**
     * The OK toast is shown at once on the calling thread, before the worker thread finishes.
     * After the reset, a "chat.anti.FINISH_MSACTIVITY" broadcast goes out, this activity is
     * finished and the process exits. An exception at any step is logged and skips the remaining
     * steps.
     */
    private void clearData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AntiChatDatabase.getInstance(getActivity()).resetDatabase();
                    Intent finishIntent = new Intent("chat.anti.FINISH_MSACTIVITY");
                    activity.getApplicationContext().sendBroadcast(finishIntent);
                    activity.finish();
                    System.exit(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
        AppHelper.showMessage(activity, getString(R.string.OK), Toast.LENGTH_LONG);
    }

}
