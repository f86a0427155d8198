package chat.anti.tasks;

import android.os.AsyncTask;

import chat.anti.activities.ConversationActivity;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.model.Broadcast;

import java.util.List;

public class MessageLoadTask extends AsyncTask {

    private List<Broadcast> messages;
    private ConversationActivity activity;
    private String query;
    private int limit;
    private boolean includeHidden;

    /**
     * The lower bound for loading messages, as epoch milliseconds.
     */
    long epochStart = 946684800000L;
    /**
     * The messages argument is not stored; the field is filled by doInBackground.
     */
    public MessageLoadTask(List<Broadcast> messages, ConversationActivity activity, String query, int limit, boolean includeHidden) {
        this.activity = activity;
        this.query = query;
        this.limit = limit;
        this.includeHidden = includeHidden;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        messages = AntiChatDatabase.getInstance(activity.getApplicationContext()).loadMessagesSince(epochStart, query, limit, includeHidden);
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (messages != null) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // showMessages runs on a new worker thread, not the UI thread, so it must not
                    // touch views directly.
                    activity.onMessagesReceived(messages);
                }
            });
            thread.start();
        }
    }
}
