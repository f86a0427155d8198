/*
 * Drives the main chat-list screen and its neighbouring screens under Robolectric, against a
 * server that the tests seed through Parse cloud functions and master requests. Most tests first
 * call seedChats, which fills the shared fields me, friend, privateId and groupName and sets the
 * logged_in preference. They then start the activity and poll with waitFor until the list shows
 * the expected rows. Rows are found by the joined texts of their TextViews, so lookups by name do
 * not depend on the row layout. The dialog and started-activity helpers read whatever the last
 * action produced, so each must be called right after the action it checks.
 */
package chat.anti.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chat.anti.AppTestBase;
import chat.anti.activities.ConversationActivity;
import chat.anti.activities.CreateGroupActivity;
import chat.anti.activities.LoginActivity;
import chat.anti.activities.MainSliderActivity;
import chat.anti.activities.NewContact;
import chat.anti.activities.ProfileView;
import chat.anti.dialogues.ContactsFragment;
import chat.anti.dialogues.TopChatsFragment;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.lite.R;
import chat.anti.model.Conversation;
import chat.anti.settings.SettingsActivity;

/** The main screen: the chat list with its filters and menus, the options menu, the ban screen, new contact, new group. */
public class MainScreenTest extends AppTestBase {

    /**
     * Filled by seedChats; a test that does not call it, such as the lite-notice test, leaves
     * these null.
     */
    private ParseUser me;
    private ParseUser friend;
    private String privateId;
    private String groupName;

    /** A friend, then the logged-in user (with e-mail and gender) with a private chat with the friend and a group. */
    private void seedChats() throws Exception {
        // The friend is created before me, so the user made last is the one the doc comment calls
        // logged in, and the chat and group below are made as that user.
        friend = newUser("secret12");
        me = newUser("secret12");
        // Deriving the e-mail from the user name gives each seeded user its own address.
        me.setEmail(me.getUsername() + "@example.com");
        me.put("female", false);
        me.save();
        // Only the id of the returned dialogue is kept; tests use it in master requests and
        // compare it with the dialogueId extra of intents.
        privateId = ParseCloud.<ParseObject>callFunction("createPrivateChat", params("friendId", friend.getObjectId())).getObjectId();
        groupName = newGroup("Group " + me.getUsername());
        // commit() writes synchronously, so the flag is in place before the activity reads its
        // preferences at start.
        prefs().edit().putBoolean("logged_in", true).commit();
    }

    /**
     * Sends a first message with otherObject "group" under the fixed dialogue id "freshDialogue";
     * the tests rely on each call yielding a new group chat named name, whose row they then find
     * by that name.
     */
    private static String newGroup(String name) throws Exception {
        ParseCloud.callFunction("sendMessage", params("dialogueId", "freshDialogue", "otherObject", "group",
                "otherProfileName", name, "message", "hello"));
        return name;
    }

    /**
     * Formats a Date the way the Parse Date JSON "iso" field is written: UTC with milliseconds.
     * Locale.US keeps the digits ASCII, and the UTC zone makes the literal trailing Z true.
     */
    private static String iso(Date date) {
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * The same "prefs" file the app uses, so values written here are the ones the screens read.
     */
    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /**
     * Pairs alternating arguments into a map, e.g. params("a", 1, "b", 2) gives {a=1, b=2}. An odd
     * count throws ArrayIndexOutOfBoundsException at i + 1, a non-String key throws
     * ClassCastException, and with a repeated key the last value wins.
     */
    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    /**
     * setup() carries the activity through create, start and resume, so the screen is visible when
     * this returns.
     */
    private static MainSliderActivity start() {
        return Robolectric.buildActivity(MainSliderActivity.class).setup().get();
    }

    private static ListView chatList(MainSliderActivity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private static String text(MainSliderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts of every row the chat list shows. */
    private static List<String> rows(ListView list) {
        // With no adapter yet the loop never runs and the result is empty, which lets waitFor keep
        // polling on the size until the list is filled.
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // A null convertView makes the adapter inflate a new row, so rendering here leaves the
            // ListView's own child views alone.
            collect(adapter.getView(i, null, list), row);
            texts.add(row.toString());
        }
        return texts;
    }

    /**
     * Walks the view tree depth first and appends every TextView's text followed by '|'; a row
     * holding "Bob" and then "hi" becomes "Bob|hi|". Subclasses of TextView such as buttons count
     * too.
     */
    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * This is a substring match, so a name that is part of another row's text also counts as
     * shown.
     */
    private static boolean shows(ListView list, String name) {
        for (String row : rows(list)) if (row.contains(name)) return true;
        return false;
    }

    /**
     * Returns the adapter position of the first row containing name. There is no bound: if no row
     * matches, rows.get throws IndexOutOfBoundsException instead of returning a marker value.
     */
    private static int position(ListView list, String name) {
        List<String> rows = rows(list);
        int position = 0;
        while (!rows.get(position).contains(name)) position++;
        return position;
    }

    /** Long-presses the row showing name and picks the context-menu item with that title. */
    private static void longPressAndPick(ListView list, String name, String item) throws Exception {
        // row is an adapter position. The wait makes sure the list has laid out that many
        // children, and subtracting getFirstVisiblePosition turns the position into a child index;
        // e.g. row 3 with first visible 1 is child 2.
        final int row = position(list, name);
        waitFor(() -> list.getChildCount() > row);
        list.showContextMenuForChild(list.getChildAt(row - list.getFirstVisiblePosition()));
        // The context menu is read as the latest AlertDialog; its items are matched by exact
        // title, and a title that is not there runs the index past the end and throws.
        AlertDialog menu = latestAlert();
        ListAdapter items = menu.getListView().getAdapter();
        int index = 0;
        while (!items.getItem(index).toString().equals(item)) index++;
        shadowOf(menu).clickOnItem(index);
    }

    /**
     * Acts on the most recent dialog, so it has to follow the action that opened the confirmation.
     */
    private static void confirm() {
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The next activity the screen started of that class (others it started before are skipped). */
    private static Intent started(android.app.Activity activity, Class<?> type) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            // Each poll drains the whole started-activity queue. Intents for other classes are
            // dropped for good, and if several of the wanted class were started, the last one is
            // returned.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** What the layout calls once a user pulled the chat list down (its spinner animation does not run here). */
    private static void pullDown(View swipe) throws Exception {
        // The support SwipeRefreshLayout keeps its listener in the private field mListener;
        // reading it reflectively and calling onRefresh does what a finished pull would. If the
        // field is renamed, this throws NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    @Test
    public void chatsFromTheServerAreListedAndFiltered() throws Exception {
        seedChats();
        // With the friend as last sender, All and Private get a count of 1 while Groups shows
        // none.
        master("PUT", "classes/Dialogues/" + privateId, "{\"lastSenderId\":\"" + friend.getObjectId() + "\"}");
        MainSliderActivity activity = start();
        ListView list = chatList(activity);
        waitFor(() -> rows(list).size() == 2);
        assertEquals(1, activity.getSupportActionBar().getTabCount()); // lite: the chat list alone
        assertEquals("All(1)", text(activity, R.id.select_all));
        assertEquals("Groups", text(activity, R.id.select_groups));
        assertEquals("Private(1)", text(activity, R.id.select_privates));

        // Each filter button narrows the same ListView, so the row checks below reuse list.
        activity.findViewById(R.id.select_groups).performClick();
        waitFor(() -> rows(list).size() == 1);
        assertTrue(shows(list, groupName));
        activity.findViewById(R.id.select_privates).performClick();
        waitFor(() -> shows(list, friend.getUsername()));
        assertEquals(1, rows(list).size());
    }

    @Test
    public void pullToRefreshBringsANewChat() throws Exception {
        seedChats();
        MainSliderActivity activity = start();
        ListView list = chatList(activity);
        waitFor(() -> rows(list).size() == 2);
        // This group is made after the first load, so only the refresh can bring it into the list.
        String later = newGroup("Later " + me.getUsername());
        pullDown(activity.findViewById(R.id.swipeDialogues));
        waitFor(() -> shows(list, later));
    }

    @Test
    public void openingAChatStartsTheConversation() throws Exception {
        seedChats();
        MainSliderActivity activity = start();
        ListView list = chatList(activity);
        waitFor(() -> rows(list).size() == 2);
        int position = position(list, friend.getUsername());
        // The row's child index is taken to equal its position, which holds while the list is
        // scrolled to the top.
        list.performItemClick(list.getChildAt(position), position, 0);
        Intent open = started(activity, ConversationActivity.class);
        assertEquals(privateId, open.getStringExtra("dialogueId"));
    }

    @Test
    public void markAllReadClearsTheUnreadCounts() throws Exception {
        seedChats();
        master("PUT", "classes/Dialogues/" + privateId, "{\"lastSenderId\":\"" + friend.getObjectId() + "\"}");
        MainSliderActivity activity = start();
        waitFor(() -> text(activity, R.id.select_all).equals("All(1)"));
        // A long press on a filter asks for confirmation before marking chats read; afterwards the
        // count suffixes disappear from the labels.
        activity.findViewById(R.id.select_privates).performLongClick();
        confirm();
        waitFor(() -> text(activity, R.id.select_all).equals("All"));
        assertEquals("Private", text(activity, R.id.select_privates));
    }

    @Test
    public void aFavouriteShowsUnderFavsIsBackedUpAndCanBeCleared() throws Exception {
        seedChats();
        // The controller is kept so the test can pause and resume the same activity later.
        ActivityController<MainSliderActivity> controller = Robolectric.buildActivity(MainSliderActivity.class).setup();
        MainSliderActivity activity = controller.get();
        ListView list = chatList(activity);
        View favs = activity.findViewById(R.id.select_favs);
        waitFor(() -> rows(list).size() == 2);
        // The favourites filter stays hidden until at least one chat is a favourite.
        assertEquals(View.GONE, favs.getVisibility());

        longPressAndPick(list, friend.getUsername(), "Add to favourites");
        waitFor(() -> favs.getVisibility() == View.VISIBLE);
        favs.performClick();
        waitFor(() -> rows(list).size() == 1);
        assertTrue(shows(list, friend.getUsername()));

        controller.pause(); // favourites are backed up on the server once a day
        // The backup is checked through the server's UserData class; the wait ends once the
        // favourite chat's id appears there.
        waitFor(() -> master("GET", "classes/UserData", null).contains(privateId));

        controller.resume();
        // A long press on the favourites filter, once confirmed, clears every favourite, which
        // hides the filter and shows both chats again.
        favs.performLongClick();
        confirm();
        waitFor(() -> favs.getVisibility() == View.GONE && rows(list).size() == 2);
    }

    @Test
    public void hidingLeavingAndDeletingRemoveChats() throws Exception {
        seedChats();
        String left = newGroup("Left " + me.getUsername());
        String kept = newGroup("Kept " + me.getUsername());
        MainSliderActivity activity = start();
        ListView list = chatList(activity);
        // Four rows: the private chat, groupName, left and kept.
        waitFor(() -> rows(list).size() == 4);

        // Hiding has no confirmation step, while leaving and deleting below each need confirm().
        longPressAndPick(list, groupName, "Hide chat");
        waitFor(() -> !shows(list, groupName));

        longPressAndPick(list, left, "Leave group");
        confirm();
        waitFor(() -> !shows(list, left));

        longPressAndPick(list, friend.getUsername(), "Delete chat");
        confirm();
        waitFor(() -> !shows(list, friend.getUsername()));
        assertTrue(shows(list, kept));
        // The deleted private chat is left on the server with closed set to true, not removed.
        assertTrue(master("GET", "classes/Dialogues/" + privateId, null).contains("\"closed\":true"));
    }

    @Test
    public void optionsMenuOpensProfileAndSettingsAndLogsOut() throws Exception {
        seedChats();
        MainSliderActivity activity = start();
        // Each started() call drains the queue, so the three menu items are checked in the order
        // they are clicked.
        shadowOf(activity).clickMenuItem(R.id.profile);
        assertEquals(me.getObjectId(), started(activity, ProfileView.class).getStringExtra("userId"));
        shadowOf(activity).clickMenuItem(R.id.settings);
        started(activity, SettingsActivity.class);
        shadowOf(activity).clickMenuItem(R.id.logout);
        started(activity, LoginActivity.class);
        // Logging out clears the Parse current user and stores logged_in as false.
        assertEquals(null, ParseUser.getCurrentUser());
        assertFalse(prefs().getBoolean("logged_in", true));
    }

    @Test
    public void expiredSuperPowersAreNoticed() throws Exception {
        seedChats();
        prefs().edit().putInt("launch", 5).commit(); // the fifth launch
        // An expiry in the past on the current user's vipExpDate is what the alert reacts to.
        master("PUT", "users/" + me.getObjectId(), "{\"vipExpDate\":{\"__type\":\"Date\",\"iso\":\"2020-01-02T10:00:00.000Z\"}}");
        MainSliderActivity activity = start();
        waitFor(() -> latestAlert() != null && latestAlert().isShowing());
        AlertDialog alert = latestAlert();
        assertEquals(activity.getString(R.string.MY_SUPER_POWERS), shadowOf(alert).getTitle().toString());
        assertTrue(shadowOf(alert).getMessage().toString().startsWith(activity.getString(R.string.SP_EXPIRED_ON)));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(activity, chat.anti.activities.SuperPowersActivity.class);
        // After the alert is acted on, the seenSPexpiredAlert counter reads 1.
        assertEquals(1, prefs().getInt("seenSPexpiredAlert", 0));
    }

    @Test
    public void aBannedUserSeesTheBanScreenAndCanAppealOrGoToPrison() throws Exception {
        seedChats();
        // Ends 51 hours (2 × 24 + 3, i.e. 183,600,000 ms) plus 30 minutes (1,800,000 ms) from now.
        // The extra half hour keeps the time left above 51 hours while the test runs, so the
        // screen shows "2 days, 3 hours" and not "2 days, 2 hours".
        Date ends = new Date(System.currentTimeMillis() + (2 * 24 + 3) * 3600000L + 1800000L);
        // The stored reason "annoying" is shown below as "annoying other users".
        master("POST", "classes/Bans", "{\"blockedId\":\"" + me.getObjectId() + "\",\"user\":\"all\",\"reason\":\"annoying\","
                + "\"adminName\":\"Mod\",\"endsAt\":{\"__type\":\"Date\",\"iso\":\"" + iso(ends) + "\"}}");
        MainSliderActivity activity = start();
        waitFor(() -> rows(chatList(activity)).size() == 2);
        View appeal = activity.findViewById(R.id.appeal);
        String event = java.net.URLEncoder.encode("{\"type\":\"ban\",\"user\":\"all\"}", "UTF-8");
        // A counter in an array so the lambda can change it: the event is published on the first
        // poll and then on every 50th poll until the appeal button shows.
        int[] polls = {0};
        waitFor(() -> { // the live ban event on the user's channel, as the server sends it (again until it was heard)
            if (polls[0]++ % 50 == 0) {
                new java.net.URL("http://127.0.0.1:1338/publish/k/k/0/" + me.getObjectId() + "/0/" + event).openStream().close();
            }
            return appeal.getVisibility() == View.VISIBLE;
        });
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banScreen).getVisibility());
        assertEquals("2 days, 3 hours", text(activity, R.id.timeleft));
        assertEquals("annoying other users", text(activity, R.id.reason));

        appeal.performClick();
        // The appeal opens a support conversation whose stored messages include the ban reason
        // text.
        String support = started(activity, ConversationActivity.class).getStringExtra("dialogueId");
        assertTrue(master("GET", "classes/Messages?where=" + java.net.URLEncoder.encode("{\"dialogue\":\"" + support + "\"}", "UTF-8"), null)
                .contains("annoying other users"));

        View prison = activity.findViewById(R.id.prison);
        waitFor(() -> prison.getVisibility() == View.VISIBLE);
        ShadowView.clickOn(prison); // as a tap: refused while the button is disabled
        String prisonChat = started(activity, ConversationActivity.class).getStringExtra("dialogueId");
        // The chat the prison button opens is flagged with prison true on the server.
        assertTrue(master("GET", "classes/Dialogues/" + prisonChat, null).contains("\"prison\":true"));
    }

    @Test
    public void topChatsAndContactsShowTheLiteNotice() throws Exception {
        // A bare FragmentActivity hosts each lite fragment. Making the fragment visible raises the
        // notice, and dismissing it lets the next fragment's notice become the latest alert.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        for (Fragment page : new Fragment[]{new TopChatsFragment(), new ContactsFragment()}) {
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
            host.getSupportFragmentManager().executePendingTransactions();
            page.setUserVisibleHint(true);
            AlertDialog notice = latestAlert();
            assertEquals(host.getString(R.string.LITE_NOTICE), shadowOf(notice).getMessage().toString());
            notice.dismiss();
        }
    }

    @Test
    public void newContactIsSavedToTheAddressBook() throws Exception {
        seedChats();
        AntiChatDatabase store = AntiChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        // An empty contact list is saved first, because the screen reads the stored contacts when
        // it starts.
        store.saveContacts(me.getUsername(), new ArrayList<String>(), new ArrayList<String>(), null); // read at start
        NewContact screen = Robolectric.buildActivity(NewContact.class).setup().get();
        EditText name = (EditText) screen.findViewById(R.id.newContactName);
        EditText number = (EditText) screen.findViewById(R.id.newContactNumber);
        name.setText("A");
        // Stored as digits only: "+1 (555) 010-2030" becomes "15550102030".
        number.setText("+1 (555) 010-2030");
        shadowOf(screen).clickMenuItem(R.id.done);
        assertFalse(screen.isFinishing()); // too short a name
        // The rejected one-letter name gives this toast and leaves the screen open.
        assertEquals(screen.getString(R.string.ERROR_TRY_LATER), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        name.setText("Anna");
        shadowOf(screen).clickMenuItem(R.id.done);
        assertTrue(screen.isFinishing());
        assertEquals("[Anna]", store.loadContacts(me.getUsername()).getContactNames().toString());
        assertEquals("[15550102030]", store.loadContacts(me.getUsername()).getContactNumbers().toString());

        // the phone's address book, read in beside her, holds another Anna
        store.saveContacts(me.getUsername(), new ArrayList<>(Arrays.asList("Anna")), new ArrayList<>(Arrays.asList("15550109999")),
                store.loadContacts(me.getUsername()));
        // The contacts passed in come first and the previously stored ones are appended:
        // [15550109999, 15550102030]. Duplicate names are both kept.
        assertEquals("[Anna, Anna]", store.loadContacts(me.getUsername()).getContactNames().toString());
        assertEquals("[15550109999, 15550102030]", store.loadContacts(me.getUsername()).getContactNumbers().toString());
    }

    @Test
    public void aSyncedChatSavedAgainKeepsItsSuperPowerFlags() throws Exception {
        seedChats();
        // The founder super-power flag is set on the server before the chat is synced.
        master("PUT", "classes/Dialogues/" + privateId, "{\"spFounder\":true}");
        AntiChatDatabase store = AntiChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The chat fetched through getChat is synced into the local store with a null first
        // argument.
        store.syncDialogues(null, Collections.singletonList((ParseObject) ParseCloud.callFunction("getChat", params("dialogueId", privateId))), me.getObjectId());
        // The synced chat is loaded and saved again, the step that must not reset its flags.
        store.saveDialogue(store.loadDialogue(privateId, me.getObjectId()).get(0), true, me.getObjectId());
        Conversation chat = store.loadDialogue(privateId, me.getObjectId()).get(0);
        // The flags read back as ints: 1 for the founder flag set on the server, 0 for the guest
        // flag.
        assertEquals(1, chat.getSpFounder());
        assertEquals(0, chat.getSpGuest());
    }

    @Test
    public void aNewGroupIsMadeWithItsFirstMessage() throws Exception {
        seedChats();
        CreateGroupActivity screen = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
        String name = "Made " + me.getUsername();
        ((EditText) screen.findViewById(R.id.create_group_name)).setText(name);
        screen.findViewById(R.id.create_group_button).performClick();
        // Creating the group starts a ConversationActivity, and its intent is used to build that
        // screen below.
        Intent open = started(screen, ConversationActivity.class);

        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        View send = chat.findViewById(R.id.sendMessageButton);
        // The send button is enabled only after the conversation screen is ready, so the test
        // waits for it.
        waitFor(send::isEnabled);
        ((EditText) chat.findViewById(R.id.messageInputField)).setText("Welcome to the group");
        send.performClick();
        // The group is looked up by guestname, and the wait ends once it has the current user as
        // founderId.
        String where = java.net.URLEncoder.encode("{\"guestname\":\"" + name + "\"}", "UTF-8");
        waitFor(() -> master("GET", "classes/Dialogues?where=" + where, null).contains("\"founderId\":\"" + me.getObjectId() + "\""));
    }
}
