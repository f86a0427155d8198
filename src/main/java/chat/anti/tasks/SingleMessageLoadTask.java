/*
 * Runs the database lookup in doInBackground and delivers the result from onPostExecute, so the
 * listener must be non-null. When either id is null, the listener gets onFinish(null) from the
 * background thread and then onStart(null) on the UI thread as well.
 */
package chat.anti.tasks;

import android.content.Context;
import android.os.AsyncTask;

import chat.anti.callbacks.BaseCallback;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.model.Broadcast;

/**
 * Loads one message by its dialogue id and message id and reports it through the listener.
 */
public class SingleMessageLoadTask extends AsyncTask {

    private String dialogueId;
    private String messageId;
    private BaseCallback listener;
    private AntiChatDatabase db;
    /**
     * Stays null when either id is missing; onStart receives whatever this holds in both cases.
     */
    private Broadcast result;

    public SingleMessageLoadTask(Context context, String dialogueId, String messageId, BaseCallback listener) {
        this.db = AntiChatDatabase.getInstance(context);
        this.dialogueId = dialogueId;
        this.messageId = messageId;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        if (messageId != null && dialogueId != null) {
            result = db.loadMessage(dialogueId, messageId);
        } else {
            listener.onFinish(null);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        listener.onStart(result);
    }
}
