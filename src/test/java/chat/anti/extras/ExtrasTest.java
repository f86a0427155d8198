/*
 * Robolectric tests that drive the chat's conversation screen, media pickers, long-press menu,
 * group info and member list, using real users and chats made on a Parse server through cloud
 * functions. Each test creates users, builds a group or private chat, and posts messages with
 * sendMessage as whichever user is logged in. It switches between users with onOtherPhone, which
 * wipes the local AntiChatDatabase before logging in. The app's asynchronous work is awaited with
 * waitFor polling rather than fixed ordering. Results are checked both on the screen (list rows,
 * dialogs, toasts, images) and on the server, through raw REST queries built with master and enc.
 */
package chat.anti.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import chat.anti.AppTestBase;
import chat.anti.activities.ConversationActivity;
import chat.anti.activities.GroupInfoActivity;
import chat.anti.activities.GroupInfoFragment;
import chat.anti.activities.MediaView;
import chat.anti.activities.UsersActivity;
import chat.anti.activities.VideoRecorderActivity;
import chat.anti.adapters.MessageAdapter;
import chat.anti.adapters.UserProfileAdapter;
import chat.anti.model.Person;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;
import chat.anti.model.Broadcast;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Conversation extras as two new users try them: photos, videos, deletes, translations, reports, bans,
 * group info and members.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExtrasTest extends AppTestBase {

    /**
     * Sends a picture through the whole attachment path as one user, then checks that both the
     * receiver and the sender can open it in MediaView at the expected size and colour.
     */
    @Test
    public void photoSentByOneShowsForTheOtherAndOpensInMediaView() throws Exception {
        ParseUser b = newUser("pw");
        ParseUser a = newUser("pw");
        String chat = newGroup("hello group");
        final ConversationActivity sender = open(chat);

        // camera button -> attachment dialog -> gallery -> a picked image -> cropper -> preview -> OK
        sender.findViewById(R.id.cameraButton).performClick();
        // The attachment dialog is the latest alert; tapping its gallery entry starts the pick
        // intent captured on the next line.
        latestAlert().findViewById(R.id.gallery).performClick();
        Intent pick = shadowOf(sender).getNextStartedActivity();
        // Answers the pick with the file Uri of the red 300x200 PNG written by picture(), as a
        // gallery app would.
        shadowOf(sender).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture()));
        final Intent[] crop = new Intent[1];
        // The cropper is started only after the app handles the pick result, so the test polls for
        // it; the one-element array lets the lambda store the intent it finds.
        waitFor(() -> (crop[0] = shadowOf(sender).getNextStartedActivity()) != null);
        // Runs the real CropImageActivity on that intent and hands its result code and intent back
        // to the conversation as the crop result.
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop[0]).setup().get();
        shadowOf(sender).receiveResult(crop[0], shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        waitFor(() -> latestAlert() != null && latestAlert().isShowing());
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Polls the server's Messages class for a "[photo]" entry in this dialogue until its JSON
        // names a photo.jpeg file, meaning the upload finished.
        waitFor(() -> master("GET", "classes/Messages?where=" + enc("{\"dialogue\":\"" + chat + "\",\"message\":\"[photo]\"}"), null).contains("photo.jpeg"));

        // the other user opens the chat: the photo shows, and a tap opens it in MediaView
        onOtherPhone(b);
        final ConversationActivity receiver = open(chat);
        final ListView list = (ListView) receiver.findViewById(android.R.id.list);
        // The row must exist and its bound view must already show a bitmap before it is tapped;
        // shownPhoto returns null until then.
        waitFor(() -> photoRow(list) >= 0 && shownPhoto(list, photoRow(list)) != null);
        int row = photoRow(list);
        // A null view is enough here; only the position selects the message.
        list.performItemClick(null, row, 0);
        Intent media = shadowOf(receiver).getNextStartedActivity();
        assertEquals(MediaView.class.getName(), media.getComponent().getClassName());
        assertShowsThePicture(start(MediaView.class, media));

        // the sender opens it too
        final ListView sent = (ListView) sender.findViewById(android.R.id.list);
        // The sender's list refreshes on its own, so the photo row may only appear after a wait.
        waitFor(() -> photoRow(sent) >= 0);
        sent.performItemClick(null, photoRow(sent), 0);
        assertShowsThePicture(start(MediaView.class, shadowOf(sender).getNextStartedActivity()));
    }

    /** MediaView shows the picked picture itself (made square by the chat): its size and its red. */
    private static void assertShowsThePicture(MediaView view) throws Exception {
        // Waits for the image view's drawable, then checks its width and the colour of its centre
        // pixel.
        ImageView image = (ImageView) view.findViewById(R.id.media_image);
        waitFor(() -> image.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The source PNG is 300 wide and 200 high; 300 is the side length expected once the chat
        // has made it square.
        assertEquals(300, shown.getWidth());
        int centre = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The checks allow some tolerance because the picture comes back as a JPEG, so pure red
        // (255, 0, 0) may shift slightly; the hex value of the pixel becomes the failure message.
        assertTrue(Integer.toHexString(centre), Color.red(centre) > 200 && Color.green(centre) < 60 && Color.blue(centre) < 60);
    }

    /**
     * Long-pressing a message and picking menu item 1 must add a translation to the same row: the
     * original text, a line with a dash, then a line starting with "[".
     */
    @Test
    public void translationShowsUnderTheMessage() throws Exception {
        newUser("pw");
        ConversationActivity chat = open(newGroup("good morning"));
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        waitFor(() -> row(list, "good morning") >= 0);
        longPress(chat, row(list, "good morning"), 1);
        waitFor(() -> row(list, "good morning\n-\n[") >= 0);
    }

    /**
     * Another user reports the message as spam; the row must then show "*****", and the server
     * must hold a Reports entry for that message id with reason spam and the reporter's id.
     */
    @Test
    public void reportReachesTheServerAndMasksTheMessage() throws Exception {
        ParseUser b = newUser("pw");
        newUser("pw");
        String chat = newGroup("buy cheap stuff");
        onOtherPhone(b);
        ConversationActivity view = open(chat);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        waitFor(() -> row(list, "buy cheap") >= 0);
        // The id is read before reporting, because afterwards the row's text no longer starts with
        // "buy cheap".
        String messageId = ((Broadcast) list.getAdapter().getItem(row(list, "buy cheap"))).getMessageId();
        longPress(view, row(list, "buy cheap"), 2);
        // Item 2 of the report dialog is the spam reason.
        shadowOf(latestAlert()).clickOnItem(2); // spam
        waitFor(() -> row(list, "*****") >= 0);
        String reports = master("GET", "classes/Reports?where=" + enc("{\"messageId\":\"" + messageId + "\"}"), null);
        assertTrue(reports, reports.contains("\"reason\":\"spam\"") && reports.contains(b.getObjectId()));
    }

    /**
     * An admin bans the writer of a message; the ban is stored with reason offense against the
     * writer, a toast appears, and the chat's messages are gone from the server.
     */
    @Test
    public void adminBanReachesTheServerAndTellsTheBan() throws Exception {
        ParseUser admin = newUser("pw");
        // Marks the first user as admin directly on the server before anyone logs in as that user.
        master("PUT", "users/" + admin.getObjectId(), "{\"isAdmin\":true}");
        ParseUser a = newUser("pw");
        String chat = newGroup("you are all stupid");
        onOtherPhone(admin);
        ConversationActivity view = open(chat);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        waitFor(() -> row(list, "you are all") >= 0);
        longPress(view, row(list, "you are all"), 3);
        // Item 1 of the ban dialog is the offense reason; the toast is the only sign on screen
        // that the ban went through.
        shadowOf(latestAlert()).clickOnItem(1); // offense
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String bans = master("GET", "classes/Bans?where=" + enc("{\"blockedId\":\"" + a.getObjectId() + "\"}"), null);
        assertTrue(bans, bans.contains("\"reason\":\"offense\""));
        // An empty JSON array in the reply means no message of this dialogue is left on the
        // server.
        assertTrue(master("GET", "classes/Messages?where=" + enc("{\"dialogue\":\"" + chat + "\"}"), null).contains("[]"));
    }

    /**
     * A message deleted by its sender must vanish from the partner's chat too, even when the
     * partner's local store still holds a copy.
     */
    @Test
    public void deletedMessageDisappearsOnBothSides() throws Exception {
        ParseUser b = newUser("pw");
        ParseUser a = newUser("pw");
        String chat = privateChat(b);
        say(a, chat, "oops, wrong chat");
        say(b, chat, "no problem");

        // the partner's phone has the message
        onOtherPhone(b);
        ConversationActivity partner = open(chat);
        final ListView partnerList = (ListView) partner.findViewById(android.R.id.list);
        waitFor(() -> row(partnerList, "oops") >= 0);
        final java.util.List<Broadcast> partnerPhone = new java.util.ArrayList<>();
        // Keeps the partner's own Broadcast for that message, so it can be written back into the
        // partner's store after the deletion.
        partnerPhone.add((Broadcast) partnerList.getAdapter().getItem(row(partnerList, "oops")));

        // the sender deletes it
        onOtherPhone(a);
        ConversationActivity sender = open(chat);
        final ListView list = (ListView) sender.findViewById(android.R.id.list);
        waitFor(() -> row(list, "oops") >= 0);
        // Menu item 4 is delete; its confirmation dialog is then accepted.
        longPress(sender, row(list, "oops"), 4);
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> row(list, "oops") < 0);

        // back on the partner's phone (its store still holds the message), the chat drops it
        onOtherPhone(b);
        // onOtherPhone cleared the store, so the stale copy is saved back; opening the chat must
        // then drop it using the server's state, while the later message stays.
        AntiChatDatabase.getInstance(RuntimeEnvironment.getApplication()).saveMessages(partnerPhone, false);
        ConversationActivity again = open(chat);
        final ListView againList = (ListView) again.findViewById(android.R.id.list);
        waitFor(() -> row(againList, "oops") < 0 && row(againList, "no problem") >= 0);
    }

    /**
     * Records a video with the back camera and checks that it is posted to the server like a
     * photo, as a "[video]" message with a video.mp4 file.
     */
    @Test
    public void recordedVideoIsSentLikeAPhoto() throws Exception {
        ParseUser b = newUser("pw");
        ParseUser a = newUser("pw");
        String chat = privateChat(b);
        say(a, chat, "hi");
        say(b, chat, "hello");
        say(a, chat, "video?");
        say(b, chat, "sure");
        onOtherPhone(a);
        // Registers one back-facing camera with id 0 for the recorder to open, and grants the
        // camera, storage and audio permissions that recording uses.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        final ConversationActivity sender = open(chat);
        final ListView list = (ListView) sender.findViewById(android.R.id.list);
        waitFor(() -> row(list, "sure") >= 0); // both have written twice: media unlocked

        // camera button -> attachment dialog -> video (-> permission answer) -> back camera
        sender.findViewById(R.id.cameraButton).performClick();
        latestAlert().findViewById(R.id.video).performClick();
        // If the app still asked for a permission, its handler is called directly with request
        // code 46 and empty arrays so that the flow continues to the camera choice.
        if (shadowOf(sender).getLastRequestedPermission() != null) {
            sender.onRequestPermissionsResult(46, new String[0], new int[0]);
        }
        // The second dialog picks the back camera, which starts VideoRecorderActivity.
        latestAlert().findViewById(R.id.back).performClick();
        Intent record = shadowOf(sender).getNextStartedActivity();
        assertEquals(VideoRecorderActivity.class.getName(), record.getComponent().getClassName());

        // record and stop; the camera's file stands in as a few bytes at the returned path
        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class, record).setup().get();
        // The first click starts recording and the second stops it, after which the activity has
        // its result set.
        recorder.findViewById(R.id.button).performClick();
        recorder.findViewById(R.id.button).performClick();
        Intent result = shadowOf(recorder).getResultIntent();
        // Writes 2048 zero bytes at the path the recorder returned, creating its folder first, so
        // that the upload has a file to read.
        File video = new File(result.getStringExtra("path"));
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[2048]);
        }
        shadowOf(sender).receiveResult(record, shadowOf(recorder).getResultCode(), result);
        waitFor(() -> latestAlert() != null && latestAlert().isShowing());
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> master("GET", "classes/Messages?where=" + enc("{\"dialogue\":\"" + chat + "\",\"message\":\"[video]\"}"), null).contains("video.mp4"));
    }

    /**
     * Opens group info from the conversation menu and the member list from there, checking the
     * group code title, the single member listed and that the member shows no mod label.
     */
    @Test
    public void groupInfoAndMemberListOpenWithTheChatsData() throws Exception {
        ParseUser b = newUser("pw");
        ParseUser a = newUser("pw");
        String chat = newGroup("welcome");
        // The second user joins the group by logging in and writing to it with only a dialogueId.
        ParseUser.logIn(b.getUsername(), "pw");
        Map<String, Object> params = new HashMap<>();
        params.put("dialogueId", chat);
        params.put("message", "thanks");
        ParseCloud.callFunction("sendMessage", params);
        onOtherPhone(a);
        ConversationActivity view = open(chat);

        shadowOf(view).clickMenuItem(R.id.info);
        Intent info = shadowOf(view).getNextStartedActivity();
        assertEquals(chat, info.getStringExtra("dialogueId"));
        GroupInfoActivity group = start(GroupInfoActivity.class, info);
        GroupInfoFragment fragment = (GroupInfoFragment) group.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The code title is "Go gr" followed by the first five characters of the chat id; for an
        // id beginning "AbCdEfG" it reads "Go grAbCdE".
        assertEquals("Go gr" + chat.substring(0, 5), fragment.findPreference("group_code").getTitle().toString());
        // Simulates a tap on the members entry, which must start UsersActivity.
        fragment.onPreferenceTreeClick(fragment.findPreference("group_users"));
        Intent members = shadowOf(group).getNextStartedActivity();
        assertEquals(UsersActivity.class.getName(), members.getComponent().getClassName());
        UsersActivity users = start(UsersActivity.class, members);
        final ListView list = (ListView) users.findViewById(R.id.list);
        // The adapter is set once members load; exactly one person, the second user, is listed.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals(b.getObjectId(), ((Person) list.getAdapter().getItem(0)).getUserId());
        // b is no group admin (only the founder is): no mod label
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.modstatus).getVisibility());
    }

    /**
     * Binds one member last seen an hour ago (3,600,000 ms before now) and expects the online
     * marker in its row to be visible.
     */
    @Test
    public void aMemberSeenInTheLastHoursShowsTheYellowDot() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Person member = new Person();
        member.setName("recent");
        member.setLastOnline(new java.util.Date(System.currentTimeMillis() - 3600000L));
        ListView list = new ListView(host);
        View row = new UserProfileAdapter(host, java.util.Collections.singletonList(member)).getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.online).getVisibility());
    }

    /**
     * A photo message bound before its image is in the local store must show the image once the
     * store has it and the row is bound again.
     */
    @Test
    public void aPhotoStoredAfterItsFirstBindShowsOnTheNextBind() throws Exception {
        ParseUser b = newUser("pw");
        newUser("pw");
        String chat = newGroup("a photo follows");
        ConversationActivity view = open(chat);
        // The message carries a media URL but no image bytes yet, so the first bind finds nothing
        // to show.
        Broadcast photo = new Broadcast(null, null, "[photo]", chat, new java.util.Date(), null, "photo-later");
        photo.setSenderId(b.getObjectId());
        photo.setPhotoUrl("http://127.0.0.1:1337/parse/files/photo.jpeg"); // a media URL: the photo is expected
        ListView list = new ListView(view);
        final MessageAdapter adapter = new MessageAdapter(view, java.util.Collections.singletonList(photo), view, false, null);
        adapter.getView(0, null, list); // not stored yet
        // Gives any load started by the first bind time to finish before the image is stored.
        pause(1000);

        // Same "photo-later" id as the bound message, now with the red PNG bytes where the first
        // one had null.
        Broadcast stored = new Broadcast(null, null, "[photo]", chat, new java.util.Date(), png(), "photo-later");
        AntiChatDatabase.getInstance(RuntimeEnvironment.getApplication()).saveMessages(java.util.Collections.singletonList(stored), false);
        waitFor(() -> shownPhoto(adapter.getView(0, null, list)) != null);
    }

    /** Without a cached user the member list signs in with the stored login, then lists each member once. */
    @Test
    public void memberListAfterSigningInAgainShowsEachMemberOnce() throws Exception {
        ParseUser b = newUser("pw");
        ParseUser a = newUser("pw");
        String chat = newGroup("welcome");
        say(b, chat, "thanks");
        // With no user logged in, UsersActivity has to sign in again from the stored login before
        // it can list members.
        ParseUser.logOut();
        // the stored login, where AppHelper reads it (the context it keeps is the first test's in this JVM)
        Field appContext = AppHelper.class.getDeclaredField("appContext");
        appContext.setAccessible(true);
        ((Context) appContext.get(null)).getSharedPreferences("prefs", 0).edit()
                .putString("username", a.getUsername()).putString("password", "pw").commit();

        UsersActivity users = start(UsersActivity.class, new Intent().putExtra("dialogueId", chat));
        final ListView list = (ListView) users.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null);
        // Waits past the first load so that any second listing after the new sign-in would already
        // have added duplicate rows before the count is checked.
        pause(1500);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(b.getObjectId(), ((Person) list.getAdapter().getItem(0)).getUserId());
    }

    // ---- helpers ----

    /** A new group chat with a first message from the current user, through the app's cloud call. */
    private static String newGroup(String firstMessage) throws Exception {
        // The message is sent as the currently logged-in user, who becomes the group's founder;
        // the chat id is read from the dialogue field of the returned message.
        Map<String, Object> params = new HashMap<>();
        params.put("otherObject", "group");
        params.put("otherName", "group");
        params.put("otherProfileName", "Extras group");
        params.put("message", firstMessage);
        ParseObject message = ParseCloud.callFunction("sendMessage", params);
        return message.getString("dialogue");
    }

    /** A private chat of the current user with the given one. */
    private static String privateChat(ParseUser friend) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("friendId", friend.getObjectId());
        // The returned object's own id is the chat id.
        return ((ParseObject) ParseCloud.callFunction("createPrivateChat", params)).getObjectId();
    }

    /** The user writes a message into the chat. */
    private static void say(ParseUser user, String chat, String text) throws Exception {
        // Logs in each time, so after the call the current user is the one who spoke; all users
        // here use the password "pw".
        ParseUser.logIn(user.getUsername(), "pw");
        Map<String, Object> params = new HashMap<>();
        params.put("dialogueId", chat);
        params.put("message", text);
        ParseCloud.callFunction("sendMessage", params);
    }

    /** The user signs in on another phone: a new local store. */
    private static void onOtherPhone(ParseUser user) throws Exception {
        // Clears the local store before logging in, so the next opened chat loads only what this
        // user gets from the server.
        AntiChatDatabase.getInstance(RuntimeEnvironment.getApplication()).resetDatabase();
        ParseUser.logIn(user.getUsername(), "pw");
    }

    /** Stores the chat as the chat list does and opens it as a tap on it does. */
    private static ConversationActivity open(String chat) throws Exception {
        ConversationActivity activity = openFromTheList(chat);
        // The conversation has loaded once its swipe-refresh spinner stops; callers read the list
        // only after that.
        waitFor(() -> !((android.support.v4.widget.SwipeRefreshLayout) activity.findViewById(R.id.swipeMessages)).isRefreshing());
        return activity;
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static byte[] png() {
        // A solid red 300x200 bitmap encoded as PNG; the quality argument has no effect on
        // lossless PNG.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Uri picture() throws Exception {
        // Written to the app's cache directory so the chat can read it through a file Uri.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        return Uri.fromFile(file);
    }

    private static int row(ListView list, String start) {
        // Returns the index of the first message whose text starts with the prefix, or -1 when
        // there is none or the list has no adapter yet, so it is safe inside waitFor before
        // loading.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((Broadcast) list.getAdapter().getItem(i)).getTextOrEmpty().startsWith(start)) return i;
        }
        return -1;
    }

    /** Picks an item of the message's long-press menu. */
    private static void longPress(ConversationActivity chat, final int row, int item) {
        // A missing row fails the test here rather than passing -1 to the menu handler.
        assertTrue(row >= 0);
        // Calls the context-menu handler directly with a menu item whose id is the item number and
        // whose menu info points at the row position, as a real long press would supply.
        chat.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, row, 0);
            }
        });
    }

    private static int photoRow(ListView list) {
        // Like row, but it looks for the first message whose text starts with "[photo]".
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (((Broadcast) list.getAdapter().getItem(i)).getTextOrEmpty().startsWith("[photo]")) return i;
        }
        return -1;
    }

    private static Object shownPhoto(ListView list, int row) {
        // Builds a fresh row view for the position instead of reading one already on screen.
        return shownPhoto(list.getAdapter().getView(row, null, list));
    }

    private static Object shownPhoto(View item) {
        ImageView photo = (ImageView) item.findViewById(R.id.photo);
        // Non-null only when the photo view is visible and holds a bitmap drawable; placeholders
        // and hidden views count as no photo.
        return photo.getVisibility() == View.VISIBLE && photo.getDrawable() instanceof BitmapDrawable ? photo.getDrawable() : null;
    }

    private static String enc(String s) throws Exception {
        // URL-encodes the JSON where clause so that it can be placed in a REST query string.
        return java.net.URLEncoder.encode(s, "UTF-8");
    }
}
