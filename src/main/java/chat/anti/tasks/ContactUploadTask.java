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

/**
 * Filters and saves incoming broadcasts, then sends pending messages and triggers UI refreshes
 * when done.
 */
public class ContactUploadTask extends AsyncTask {

    private Context context;
    private List<Broadcast> contacts;
    private List<Broadcast> pendingMessages;
    private String chatId;
    private boolean forceUpdate;
    /**
     * notifyOnFinish is never changed here, so the chat refresh in onPostExecute depends only on
     * activity being non-null.
     */
    private boolean notifyOnFinish = true;
    private boolean shouldRefresh = false;
    private Activity activity;
    private BaseCallback listener;
    private final AntiChatDatabase db;
    private ParseConfig config;
    private final ParseUser currentUser;

    public ContactUploadTask(Context context, List<Broadcast> contacts, String chatId, boolean forceUpdate, Activity activity) {
        this.context = context;
        this.contacts = contacts;
        this.chatId = chatId;
        this.forceUpdate = forceUpdate;
        this.activity = activity;

        config = ParseConfig.getCurrentConfig();
        db = AntiChatDatabase.getInstance(context);
        currentUser = AppHelper.getCurrentUser(context);
    }

    public void setPendingMessages(List<Broadcast> messages) {
        this.pendingMessages = messages;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Blocked filtering and current-user removal both need a signed-in user; without one,
        // contacts are saved unfiltered.
        if (currentUser != null) {
            List<String> blockedIds = db.loadSilent(currentUser.getObjectId());
            contacts = filterBlocked(contacts, blockedIds);
        }

        if (AppHelper.isContactSyncEnabled(context) && currentUser != null) {
            contacts = AppHelper.removeCurrentUser(contacts, currentUser.getObjectId());
        }

        if (!contacts.isEmpty()) db.saveMessages(contacts, forceUpdate);
        // A single saved item also updates its dialogue's last message and marks the contact list
        // for refresh.
        if (contacts.size() == 1) {
            Broadcast chat = contacts.get(0);
            db.updateDialogueLastMessage(chat, context);
            shouldRefresh = true;
        }

        if (pendingMessages != null && !pendingMessages.isEmpty()) {
            AppHelper.sendPendingMessages(pendingMessages, context, activity, chatId);
        }

        return null;
    }

    private List<Broadcast> filterBlocked(List<Broadcast> contacts, List<String> blockedIds) {
        List<Broadcast> filtered = new ArrayList<>();
        // With an empty block list the original list is returned unchanged, not a copy.
        if (!blockedIds.isEmpty()) {
            for (Broadcast contact : contacts) {
                if (!blockedIds.contains(contact.getChannel())) {
                    filtered.add(contact);
                }
            }
            contacts = filtered;
        }
        return contacts;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        // Inside a conversation screen the contact-list refresh is always suppressed; the check at
        // 624 repeats this.
        if (activity != null && activity instanceof ConversationActivity) {
            shouldRefresh = false;
        }

        if (contacts != null && contacts.size() > 0) {
            String streamId = contacts.get(0).getStreamId();
            if (streamId != null) {
                // Streams with id "group" or "publis" never trigger the contact refresh.
                if (streamId.equals("group") || streamId.equals("publis")) {
                    shouldRefresh = false;
                }
            }
        }
        if (notifyOnFinish && activity != null) {
            if (activity instanceof ConversationActivity) {
                ((ConversationActivity) activity).refreshIfReady();
            }
            AppHelper.refreshChat(chatId, context, false);
        }
        if (listener != null) {
            // The listener gets onStart on completion, with a null result.
            listener.onStart(null);
        }

        if (activity instanceof ConversationActivity) {
            shouldRefresh = false;
        }

        if (shouldRefresh) {
            AppHelper.refreshContacts(context);
        }
        if (contacts != null && contacts.size() == 1) {
            // This local chatId shadows the field and holds the single item's token.
            String chatId = contacts.get(0).getToken();
            AppHelper.notifyUserChange(context, chatId);
        }
    }

    public void setListener(BaseCallback callback) {
        this.listener = callback;
    }
}
