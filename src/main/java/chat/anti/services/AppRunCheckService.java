/*
 * A scheduled task that compares the current time with the stored "last_run" time and may show a
 * reminder notification. A gap of more than one day but less than three days always notifies. A
 * longer gap notifies only when the current user's creation date string matches today's date
 * string. The task always returns 0, which is the task service's success result.
 */
package chat.anti.services;

import android.app.AlarmManager;
import android.content.SharedPreferences;
import android.util.Log;

import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;
import chat.anti.receivers.CustomReceiver;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.parse.ParseUser;

import java.util.Date;

public class AppRunCheckService extends GcmTaskService {

    @Override
    public int onRunTask(TaskParams taskParams) {
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        long lastRun = prefs.getLong("last_run", 0);
        boolean hr24to7dSubbed = prefs.getBoolean("hr24to7dSubbed", false);
        boolean d7andmoreSubbed = prefs.getBoolean("d7andmoreSubbed", false);

        Date current = new Date();
        // If "last_run" was never stored, lastRun is 0, so diff becomes the whole epoch time and
        // takes the long-gap branch.
        long diff = current.getTime()-lastRun;
        long weekDelta = 7  * 24 * 3600 * 1000;
        // This is 259,200,000 ms, computed in int arithmetic, which stays below the int limit.
        long threeDaysDelta = 3 * 24 * 3600 * 1000;

        Log.i("apprunservice", "last app run diff: " + diff);

        if(diff!=0) {
            String appName = getString(R.string.APP_NAME);
            String reminderText = getString(R.string.NOTIFICATION_REMINDER);
            // Both bounds are exclusive. INTERVAL_DAY is 86,400,000 ms, so a diff of exactly one
            // day notifies nothing, and a diff of exactly three days matches neither branch.
            if(diff>AlarmManager.INTERVAL_DAY && diff<threeDaysDelta) {
                Log.i("apprunservice", "show notification to check messages");
                // send notification to check messages
                CustomReceiver.showNotification(this, appName, reminderText, "", 0, 0, null, true);
            } else if(diff>threeDaysDelta ) {
                ParseUser currentUser = AppHelper.getCurrentUser(this);
                Date createdAt = null;
                if (currentUser!=null) {
                    createdAt = currentUser.getCreatedAt();
                    // Both dates go through the same getMDTDateFormat formatting, so the
                    // comparison is between two formatted day strings, not raw timestamps.
                    String createdDateString = AppHelper.getMDTDateFormat(createdAt);
                    Date now = new Date();
                    // remind only users who were created on the current day
                    if (createdDateString.equals(AppHelper.getMDTDateFormat(now)))
                        CustomReceiver.showNotification(this, appName, reminderText, "", 0, 0, null, true);
                }

                // This log runs even when there is no current user, and then createdAt is logged
                // as null.
                Log.i("apprunservice", "more notification period, must take currentUser createdDate: " + createdAt);
            }

        }

        return 0;
    }
}
