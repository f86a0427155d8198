/*
 * Shows the members of one chat dialogue, chosen by Intent extras, as a ranked list, and opens a
 * private chat or a gift screen for a tapped member. For a public chat (extra "public" equal to 1)
 * the list is built from up to 100 stored messages of the dialogue. Otherwise the Parse cloud
 * functions checkOnline and getMods run in the background and each result is merged into
 * userItems. Both paths go through addUserItems, which turns maps or Broadcast objects into Person
 * items, and then through showUsers, which filters and orders them and sets the adapter. The flags
 * onlineLoaded and modsLoaded decide when the list is shown and when the progress indicator is
 * hidden.
 */
package chat.anti.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import chat.anti.MainApplication;
import chat.anti.adapters.UserProfileAdapter;
import chat.anti.callbacks.UserLoadListener;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.ChatActions;
import chat.anti.lite.R;
import chat.anti.model.Broadcast;
import chat.anti.model.Person;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UsersActivity extends ActionBarActivity implements UserLoadListener {

    protected ListView listView;
    protected RelativeLayout inviteButton;
    /**
     * Holds one stored message per distinct sender in the public-chat path, kept in step with
     * userIds, which holds the sender ids already taken so that repeats are skipped.
     */
    private List<Broadcast> users;
    private List<String> userIds;
    private ParseUser currentUser;
    private String dialogueId;
    private String chatName;
    private int privateChat;
    /**
     * Both are read as ints with default 0 and only the value 1 is tested: publicChat picks the
     * stored-message path and hides the invite button, and privateChat is passed on as a boolean
     * to the gift screen.
     */
    private int publicChat;
    /**
     * When true, a tapped member opens the gift screen instead of a private chat.
     */
    private boolean giftMode;
    private AntiChatDatabase chatStorage;
    private Tracker analyticsTracker;
    /**
     * Set true once getMods has returned, or at once in the public-chat path; addUserItems shows
     * the list only when this flag and onlineLoaded are both true.
     */
    private boolean modsLoaded;
    private boolean onlineLoaded;
    /**
     * Collects Person items across both cloud callbacks. It is created on the first list result
     * and not cleared here, so each showUsers call gets everything gathered so far.
     */
    private ArrayList<Person> userItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        listView = (ListView) findViewById(R.id.list);
        inviteButton = (RelativeLayout) findViewById(R.id.invite_friends_button);

        // A missing string extra gives null; dialogueId is sent to the cloud calls, the message
        // store and the invite text.
        dialogueId = getIntent().getStringExtra("dialogueId");
        chatName = getIntent().getStringExtra("chatname");
        privateChat = getIntent().getIntExtra("private", 0);
        publicChat = getIntent().getIntExtra("public", 0);
        giftMode = getIntent().getBooleanExtra("gift", false);

        if (publicChat == 1) {
            inviteButton.setVisibility(View.GONE);
        }

        userIds = new ArrayList<>();
        users = new ArrayList<>();

        currentUser = AppHelper.getCurrentUser(getApplicationContext());

        // With no cached user, loading waits until onUserLoaded runs loadUsers once the user
        // arrives.
        if (currentUser == null) {
            AppHelper.loadCurrentUser(this);
        }

        chatStorage = AntiChatDatabase.getInstance(this);

        MainApplication application = (MainApplication) getApplication();
        analyticsTracker = application.getTracker();
        analyticsTracker.setScreenName("users");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // This comes after chatStorage is set, because the public-chat path reads stored messages
        // from it.
        if (currentUser != null) {
            loadUsers();
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                Person user = (Person) listView.getItemAtPosition(pos);

                if (giftMode) {
                    // The boolean is true only when the "private" extra was 1, and the tapped
                    // member's id goes along with the dialogue id.
                    AppHelper.openGifts(privateChat == 1, dialogueId, user.getUserId(), UsersActivity.this);
                } else {
                    openUserChat(user);
                }
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteFriends();
            }
        });
    }

    /**
     * Both load flags are set true first, because no cloud call runs in this path and addUserItems
     * shows the list only when both flags are true.
     */
    public void loadRecentUsers() {
        onlineLoaded = true;
        modsLoaded = true;

        List<Broadcast> messages = chatStorage.loadMessages(dialogueId, 100);

        if (currentUser != null) {
            for (Broadcast message : messages) {
                String userId = message.getSenderId();
                String currentUserId = currentUser.getObjectId();
                // A verified message gives 0 and is skipped by the check below.
                int listed = message.isFromAdmin() ? 0 : 1;

                // Messages from this sender id are left out as well.
                if (userId != null && userId.equals("sDQnEsu6TC")) {
                    listed = 0;
                }

                // A sender is kept only if it is listed, non-null, not yet seen and not the
                // current user. Example: senders A, B, A give A's first message and B's message.
                if (listed != 0 && userId != null && !userIds.contains(userId) && !userId.equals(currentUserId)) {
                    userIds.add(userId);
                    users.add(message);
                }
            }
        }

        // With no kept messages addUserItems is not called and no adapter is set, but the progress
        // indicator is hidden either way.
        if (users != null && !users.isEmpty()) {
            addUserItems(users, false);
        }

        AppHelper.hideProgress(this);
    }

    /**
     * Initializes the SDKs and then picks the data source: stored messages for a public chat,
     * cloud calls otherwise.
     */
    private void loadUsers() {
        AppHelper.initSdks(this);

        if (publicChat == 1) {
            loadRecentUsers();
        } else {
            loadOnlineAndMods();
        }
    }

    /**
     * Both flags are reset before the two calls start, so neither callback shows the list until
     * the other has also returned. Each callback sets its own flag before it adds items.
     */
    private void loadOnlineAndMods() {
        onlineLoaded = false;
        modsLoaded = false;

        Map<String, String> params = new HashMap<>();
        params.put("dialogue", dialogueId);

        ParseCloud.callFunctionInBackground("checkOnline", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                onlineLoaded = true;

                if (e == null) {
                    // Members returned by checkOnline are stored with online set to true.
                    addUserItems(result, true);
                } else {
                    AppHelper.handleError(e, UsersActivity.this);
                    // On failure an empty list is still passed so the flag check runs. If the
                    // other call already added items, the list is then shown with those alone.
                    addUserItems(new ArrayList<>(), true);
                }

                if (modsLoaded && onlineLoaded) {
                    AppHelper.hideProgress(UsersActivity.this);
                }
            }
        });

        ParseCloud.callFunctionInBackground("getMods", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                modsLoaded = true;

                if (e == null) {
                    // Members returned by getMods are stored with online set to false; showUsers
                    // still ranks them high when isAdmin was true.
                    addUserItems(result, false);
                } else {
                    AppHelper.handleError(e, UsersActivity.this);
                    addUserItems(new ArrayList<>(), false);
                }

                if (modsLoaded && onlineLoaded) {
                    AppHelper.hideProgress(UsersActivity.this);
                }
            }
        });
    }

    /**
     * Anything other than an ArrayList is ignored, and elements that are neither HashMap nor
     * Broadcast are skipped. The online argument is copied to every item from one call.
     */
    private void addUserItems(Object result, boolean online) {
        if (result instanceof ArrayList) {
            List<Object> objects = (ArrayList<Object>) result;

            if (userItems == null) {
                userItems = new ArrayList<>();
            }

            for (Object obj : objects) {
                if (obj instanceof HashMap) {
                    Map map = (HashMap) obj;

                    Person user = new Person();

                    // A value of the wrong type throws a ClassCastException, or a
                    // NullPointerException when a null is unboxed. The catch drops only that
                    // element, because the Person is added after all its fields have been read.
                    try {
                        if (map.containsValue("mod") || map.containsKey("mod")) {
                            boolean isUserMod = (Boolean) map.get("mod");

                            user.setMod(isUserMod);
                        }

                        if (map.containsValue("age") || map.containsKey("age")) {
                            int age = (int) map.get("age");

                            user.setAge(age);
                        }

                        if (map.containsValue("userId") || map.containsKey("userId")) {
                            String userId = (String) map.get("userId");

                            user.setUserId(userId);
                        }

                        if (map.containsValue("karma") || map.containsKey("karma")) {
                            int karma = (int) map.get("karma");

                            user.setKarma(karma);
                        }

                        if (map.containsValue("avatar") || map.containsKey("avatar")) {
                            int avatar = (int) map.get("avatar");

                            user.setAvatarId(avatar);
                        }

                        // The blessed and isAdmin booleans are stored on the Person as 1 or 0.
                        if (map.containsValue("blessed") || map.containsKey("blessed")) {
                            boolean blessed = (boolean) map.get("blessed");

                            user.setBlessed((blessed) ? 1 : 0);
                        }

                        if (map.containsValue("founder") || map.containsKey("founder")) {
                            user.setFounder((boolean) map.get("founder"));
                        }

                        if (map.containsValue("female") || map.containsKey("female")) {
                            user.setFemale((boolean) map.get("female"));
                        }

                        if (map.containsValue("profilename") || map.containsKey("profilename")) {
                            String nickName = (String) map.get("profilename");

                            user.setName(nickName);
                        }

                        if (map.containsValue("accessories") || map.containsKey("accessories")) {
                            List<String> accessories = (List<String>) map.get("accessories");

                            user.setAccessories(accessories);
                        }

                        if (map.containsValue("isAdmin") || map.containsKey("isAdmin")) {
                            boolean isAdmin = (boolean) map.get("isAdmin");

                            user.setAdmin(isAdmin ? 1 : 0);
                        }

                        // updatedAt must already be a Date; it becomes the member's last-online
                        // time.
                        if (map.containsValue("updatedAt") || map.containsKey("updatedAt")) {
                            Date updatedAt = (Date) map.get("updatedAt");

                            user.setLastOnline(updatedAt);
                        }

                        user.setOnline(online);
                        userItems.add(user);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (obj instanceof Broadcast) {
                    Person user = new Person();

                    Broadcast message = (Broadcast) obj;

                    try {
                        user.setUserId(message.getSenderId());
                        user.setAvatarId(message.getAvatarId());
                        user.setBlessed(message.getBlessed());
                        user.setName(message.getSenderName());
                        user.setAccessories(message.getAccessories());
                        user.setAdmin(message.isFromAdmin() ? 1 : 0);
                        user.setOnline(online);
                        userItems.add(user);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (!userItems.isEmpty() && modsLoaded && onlineLoaded) {
                showUsers(userItems);
            }
        }
    }

    /**
     * With currentUser null no ids are removed and userList is sorted as it is.
     */
    private void showUsers(List<Person> userList) {
        List<Person> onlineUsers = new ArrayList<>();
        List<Person> highRankUsers = new ArrayList<>();
        List<Person> unsortedUsers = new ArrayList<>();
        List<Person> offlineUsers = new ArrayList<>();
        Person founder = null;

        List<Person> allUsers = userList;

        if (currentUser != null) {
            unsortedUsers.addAll(userList);

            // the current user and the system account are not listed
            List<String> excludedUserIds = new ArrayList<>();
            excludedUserIds.add(currentUser.getObjectId());
            excludedUserIds.add("ZY1Nl9w6MP");

            allUsers = new ArrayList<>();

            for (Person user : unsortedUsers) {
                if (!excludedUserIds.contains(user.getUserId())) {
                    allUsers.add(user);
                }
            }

            // unsortedUsers is reused from here on as the output list, so it is emptied once its
            // copy has been filtered.
            unsortedUsers = new ArrayList<>();
        }


        // the last verified user goes first, then high rank, online and offline users
        for (Person user : allUsers) {
            if (!user.isFounder()) {
                // Branch order: an offline non-admin goes to offline, any admin goes to high rank
                // whether online or not, and an online non-admin goes to online. Example: an
                // offline admin lands in highRankUsers.
                if (!user.isOnline() && user.getAdmin() != 1) {
                    offlineUsers.add(user);
                } else if (user.getAdmin() == 1) {
                    highRankUsers.add(user);
                } else if (user.isOnline()) {
                    onlineUsers.add(user);
                }
            } else {
                founder = user;
            }
        }

        if (founder != null) {
            unsortedUsers.add(founder);
        }

        if (!highRankUsers.isEmpty()) {
            unsortedUsers.addAll(ChatActions.sortUsersByScore(highRankUsers));
        }

        if (!onlineUsers.isEmpty()) {
            unsortedUsers.addAll(ChatActions.sortUsersByScore(onlineUsers));
        }

        if (!offlineUsers.isEmpty()) {
            unsortedUsers.addAll(ChatActions.sortUsersByScore(offlineUsers));
        }


        // A final reference lets the Runnable capture the list. Each call builds a new adapter, so
        // a later call replaces the earlier list with the merged one.
        final List<Person> result = unsortedUsers;

        // The adapter is set on the UI thread because showUsers is reached from cloud callbacks as
        // well as from onCreate.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UserProfileAdapter adapter = new UserProfileAdapter(UsersActivity.this, result);
                listView.setAdapter(adapter);
            }
        });
    }

    /**
     * The shared text places the quoted chat name between two string resources and ends with the
     * dialogue id.
     */
    private void inviteFriends() {
        String link = "https://invite.example?chat=" + dialogueId;
        String subject = getString(R.string.INVITE_FRIENDS_TEXT1) + " " + "\"" + chatName + "\" " + getString(R.string.INVITE_FRIENDS_TEXT2) + ": " + "Go gr" + dialogueId;

        AppHelper.shareLink(link, subject, this);
    }

    private void openUserChat(Person user) {
        AppHelper.startChat(user.getUserId(), user.getName(), this, false, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 503 with RESULT_OK is handled; it closes this screen through
        // onBackPressed and its slide-out animation.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 503:
                    onBackPressed();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        // The custom left-to-right transition replaces the default exit animation after finish.
        overridePendingTransition(R.animator.enter_from_left, R.animator.exit_to_right);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // currentScreen and screenVisible are shared static state in AppHelper; onPause sets them
        // back to "none" and false.
        AppHelper.currentScreen = "users";
        AppHelper.screenVisible = true;
        com.analytics.events.EventLogger.logEvent("GroupUsers_DidAppear");
        AppsFlyerLib.getInstance().trackEvent(this, "GroupUsers_DidAppear", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppHelper.currentScreen = "none";
        AppHelper.screenVisible = false;
    }

    @Override
    public void onUserLoaded(ParseUser user) {
        currentUser = user;
        loadUsers();
    }

}
