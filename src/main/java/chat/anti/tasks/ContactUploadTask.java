/*
 * Saves a batch of Broadcast messages to AntiChatDatabase in the background, first dropping
 * messages from the ids loadSilent returns and, when contact sync is enabled, the user's own
 * messages. A batch of exactly one also updates its dialogue's last message and may trigger a
 * contact-list refresh, and photo messages set through setPhotoMessages are downloaded afterwards.
 * On the UI thread the task refreshes the chat, calls the listener's onStart with null, and for a
 * single message calls notifyUserChange with its id. setPhotoMessages and setListener take effect
 * only if called before execute.
 */
package chat.anti.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import chat.anti.activities.ConversationActivity;
import chat.anti.callbacks.BaseCallback;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.model.Broadcast;

import com.parse.ParseConfig;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ContactUploadTask extends AsyncTask {

    private Context context;
    private List<Broadcast> messages;
    private List<Broadcast> photoMessages;
    private String chatId;
    private boolean forceUpdate;
    private boolean notifyOnFinish = true;
    private boolean shouldRefresh = false;
    private Activity activity;
    private BaseCallback listener;
    private final AntiChatDatabase db;
    private ParseConfig config;
    /**
     * Read once at construction, so this task keeps using the user it saw then.
     */
    private final ParseUser currentUser;

    public ContactUploadTask(Context context, List<Broadcast> messages, String chatId, boolean forceUpdate, Activity activity) {
        this.context = context;
        this.messages = messages;
        this.chatId = chatId;
        this.forceUpdate = forceUpdate;
        this.activity = activity;

        config = ParseConfig.getCurrentConfig();
        db = AntiChatDatabase.getInstance(context);
        currentUser = AppHelper.getCurrentUser(context);
    }

    public void setPhotoMessages(List<Broadcast> messages) {
        this.photoMessages = messages;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Blocked filtering and current-user removal both need a signed-in user; without one,
        // messages are saved unfiltered.
        if (currentUser != null) {
            // filterBlocked treats the ids returned by loadSilent as sender ids to drop.
            List<String> blockedIds = db.loadSilent(currentUser.getObjectId());
            messages = filterBlocked(messages, blockedIds);
        }

        if (AppHelper.isContactSyncEnabled(context) && currentUser != null) {
            messages = AppHelper.removeOwnMessages(messages, currentUser.getObjectId());
        }

        // An empty list skips the save entirely.
        if (!messages.isEmpty()) db.saveMessages(messages, forceUpdate);
        // The count is taken after filtering, so a batch of two that loses one message to blocking
        // still takes this path.
        if (messages.size() == 1) {
            Broadcast message = messages.get(0);
            db.updateDialogueLastMessage(message, context);
            shouldRefresh = true;
        }

        if (photoMessages != null && !photoMessages.isEmpty()) {
            AppHelper.downloadMessagePhotos(photoMessages, context, activity, chatId);
        }

        return null;
    }

    /**
     * With no blocked ids the input list is returned as is; otherwise a new list keeps only
     * messages whose sender id is absent, so senders [A, B, C] with blocked [B] give [A, C].
     */
    private List<Broadcast> filterBlocked(List<Broadcast> messages, List<String> blockedIds) {
        List<Broadcast> filtered = new ArrayList<>();
        if (!blockedIds.isEmpty()) {
            for (Broadcast message : messages) {
                if (!blockedIds.contains(message.getSenderId())) {
                    filtered.add(message);
                }
            }
            messages = filtered;
        }
        return messages;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Inside a conversation screen the contact-list refresh is always suppressed; the check
        // below repeats this.
        if (activity != null && activity instanceof ConversationActivity) {
            shouldRefresh = false;
        }

        if (messages != null && messages.size() > 0) {
            String streamId = messages.get(0).getReceiver();
            if (streamId != null) {
                // The first message's receiver decides for the whole batch; "group" and "publis"
                // receivers never refresh contacts.
                if (streamId.equals("group") || streamId.equals("publis")) {
                    shouldRefresh = false;
                }
            }
        }
        // notifyOnFinish is initialized true and never changed in this class, so this block runs
        // whenever an activity was given.
        if (notifyOnFinish && activity != null) {
            if (activity instanceof ConversationActivity) {
                ((ConversationActivity) activity).refreshIfReady();
            }
            AppHelper.refreshChat(chatId, context, false);
        }
        if (listener != null) {
            listener.onStart(null);
        }

        if (activity instanceof ConversationActivity) {
            shouldRefresh = false;
        }

        if (shouldRefresh) {
            AppHelper.refreshContacts(context);
        }
        if (messages != null && messages.size() == 1) {
            String token = messages.get(0).getMessageId();
            AppHelper.notifyUserChange(context, token);
        }
    }

    public void setListener(BaseCallback callback) {
        this.listener = callback;
    }
}
