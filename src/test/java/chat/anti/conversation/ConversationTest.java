/*
 * Drives ConversationActivity against the Parse server: users are made with newUser, the last one
 * made or logged in being the current user, and chats are set up through cloud functions or
 * master-key REST calls. The screen is read through rows(), which renders each adapter row and
 * joins its texts, and every check on it runs inside waitFor so the main looper delivers the SDK's
 * callbacks meanwhile.
 */
package chat.anti.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import chat.anti.AppTestBase;
import chat.anti.activities.ConversationActivity;
import chat.anti.activities.ProfileView;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;

/** One chat: open it, its history, sending and receiving, secret chats, copy, exit. */
public class ConversationTest extends AppTestBase {

    @Before
    public void forgetRecentSends() {
        AppHelper.getRecentSentMessages().clear(); // the flood check remembers sends across tests
    }

    /** The texts of each row the chat shows, oldest first. */
    private static List<String> rows(ListView list) {
        // Each row is rendered fresh with getView(i, null, list), so rows off screen are read too;
        // with no adapter yet the result is empty.
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            collect(adapter.getView(i, null, list), row);
            texts.add(row.toString());
        }
        return texts;
    }

    private static void collect(View view, StringBuilder out) {
        // Texts are appended in depth-first order, each followed by '|', so a sent row reads like
        // "Hello|Sent|"; the tests match a message with startsWith(text + "|") and a state with
        // contains("|Sent|").
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Activity> T start(ActivityController<T> controller) {
        return controller.setup().get();
    }

    /**
     * Fills the input field and clicks send, the same path a user's typing takes.
     */
    private static void send(ConversationActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageInputField)).setText(text);
        chat.findViewById(R.id.sendMessageButton).performClick();
    }

    /** The server's messages of a sender, oldest first (master REST). */
    private static String serverMessages(String senderId) throws Exception {
        // The where clause is URL-encoded JSON matching senderId, and order=createdAt returns the
        // oldest first, so position in the body reflects send order.
        return master("GET", "classes/Messages?order=createdAt&where="
                + java.net.URLEncoder.encode("{\"senderId\":\"" + senderId + "\"}", "UTF-8"), null);
    }

    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value; keys must be Strings, and an odd count throws on the
        // missing last value.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /** What the chat list or a profile hands the chat screen for a private chat of me with the friend. */
    private static Intent privateChat(String dialogueId, ParseUser me, String friendId, boolean secret) {
        // private 1 and public 0 mark a private chat; founderId is me and guestId the friend, and
        // secret picks the secret-chat mode.
        return new Intent().putExtra("dialogueId", dialogueId).putExtra("private", 1).putExtra("public", 0)
                .putExtra("founderId", me.getObjectId()).putExtra("guestId", friendId).putExtra("guestname", "Friend")
                .putExtra("secret", secret);
    }

    /** A message of the other side, saved on the server as its app would (master REST); the server publishes it. */
    private static void otherSideWrites(String dialogueId, String senderId, String receiverId, String text) throws Exception {
        master("POST", "classes/Messages", "{\"dialogue\":\"" + dialogueId + "\",\"senderId\":\"" + senderId
                + "\",\"receiver\":\"" + receiverId + "\",\"message\":\"" + text + "\",\"antiFlood\":true}");
    }

    @Test
    public void privateChatFromAProfileSendsTwoMessages() throws Exception {
        ParseUser bob = newUser("secret1");
        ParseUser alice = newUser("secret1");
        // Waits until the fetched config has a positive introMsg before the profile screen is
        // opened.
        waitFor(() -> ParseConfig.getCurrentConfig().getInt("introMsg") > 0);

        Intent profile = new Intent().putExtra("userId", bob.getObjectId());
        ProfileView view = start(ProfileView.class, profile);
        view.findViewById(R.id.profile_view_private_chat).performClick();
        Intent open = shadowOf(view).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), open.getComponent().getClassName());

        ConversationActivity chat = start(ConversationActivity.class, open);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        View sendButton = chat.findViewById(R.id.sendMessageButton);
        // The send button becomes enabled once the chat screen is ready to send.
        waitFor(sendButton::isEnabled);

        send(chat, "Hello Bob, how are you?");
        // The row shows as soon as it is sent; the wait below then needs the same single row to be
        // marked Sent once the server has accepted it.
        waitFor(() -> rows(list).size() == 1);
        assertTrue(rows(list).get(0).startsWith("Hello Bob, how are you?|"));
        waitFor(() -> rows(list).size() == 1 && rows(list).get(0).contains("|Sent|"));
        Thread.sleep(1000); // one typed send per second
        send(chat, "Are you there?");
        waitFor(() -> rows(list).size() == 2 && rows(list).get(1).contains("|Sent|"));
        assertTrue(rows(list).get(0).startsWith("Hello Bob, how are you?|"));
        // alice was made last, so she is the current user and the sender of both messages.
        String stored = serverMessages(alice.getObjectId());
        assertTrue(stored.indexOf("Hello Bob") < stored.indexOf("Are you there?"));
    }

    /** In a group chat with history, opened from the chat list, quick sends show once each; a like that arrives shows. */
    @Test
    public void groupChatShowsEachQuickSendOnceAndALikeThatArrives() throws Exception {
        ParseUser carol = newUser("secret1");
        String carolSession = carol.getSessionToken();
        ParseUser dave = newUser("secret1");
        // dave is current here, so the three history messages are his; the first call creates the
        // group chat and answers a message whose "dialogue" field is its id.
        String chat = ParseCloud.<ParseObject>callFunction("sendMessage", params("otherObject", "group", "otherName", "group",
                "message", "history 1")).getString("dialogue");
        ParseCloud.callFunction("sendMessage", params("dialogueId", chat, "message", "history 2"));
        ParseCloud.callFunction("sendMessage", params("dialogueId", chat, "message", "history 3"));
        // openFromTheList stores the chat in the local database first, as the chat list would, and
        // opens it through a tap.
        ConversationActivity view = openFromTheList(chat);
        ListView shown = (ListView) view.findViewById(android.R.id.list);
        waitFor(() -> rows(shown).size() == 3 && view.findViewById(R.id.sendMessageButton).isEnabled());

        List<String> sent = Arrays.asList("Dave reporting from the north tower", "Any news about the supply boat?", "Signing off for tonight");
        for (String text : sent) {
            send(view, text);
            // pause idles the main looper, unlike Thread.sleep, so callbacks of each send are
            // handled while the sends are a second apart.
            pause(1000);
        }
        waitFor(() -> rows(shown).size() == 6 && rows(shown).get(5).contains("|Sent|"));
        // Waiting three more seconds lets any late copy of a send arrive; the count must still be
        // six, one row per message.
        pause(3000);
        assertEquals(6, rows(shown).size());
        for (int i = 0; i < 3; i++) assertTrue(rows(shown).get(3 + i), rows(shown).get(3 + i).startsWith(sent.get(i) + "|"));

        // Results are oldest first, so index 3 is dave's first quick send after the three history
        // messages, shown as row 3.
        String liked = new org.json.JSONObject(serverMessages(dave.getObjectId())).getJSONArray("results").getJSONObject(3).getString("objectId");
        // carol likes the message through her own session token, acting as another client.
        callAs(carolSession, "likeMessage", "{\"messageId\":\"" + liked + "\"}");
        waitFor(() -> rows(shown).get(3).contains("|1|")); // the likes badge
    }

    @Test
    public void historyOfBothSidesShowsInOrderAndAgainWhenReopened() throws Exception {
        ParseUser bob = newUser("secret1");
        ParseUser alice = newUser("secret1");
        // createPrivateChat answers the dialogue object, whose objectId is the chat id.
        String dialogueId = ParseCloud.<ParseObject>callFunction("createPrivateChat", params("friendId", bob.getObjectId())).getObjectId();
        ParseCloud.callFunction("sendMessage", params("dialogueId", dialogueId, "message", "first from alice"));
        // bob's answer lies between alice's two messages on the server, so the screen must
        // interleave both sides in order.
        otherSideWrites(dialogueId, bob.getObjectId(), alice.getObjectId(), "answer from bob");
        ParseCloud.callFunction("sendMessage", params("dialogueId", dialogueId, "message", "second from alice"));

        ActivityController<ConversationActivity> first = Robolectric.buildActivity(ConversationActivity.class, privateChat(dialogueId, alice, bob.getObjectId(), false));
        ConversationActivity chat = start(first);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        waitFor(() -> rows(list).size() == 3);
        assertTrue(rows(list).toString(), rows(list).get(0).startsWith("first from alice|")
                && rows(list).get(1).startsWith("answer from bob|") && rows(list).get(2).startsWith("second from alice|"));
        // Destroying the first screen before the second opens makes the second show the history
        // again on its own.
        first.pause().stop().destroy();

        ConversationActivity again = start(Robolectric.buildActivity(ConversationActivity.class, privateChat(dialogueId, alice, bob.getObjectId(), false)));
        ListView shown = (ListView) again.findViewById(android.R.id.list);
        waitFor(() -> rows(shown).size() == 3);
        assertEquals(rows(list).subList(0, 2), rows(shown).subList(0, 2));
    }

    @Test
    public void emptyMessageIsNotSent() throws Exception {
        ParseUser bob = newUser("secret1");
        ParseUser alice = newUser("secret1");
        String dialogueId = ParseCloud.<ParseObject>callFunction("createPrivateChat", params("friendId", bob.getObjectId())).getObjectId();
        ConversationActivity chat = start(Robolectric.buildActivity(ConversationActivity.class, privateChat(dialogueId, alice, bob.getObjectId(), false)));
        View sendButton = chat.findViewById(R.id.sendMessageButton);
        waitFor(sendButton::isEnabled);
        // Only spaces are typed, which must not produce a message.
        send(chat, "    ");
        Thread.sleep(1500);
        waitFor(() -> true);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        assertEquals(0, rows(list).size());
        // The input field ends up empty even though nothing was sent.
        assertEquals("", ((EditText) chat.findViewById(R.id.messageInputField)).getText().toString());
        // The exact empty results body shows the server stored no message from alice at all.
        assertEquals("{\"results\":[]}", serverMessages(alice.getObjectId()));
    }

    @Test
    public void secretMessageReachesTheOtherSideReadableAndIsStoredEncrypted() throws Exception {
        ParseUser bob = newUser("secret1");
        ParseUser alice = newUser("secret1");
        String dialogueId = ParseCloud.<ParseObject>callFunction("createPrivateChat", params("friendId", bob.getObjectId())).getObjectId();
        // The dialogue is marked secret on the server as well as in the intent below.
        master("PUT", "classes/Dialogues/" + dialogueId, "{\"secret\":true}");
        ConversationActivity chat = start(Robolectric.buildActivity(ConversationActivity.class, privateChat(dialogueId, alice, bob.getObjectId(), true)));
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        waitFor(chat.findViewById(R.id.sendMessageButton)::isEnabled);
        send(chat, "meet me at noon");
        waitFor(() -> rows(list).size() == 1 && rows(list).get(0).contains("|Sent|"));
        assertTrue(rows(list).get(0).startsWith("meet me at noon|"));
        String stored = serverMessages(alice.getObjectId());
        // The server copy carries the "[sEcr3T]" marker and does not contain the plain word, while
        // the sender's own row shows the text.
        assertTrue(stored, stored.contains("[sEcr3T]") && !stored.contains("noon"));

        // Logging bob in makes him the current user, so the second screen opens the same chat from
        // the receiving side.
        ParseUser.logIn(bob.getUsername(), "secret1");
        ConversationActivity other = start(Robolectric.buildActivity(ConversationActivity.class, privateChat(dialogueId, bob, alice.getObjectId(), true)));
        ListView shown = (ListView) other.findViewById(android.R.id.list);
        waitFor(() -> rows(shown).size() == 1);
        assertTrue(rows(shown).toString(), rows(shown).get(0).startsWith("meet me at noon|"));
    }

    @Test
    public void messagePublishedByTheOtherSideShowsInTheOpenChat() throws Exception {
        ParseUser bob = newUser("secret1");
        ParseUser alice = newUser("secret1");
        String dialogueId = ParseCloud.<ParseObject>callFunction("createPrivateChat", params("friendId", bob.getObjectId())).getObjectId();
        ConversationActivity chat = start(Robolectric.buildActivity(ConversationActivity.class, privateChat(dialogueId, alice, bob.getObjectId(), false)));
        AppHelper.subscribeToChannels(Arrays.asList(alice.getObjectId()), chat); // as the main screen does for its user
        waitFor(chat.findViewById(R.id.sendMessageButton)::isEnabled);
        Thread.sleep(1000);
        otherSideWrites(dialogueId, bob.getObjectId(), alice.getObjectId(), "live from bob");
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        waitFor(() -> rows(list).size() == 1);
        assertTrue(rows(list).get(0).startsWith("live from bob|"));
    }

    @Test
    public void copyPutsTheMessageTextOnTheClipboard() throws Exception {
        ParseUser bob = newUser("secret1");
        ParseUser alice = newUser("secret1");
        String dialogueId = ParseCloud.<ParseObject>callFunction("createPrivateChat", params("friendId", bob.getObjectId())).getObjectId();
        otherSideWrites(dialogueId, bob.getObjectId(), alice.getObjectId(), "copy me please");
        ConversationActivity chat = start(Robolectric.buildActivity(ConversationActivity.class, privateChat(dialogueId, alice, bob.getObjectId(), false)));
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        waitFor(() -> rows(list).size() == 1);
        // A menu item with id 0 whose menu info points at list position 0, the only row; the
        // clipboard assertion expects this item to copy that row's text.
        chat.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me please", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void leavingAPrivateChatClosesItOnTheServerAndHere() throws Exception {
        ParseUser bob = newUser("secret1");
        ParseUser alice = newUser("secret1");
        String dialogueId = ParseCloud.<ParseObject>callFunction("createPrivateChat", params("friendId", bob.getObjectId())).getObjectId();
        ConversationActivity chat = start(Robolectric.buildActivity(ConversationActivity.class, privateChat(dialogueId, alice, bob.getObjectId(), false)));
        waitFor(chat.findViewById(R.id.sendMessageButton)::isEnabled);
        AntiChatDatabase db = AntiChatDatabase.getInstance(chat);
        // Opening the chat has stored its dialogue locally for alice.
        assertEquals(1, db.loadDialogue(dialogueId, alice.getObjectId()).size());
        chat.findViewById(R.id.delete_chat_button).performClick();
        waitFor(() -> latestAlert() != null);
        AlertDialog dialog = latestAlert();
        // The first option of the leave dialog is chosen, then the positive button confirms it.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Leaving must remove the dialogue from the local database and set closed to true on the
        // server's Dialogues row.
        waitFor(() -> db.loadDialogue(dialogueId, alice.getObjectId()).isEmpty());
        assertTrue(master("GET", "classes/Dialogues/" + dialogueId, null).contains("\"closed\":true"));
    }
}
