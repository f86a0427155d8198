/*
 * Tests what the app does with live events and with its background services and receivers, against
 * the same test server and the app's own PubNub client. Before each test, AppHelper is cleaned up
 * and its SDKs are set up again. A listener added through the private static pubnub field then
 * sets connected once the client reports a connection. startMain waits for that connection, so
 * events published afterwards are heard. Events come from cloud calls made as the friend with
 * friendToken, and their effects are read from the shadow notification manager, the local
 * AntiChatDatabase and shared preferences. After each test cleanUp stops the live client.
 */
package chat.anti.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import chat.anti.AppTestBase;
import chat.anti.activities.ConversationActivity;
import chat.anti.activities.MainSliderActivity;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.MyInstanceIDListener;
import chat.anti.lite.R;
import chat.anti.model.Broadcast;
import chat.anti.model.Conversation;
import chat.anti.receivers.OnUpgradeReceiver;
import chat.anti.services.AppRunCheckService;

/** What arrives live (messages, likes, blocks, deleted chats), the reminder, and the upgrade and token receivers. */
public class NotificationsTest extends AppTestBase {

    /**
     * Written on PubNub's callback thread and read by the test's waits, so it is atomic. JUnit
     * makes a new instance for each test method, so it starts false in every test.
     */
    private final AtomicBoolean connected = new AtomicBoolean();
    private ParseUser friend;
    private String friendToken;
    private ParseUser me;

    /** A fresh PubNub client whose first connection the test can wait for (live events published before it are missed). */
    @Before
    public void listenForTheConnection() throws Exception {
        // Cleaning up first means the listener below is added to a client created for this test
        // alone.
        AppHelper.cleanUp();
        AppHelper.initSdks(RuntimeEnvironment.getApplication());
        // The field is static, so get(null) reads it without an instance.
        Field field = AppHelper.class.getDeclaredField("pubnub");
        field.setAccessible(true);
        ((PubNub) field.get(null)).addListener(new SubscribeCallback() {
            @Override
            public void status(PubNub p, PNStatus status) {
                // Only the connected status sets the flag; every other status is ignored.
                if (status.getCategory() == PNStatusCategory.PNConnectedCategory) connected.set(true);
            }

            // This and the following callbacks are empty; the listener has to provide them, but
            // the tests need only the status.
            @Override
            public void message(PubNub p, PNMessageResult message) {
            }

            @Override
            public void presence(PubNub p, PNPresenceEventResult presence) {
            }

            @Override
            public void signal(PubNub p, PNSignalResult signal) {
            }

            @Override
            public void user(PubNub p, PNUserResult user) {
            }

            @Override
            public void space(PubNub p, PNSpaceResult space) {
            }

            @Override
            public void membership(PubNub p, PNMembershipResult membership) {
            }

            @Override
            public void messageAction(PubNub p, PNMessageActionResult action) {
            }
        });
    }

    @After
    public void stopLiveUpdates() {
        AppHelper.cleanUp();
    }

    /** A friend, then the logged-in user with a private chat with the friend; answers the chat id. */
    private String seedPrivateChat() throws Exception {
        friend = newUser("secret12");
        // Kept so that calls made later with callAs act as the friend, while me is the user the
        // app runs as.
        friendToken = friend.getSessionToken();
        me = newUser("secret12");
        prefs().edit().putBoolean("logged_in", true).commit();
        return ParseCloud.<ParseObject>callFunction("createPrivateChat", params("friendId", friend.getObjectId())).getObjectId();
    }

    /** The main screen, once it listens live. */
    private MainSliderActivity startMain() throws Exception {
        MainSliderActivity main = Robolectric.buildActivity(MainSliderActivity.class).setup().get();
        // Events published before the first connection would be missed, so this returns only after
        // it.
        waitFor(connected::get);
        return main;
    }

    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Reads at most 100 stored messages of that dialogue.
     */
    private static List<Broadcast> stored(String dialogueId) {
        return AntiChatDatabase.getInstance(RuntimeEnvironment.getApplication()).loadMessages(dialogueId, 100);
    }

    @Test
    public void aMessageForAChatThatIsNotOpenGivesANotification() throws Exception {
        String chat = seedPrivateChat();
        startMain();
        // The main screen is in the foreground here, and the friend's message still raises a
        // notification titled with the friend's name.
        callAs(friendToken, "sendMessage", "{\"dialogueId\":\"" + chat + "\",\"message\":\"Are you there?\"}");
        waitFor(() -> notifications().size() == 1);
        Notification shown = notifications().getAllNotifications().get(0);
        assertEquals(friend.getUsername(), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Are you there?", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** Vibration off, a muted chat, private chats off: as the notification settings store them. */
    @Test
    public void notificationsFollowTheNotificationSettings() throws Exception {
        String chat = seedPrivateChat();
        startMain();
        AppHelper.mainActive = false; // the app in the background: notifications alert
        AppHelper.screenVisible = false;
        AppHelper.conversationVisible = false;
        prefs().edit().putBoolean("notif_vibrate", false).commit();
        callAs(friendToken, "sendMessage", "{\"dialogueId\":\"" + chat + "\",\"message\":\"No buzz\"}");
        waitFor(() -> notifications().size() == 1);
        // defaults is a bit mask: sound must be set and vibrate clear once notif_vibrate is false.
        int defaults = notifications().getAllNotifications().get(0).defaults;
        assertTrue((defaults & Notification.DEFAULT_SOUND) != 0 && (defaults & Notification.DEFAULT_VIBRATE) == 0);

        HashMap<String, Object> muted = new HashMap<>();
        // The muted list is stored under the key ignored_pushes, holding this chat's id.
        muted.put("ignored_pushes", Collections.singletonList(chat));
        AppHelper.saveMap(RuntimeEnvironment.getApplication(), "ignored_pushes", muted);
        assertNoNotificationFor(chat, "Muted yet?");
        // The mute is lifted again, so the last check isolates the notif_private setting.
        AppHelper.saveMap(RuntimeEnvironment.getApplication(), "ignored_pushes", new HashMap<>());
        prefs().edit().putBoolean("notif_private", false).commit();
        assertNoNotificationFor(chat, "Private ones off?");
    }

    /** The message arrives (it is stored) and no notification comes. */
    private void assertNoNotificationFor(String chat, String text) throws Exception {
        ((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        callAs(friendToken, "sendMessage", "{\"dialogueId\":\"" + chat + "\",\"message\":\"" + text + "\"}");
        // The stored message proves the event arrived; the extra 500 ms gives a late notification
        // time to appear before the count is checked.
        waitFor(() -> stored(chat).stream().anyMatch(m -> text.equals(m.getTextOrEmpty())));
        pause(500);
        assertEquals(0, notifications().size());
    }

    @Test
    public void aLikeIsCountedOnTheLikedMessage() throws Exception {
        String chat = seedPrivateChat();
        startMain();
        ParseObject sent = ParseCloud.callFunction("sendMessage", params("dialogueId", chat, "message", "Like this"));
        waitFor(() -> stored(chat).size() == 1); // my own message comes back live and is stored
        assertEquals(0, stored(chat).get(0).getLikeCount());

        // The friend's like raises the like count of the stored message from 0 to 1.
        callAs(friendToken, "likeMessage", "{\"messageId\":\"" + sent.getObjectId() + "\"}");
        waitFor(() -> stored(chat).get(0).getLikeCount() == 1); // the likes badge MessageAdapter draws
    }

    @Test
    public void aBlockHidesTheBlockersMessages() throws Exception {
        String chat = seedPrivateChat();
        startMain();
        callAs(friendToken, "sendMessage", "{\"dialogueId\":\"" + chat + "\",\"message\":\"Rude words\"}");
        waitFor(() -> stored(chat).size() == 1);
        assertEquals("Rude words", stored(chat).get(0).getTextOrEmpty());

        callAs(friendToken, "BlockPrivate", "{\"blockedId\":\"" + me.getObjectId() + "\"}");
        // After the block, the stored text of the blocker's message is replaced by "*****".
        waitFor(() -> stored(chat).get(0).getTextOrEmpty().equals("*****"));
    }

    @Test
    public void aChatThePartnerDeletedIsRemovedAndItsScreenCloses() throws Exception {
        String chat = seedPrivateChat();
        me.setEmail(me.getUsername() + "@example.com"); // else the main screen hands over to RegFive
        me.save();
        MainSliderActivity main = startMain();
        AntiChatDatabase store = AntiChatDatabase.getInstance(main);
        // Waits until the private chat has been synced into the local store, so openChat gets a
        // Conversation.
        waitFor(() -> !store.loadDialogue(chat, me.getObjectId()).isEmpty());
        AppHelper.openChat(store.loadDialogue(chat, me.getObjectId()).get(0), main);
        // The conversation is built from the intent the main screen queued, so the test holds the
        // same screen the app opened.
        ConversationActivity open = Robolectric.buildActivity(ConversationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // Once the friend exits, the local dialogue is removed and the open conversation finishes,
        // while the main screen stays.
        callAs(friendToken, "exitPrivateChat", "{\"chat\":\"" + chat + "\"}");
        waitFor(() -> store.loadDialogue(chat, me.getObjectId()).isEmpty() && open.isFinishing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void theReminderShowsAfterADayAwayAndNotBefore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm check = alarms.peekNextScheduledAlarm(); // scheduled when the app started
        assertEquals(AlarmManager.INTERVAL_DAY, check.getIntervalMs());
        // The alarm's pending intent targets AppRunCheckService.
        Intent run = shadowOf(check.operation).getSavedIntent();
        assertEquals(AppRunCheckService.class.getName(), run.getComponent().getClassName());

        long now = System.currentTimeMillis();
        // 20 hours away gives no notification, 2 days away gives one, so the cut-off lies between
        // these two.
        prefs().edit().putLong("last_run", now - 20 * 3600000L).commit();
        Robolectric.buildService(AppRunCheckService.class, run).create().startCommand(0, 1);
        assertEquals(0, notifications().size());

        prefs().edit().putLong("last_run", now - 2 * AlarmManager.INTERVAL_DAY).commit();
        // A distinct start id, as for a second start of the same service.
        Robolectric.buildService(AppRunCheckService.class, run).create().startCommand(0, 2);
        assertEquals(1, notifications().size());
        assertEquals(app.getString(R.string.NOTIFICATION_REMINDER),
                notifications().getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    /** The receiver ends the process after its reset: here a security manager refuses that exit (the receiver catches it). */
    @Test
    public void anUpgradeResetsTheLaunchPrefsAndClosesTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each value differs from what the reset writes, so the checks below see it change: rated
        // and hideRef from true to false, forceAutoLogin from false to true, launch from 7 to 0.
        prefs().edit().putBoolean("rated", true).putBoolean("hideRef", true).putBoolean("forceAutoLogin", false)
                .putInt("launch", 7).commit();
        AtomicBoolean exitAsked = new AtomicBoolean();
        // The previous manager is restored in finally, so the exit refusal lasts only for this
        // call.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check is let through, so only the exit is refused.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exitAsked.set(true);
                throw new SecurityException("no exit in tests");
            }
        });
        try {
            // as Android delivers the broadcast to the manifest's receiver (Robolectric delivers it to none)
            new OnUpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(exitAsked.get());
        assertFalse(prefs().getBoolean("rated", true));
        assertFalse(prefs().getBoolean("hideRef", true));
        assertTrue(prefs().getBoolean("forceAutoLogin", false));
        assertEquals(0, prefs().getInt("launch", -1));
        boolean finishSent = false;
        // Scans every broadcast sent; |= keeps the result true once the finish action is found.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) finishSent |= "chat.anti.FINISH_MSACTIVITY".equals(sent.getAction());
        assertTrue(finishSent);
    }

    @Test
    public void aRefreshedTokenIsStored() throws Exception {
        waitFor(() -> prefs().getString("gcm_token", null) != null); // the token of the app's start
        // The start-up token is removed, so the wait below can only end on the token the refresh
        // writes.
        prefs().edit().remove("gcm_token").commit();
        Robolectric.buildService(MyInstanceIDListener.class).create().get().onTokenRefresh();
        waitFor(() -> prefs().getString("gcm_token", null) != null);
        assertNotNull(prefs().getString("instance_id_token", null));
        // The refresh stores the same token under both keys.
        assertEquals(prefs().getString("instance_id_token", null), prefs().getString("gcm_token", null));
    }

    @Test
    public void theCleanupKeepsTheMessagesOfThe25NewestChatsOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AntiChatDatabase store = AntiChatDatabase.getInstance(app);
        // nanoTime makes the user id unique, so dialogues from other tests do not mix into the
        // count.
        String user = "cleanup" + System.nanoTime();
        long now = System.currentTimeMillis();
        for (int i = 0; i < 26; i++) { // chat 25 is the least recently active
            // Chat i was last active i minutes ago, so chat 0 is the newest and chat 25 the oldest
            // of the 26.
            Date active = new Date(now - i * 60000L);
            store.saveDialogue(new Conversation(user + i, user, "partner", "hi", "Chat " + i, false, true, active, "me", active, 1L), true, user);
            // One message per chat, with a distinct message id built from the user and the index.
            store.saveMessages(Collections.singletonList(new Broadcast("partner", "x", "hi", user + i, active, null, user + "m" + i)), true);
        }
        // A file in the cache directory, to show that the cleanup also empties the cache.
        File cached = new File(app.getCacheDir(), "photo.tmp");
        assertTrue(cached.createNewFile());
        store.startCleanupTask(user);
        // Chat 25, the 26th newest, loses its message, while chat 24, still among the 25 newest,
        // keeps its one.
        waitFor(() -> stored(user + 25).isEmpty());
        assertEquals(1, stored(user + 24).size());
        assertFalse(cached.exists());
    }
}
