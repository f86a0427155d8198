/*
 * Routes an incoming JSON notification in the background: a "type" field selects a handler, and
 * payloads without one are checked for block-change or chat-deletion keys before falling back to
 * showing a notification.
 */
package chat.anti.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import chat.anti.helpers.AppHelper;
import chat.anti.helpers.ChatActions;

import com.google.gson.JsonObject;

public class NotificationTask extends AsyncTask {

    private JsonObject data;
    private String chatId;
    private boolean fromForeground;
    private Context context;
    private Activity activity;

    public NotificationTask(JsonObject data, Activity activity, String chatId, boolean fromForeground) {
        this.data = data;
        // The activity must be non-null; its application context goes to the handlers that take a
        // Context.
        context = activity.getApplicationContext();
        this.activity = activity;
        this.chatId = chatId;
        this.fromForeground = fromForeground;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        String type = null;
        if (data.has("type")) {
            try {
                // Gson's toString of a string element keeps its JSON quotes, which are stripped
                // here, so "\"message_like\"" becomes message_like.
                type = data.get("type").toString();
                if (type != null && !type.isEmpty()) type = type.replace("\"","");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (type != null) {
            switch (type) {
                case "message_like":
                    ChatActions.handleLikeNotification(data, context);
                    break;
                case "private_notification":
                    AppHelper.showNotification(data, activity, chatId, fromForeground);
                    break;
                case "join_notification":
                    AppHelper.handleJoinNotification(data, context, chatId);
                    break;
                // Unknown types are shown as a notification, as are payloads matching none of the
                // key checks.
                default:
                    AppHelper.showNotification(data, activity, chatId, fromForeground);
                    break;
            }
        } else if (data.has("blocked") && (data.has("by") || data.has("whom"))) {
            ChatActions.applyBlockChange(data, activity, chatId);
        } else if (data.has("deleteChat")) {
            ChatActions.deleteChat(data, activity, chatId);
        } else {
            AppHelper.showNotification(data, activity, chatId, fromForeground);
        }

        return null;
    }
}
