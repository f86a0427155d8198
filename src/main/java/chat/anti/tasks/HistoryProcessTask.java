/*
 * Turns a history result into new Broadcast messages in the background, then hands them to
 * ContactUploadTask for saving. Entries whose text is "*****" mark their message ids as hidden, so
 * any other entry with such an id is masked. Ids already in knownMessages are dropped, photo
 * messages are collected, and every new message is marked not live. When nothing new remains, a
 * ConversationActivity caller is told to stop refreshing.
 */
package chat.anti.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import chat.anti.activities.ConversationActivity;
import chat.anti.callbacks.BaseCallback;
import chat.anti.helpers.AppHelper;
import chat.anti.model.Broadcast;

import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

import java.util.ArrayList;
import java.util.List;

public class HistoryProcessTask extends AsyncTask {

    private final String chatId;
    private final Context context;
    private final Activity activity;
    /**
     * Typed as Object; only a PNHistoryResult is read.
     */
    private final Object result;
    /**
     * Messages already shown; their ids decide which history entries count as new.
     */
    private final List<Broadcast> knownMessages;
    private final BaseCallback listener;
    private List<Broadcast> messages;
    private List<Broadcast> photos;
    private List<Broadcast> actualMessages;
    private int count;

    public HistoryProcessTask(String chatId, Activity activity, Context context,
                              Object result, List<Broadcast> knownMessages, int count, BaseCallback listener) {
        this.chatId = chatId;
        this.context = context;
        this.activity = activity;
        this.result = result;
        this.knownMessages = knownMessages;
        this.count = count;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        List<String> hiddenMessages = new ArrayList<>();
        messages = new ArrayList<>();
        photos = new ArrayList<>();
        actualMessages = new ArrayList<>();
        // A failure mid-loop is reported through handleError, and entries parsed before it are
        // still processed below.
        try {
            if (result instanceof PNHistoryResult) {
                List<PNHistoryItemResult> items = ((PNHistoryResult) result).getMessages();
                if (items != null) {
                    for (int a = 0; a < items.size(); a++) {
                        PNHistoryItemResult item = items.get(a);
                        if (item != null) {
                            Broadcast fromServer = AppHelper.parseMessage(item.getEntry().getAsJsonObject(), activity, true);
                            // Entries for which parseMessage returns null are skipped.
                            if (fromServer != null) {
                                if (fromServer.getTextOrEmpty().equals("*****")) {
                                    hiddenMessages.add(fromServer.getMessageId());
                                } else {
                                    messages.add(fromServer);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.handleError(e, activity);
        }

        // If history holds id X once with text "hi" and once as "*****", the "hi" copy is kept
        // with its text replaced by "*****".
        for (Broadcast message : messages) {
            if (hiddenMessages.contains(message.getMessageId())) message.setText("*****");
        }

        List<String> tokens = new ArrayList<>();
        if (knownMessages != null) {
            for (Broadcast message : knownMessages) {
                String token = message.getMessageId();
                String text = message.getTextOrEmpty();
                int likes = message.getLikes();
                // A known "[photo]" message with exactly one like is left out of tokens, so a
                // history copy with the same id passes through as new again.
                if (text.equals("[photo]") && likes == 1) continue;
                tokens.add(token);
            }
        }

        // tokens is a list, so each check scans it: n history messages against m known ids cost up
        // to n×m comparisons.
        for (Broadcast message : messages) {
            if (!tokens.contains(message.getMessageId())) actualMessages.add(message);
        }

        for (Broadcast message : actualMessages) {
            String text = message.getTextOrEmpty();
            if (text.equals("[photo]")) {
                photos.add(message);
            }
        }
        // setLive(false) is applied to every new message before the save.
        for (Broadcast message : actualMessages) {
            message.setLive(false);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

        if (actualMessages != null && !actualMessages.isEmpty()) {
            // forceUpdate is false, and the same listener is passed on, so it is called from the
            // upload task's onPostExecute.
            ContactUploadTask task = new ContactUploadTask(context, actualMessages, chatId, false, activity);
            // The photo messages are passed to the upload task, which downloads their photos after
            // the save.
            task.setPhotoMessages(photos);
            task.setListener(listener);
            task.execute();
        }

        // A result that is not a PNHistoryResult leaves actualMessages empty.
        if (actualMessages.isEmpty() && activity instanceof ConversationActivity) {
            ((ConversationActivity) activity).stopRefreshing();
        }
    }

}
