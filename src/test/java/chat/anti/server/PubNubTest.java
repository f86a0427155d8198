package chat.anti.server;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import chat.anti.AppTestBase;
import chat.anti.activities.MainSliderActivity;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.model.Broadcast;

/** The PubNub history of the user's channel: what another user sent while the app was closed (live events: NotificationsTest). */
public class PubNubTest extends AppTestBase {

    @After
    public void stopLiveUpdates() {
        AppHelper.cleanUp(); // the main screen's subscription would outlive the test
    }

    /** The stored text of a message; null while it is not stored. */
    private static String stored(String dialogueId, String messageId) {
        for (Broadcast message : AntiChatDatabase.getInstance(RuntimeEnvironment.getApplication()).loadMessages(dialogueId, 50)) {
            if (messageId.equals(message.getMessageId())) return message.getTextOrEmpty();
        }
        return null;
    }

    @Test
    public void messagesSentWhileAwayComeFromTheHistoryAndADeletedOneIsMasked() throws Exception {
        ParseUser friend = newUser("secret12");
        String friendToken = friend.getSessionToken();
        ParseUser me = newUser("secret12");
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("logged_in", true).commit();
        JSONObject kept = new JSONObject(callAs(friendToken, "sendMessage", new JSONObject().put("otherObject", me.getObjectId())
                .put("otherName", me.getUsername()).put("message", "sent while away").toString())).getJSONObject("result");
        final String dialogueId = kept.getString("dialogue");
        final String deleted = new JSONObject(callAs(friendToken, "sendMessage", new JSONObject().put("dialogueId", dialogueId)
                .put("message", "taken back").toString())).getJSONObject("result").getString("objectId");
        callAs(friendToken, "deleteMessage", new JSONObject().put("messageId", deleted).toString());

        // the main screen reads the history of the user's own channel (ChatActions.syncUserData)
        Robolectric.buildActivity(MainSliderActivity.class).setup();
        waitFor(() -> stored(dialogueId, deleted) != null);
        assertEquals("*****", stored(dialogueId, deleted));
        assertEquals("sent while away", stored(dialogueId, kept.getString("objectId")));
    }
}
