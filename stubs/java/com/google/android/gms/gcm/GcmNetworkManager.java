// Stand-in for Google Play services' GcmNetworkManager (not served by any registry): a periodic task becomes a
// repeating alarm that starts the task's service, which runs it (see GcmTaskService).
package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class GcmNetworkManager {

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    public void schedule(PeriodicTask task) {
        Intent intent = new Intent(context, task.service);
        PendingIntent operation = PendingIntent.getService(context, task.tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long period = task.periodSeconds * 1000L;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + period, period, operation);
    }
}
