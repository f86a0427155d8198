package chat.anti.server;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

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

    /** Calls a cloud function over REST as the user with that session token (another client); answers "result". */
    private static JSONObject callAs(String sessionToken, String function, JSONObject params) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/functions/" + function).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Parse-Application-Id", "Z1ZGbkl0RXJjczp3ODR0NUtDeTFEeEJPa0VLa3BOZEVHbXNIcmhaNg");
        c.setRequestProperty("X-Parse-Session-Token", sessionToken);
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(params.toString().getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(scanner.next());
        }
    }

    /** The stored text of a message; null while it is not stored. */
    private static String stored(String dialogueId, String messageId) {
        for (Broadcast message : AntiChatDatabase.getInstance(RuntimeEnvironment.getApplication()).loadMessages(dialogueId, 50)) {
            if (messageId.equals(message.getToken())) return message.getTextOrEmpty();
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
        JSONObject kept = callAs(friendToken, "sendMessage", new JSONObject().put("otherObject", me.getObjectId())
                .put("otherName", me.getUsername()).put("message", "sent while away")).getJSONObject("result");
        final String dialogueId = kept.getString("dialogue");
        final String deleted = callAs(friendToken, "sendMessage", new JSONObject().put("dialogueId", dialogueId)
                .put("message", "taken back")).getJSONObject("result").getString("objectId");
        callAs(friendToken, "deleteMessage", new JSONObject().put("messageId", deleted));

        // the main screen reads the history of the user's own channel (ChatActions.syncUserData)
        Robolectric.buildActivity(MainSliderActivity.class).setup();
        waitFor(() -> stored(dialogueId, deleted) != null);
        assertEquals("*****", stored(dialogueId, deleted));
        assertEquals("sent while away", stored(dialogueId, kept.getString("objectId")));
    }
}
