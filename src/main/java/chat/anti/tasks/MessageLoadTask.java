/*
 * Loads up to limit messages of a dialogue from AntiChatDatabase in the background, with photos
 * when loadPhotos is set, then passes the list to ConversationActivity.onMessagesReceived. The
 * lookup always starts from the fixed epochStart bound, and the result reaches the activity from a
 * new thread.
 */
package chat.anti.tasks;

import android.os.AsyncTask;

import chat.anti.activities.ConversationActivity;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.model.Broadcast;

import java.util.List;

public class MessageLoadTask extends AsyncTask {

    private List<Broadcast> messages;
    private ConversationActivity activity;
    private String dialogueId;
    private int limit;
    private boolean loadPhotos;

    /**
     * Fixed lower time bound in milliseconds passed to loadMessagesSince.
     */
    long epochStart = 946684800000L;
    public MessageLoadTask(List<Broadcast> messages, ConversationActivity activity, String dialogueId, int limit, boolean loadPhotos) {
        this.activity = activity;
        this.dialogueId = dialogueId;
        this.limit = limit;
        this.loadPhotos = loadPhotos;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Uses the application context for the database instance rather than the activity itself.
        messages = AntiChatDatabase.getInstance(activity.getApplicationContext()).loadMessagesSince(epochStart, dialogueId, limit, loadPhotos);
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // A null result from the database means onMessagesReceived is not called.
        if (messages != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // onMessagesReceived runs on a new worker thread, not the UI thread, so it must
                    // not touch views directly.
                    activity.onMessagesReceived(messages);
                }
            });
            thread.start();
        }
    }
}
