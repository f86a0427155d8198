package chat.anti.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import chat.anti.activities.ConversationActivity;
import chat.anti.callbacks.BaseCallback;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.model.Broadcast;

import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores messages the server has accepted: each one replaces its local unsent copy (it now has a
 * server id, so the list shows it as sent), the dialogue gets it as last message, and the chat is
 * redrawn from the database. The last argument is not used here.
 */
public class SendMessageTask extends AsyncTask {

    private List<ParseObject> messages;
    private Context context;
    private String dialogueId;
    private boolean refresh;
    private boolean fromPubNub;
    private Activity activity;
    private BaseCallback listener;
    private final AntiChatDatabase db;

    public SendMessageTask(List<ParseObject> messages, Context context, String dialogueId, boolean refresh, boolean fromPubNub, Activity activity, BaseCallback listener, int offset) {
        this.messages = messages;
        this.context = context;
        this.dialogueId = dialogueId;
        this.refresh = refresh;
        this.fromPubNub = fromPubNub;
        this.activity = activity;
        this.listener = listener;
        db = AntiChatDatabase.getInstance(context);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        List<Broadcast> sent = new ArrayList<>();
        for (ParseObject object : messages) {
            sent.add(AppHelper.toMessage(object, activity));
        }
        if (!sent.isEmpty()) {
            db.deleteMessagesWithoutId();
            db.saveMessages(sent, fromPubNub);
            db.updateLastMessage(sent.get(sent.size() - 1), context);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (refresh && activity instanceof ConversationActivity) {
            ((ConversationActivity) activity).refreshIfReady();
        }
        AppHelper.refreshChat(dialogueId, context, false);
        if (listener != null) {
            listener.onStart(null);
        }
    }
}
