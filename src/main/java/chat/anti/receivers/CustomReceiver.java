package chat.anti.receivers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;
import chat.anti.model.NotificationInfo;
import chat.anti.tasks.NotificationTask;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseUser;

import java.util.Date;
import java.util.List;

/**
 * Push receiver. The push JSON (Parse's "com.parse.Data" extra) goes to NotificationTask when the
 * receiver was registered by a screen (the context is then that activity); otherwise its "title"
 * and "alert" are shown as a notification. Nothing is done without a signed-in user.
 */
public class CustomReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String json = intent.getStringExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA);
        ParseUser user = AppHelper.getCurrentUser(context);
        if (json == null || user == null) {
            return;
        }
        JsonObject data = new JsonParser().parse(json).getAsJsonObject();
        if (context instanceof Activity) {
            new NotificationTask(data, (Activity) context, user.getObjectId(), true).execute();
        } else if (data.has("alert")) {
            String title = data.has("title") ? data.get("title").getAsString() : context.getString(R.string.APP_NAME);
            String dialogueId = data.has("dialogue") ? data.get("dialogue").getAsString() : "";
            showNotification(context, title, data.get("alert").getAsString(), dialogueId, dialogueId.hashCode(), 0, null, true);
        }
    }

    /**
     * Posts a notification that opens the app. With a dialogue id it is also stored, and all stored
     * lines of that dialogue are shown in it (ConversationActivity deletes them when the chat is
     * opened). number, when above 0, is shown as the count; payload is not used here.
     */
    public static void showNotification(Context context, String title, String text, String dialogueId, int notificationId, int number, Object payload, boolean alert) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("messages", context.getString(R.string.APP_NAME), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "messages");
        } else {
            builder = new Notification.Builder(context);
        }

        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        builder.setSmallIcon(R.mipmap.logo)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (number > 0) {
            builder.setNumber(number);
        }
        if (alert) {
            // sound and vibration as the notification settings say
            SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            builder.setDefaults(Notification.DEFAULT_LIGHTS | (prefs.getBoolean("notif_sound", true) ? Notification.DEFAULT_SOUND : 0)
                    | (prefs.getBoolean("notif_vibrate", true) ? Notification.DEFAULT_VIBRATE : 0));
        }

        if (dialogueId != null && !dialogueId.isEmpty()) {
            AntiChatDatabase db = AntiChatDatabase.getInstance(context);
            db.saveNotification(new NotificationInfo(title, text, dialogueId, notificationId, new Date().getTime()));
            List<NotificationInfo> stored = db.loadNotifications(dialogueId);
            if (stored.size() > 1) {
                Notification.InboxStyle style = new Notification.InboxStyle();
                for (NotificationInfo info : stored) {
                    style.addLine(info.getMessage());
                }
                builder.setStyle(style);
            }
        }

        manager.notify(notificationId, builder.build());
    }
}
