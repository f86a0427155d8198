/*
 * Shows a list of top chats. A worker thread reads cached dialogues from the local store, and the
 * UI thread filters them for the current user and renders them through a ChatAdapter. When the tab
 * becomes visible or the user swipes, refresh() asks the "getTopChats" cloud function for chats
 * newer than a since-date, optionally keeps only those tagged "pf", syncs them into the store
 * under "topchats" and reloads the list. A click opens a chat unless an age rule blocks it, and a
 * context menu lets the user hide a chat for themselves. The "lite" flavor skips all of this.
 * Fields such as chats, user and userAge are written on background threads and read on the UI
 * thread.
 */
package chat.anti.dialogues;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import chat.anti.MainApplication;
import chat.anti.adapters.ChatAdapter;
import chat.anti.callbacks.UserLoadListener;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;
import chat.anti.model.Conversation;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements UserLoadListener so setUserVisibleHint can pass itself to AppHelper.loadCurrentUser and
 * receive the user in onUserLoaded.
 */
public class TopChatsFragment extends ListFragment implements UserLoadListener {

    protected ListView listView;
    private FragmentActivity activity;
    private ChatAdapter adapter;
    private ParseUser user;
    private View rootView;
    /**
     * True between onCreateView and onDestroyView; setUserVisibleHint runs analytics, user loading
     * and age loading only while this holds.
     */
    private boolean viewCreated = false;
    private AntiChatDatabase store;
    /**
     * Profile age read on a background thread when the tab becomes visible; 0 means not loaded
     * yet, and the click handler then treats it as 17.
     */
    private int userAge;
    private Tracker tracker;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Lower bound sent to the cloud as "laterThen"; recomputed on every refresh that has a user.
     */
    private Date sinceDate;
    /**
     * Last list read from the store by loadChats; refresh reads its first entry to build the
     * since-date and passes it to syncDialogues.
     */
    private List<Conversation> chats;
    private ParseQuery<ParseObject> activeQuery;
    /**
     * Set by a swipe; while true, loadChats leaves the spinner running so only the cloud path or
     * the one-minute check hides it. Reset to false whenever the tab becomes visible.
     */
    private boolean refreshRequested = false;
    /**
     * Cloud results that arrive while this is false are dropped.
     */
    private boolean userVisible;
    /**
     * Passed to showChats to decide whether the scroll position survives the adapter swap.
     */
    private boolean keepScroll;

    public TopChatsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    public ChatAdapter getAdapter() {
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept in a field because onViewCreated looks up the refresh layout through it.
        rootView = inflater.inflate(R.layout.activity_top_chats, container, false);
        viewCreated = true;
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        activity = getActivity();
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeDialogues);
        // In the lite flavor the method returns before store, user, tracker and all listeners are
        // set, so loadChats exits early and refresh returns at once.
        if (AppHelper.getFlavor().equals("lite")) {
            refreshLayout.setVisibility(View.GONE);
            return;
        }
        store = AntiChatDatabase.getInstance(activity);
//get tracker
        tracker = ((MainApplication) activity.getApplication()).getTracker();
        tracker.setScreenName("featured");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        store = AntiChatDatabase.getInstance(activity);
        // May be null here; loadChats then returns without touching the list until the user is
        // set.
        user = AppHelper.getCurrentUser(activity.getApplicationContext());
        listView = getListView();


        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Marks the load as user-initiated so loadChats does not hide the spinner before
                // the cloud call can finish.
                refreshRequested = true;
                refresh(null, false);
            }

        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                                // The list position indexes straight into the
                                                // adapter's items, so it relies on the list having
                                                // no header rows.
                                                Conversation item = adapter.getFilteredConversations().get(position);
                                                String guest = item.getGuestName();
                                                // An unknown age counts as under 18. For example,
                                                // with userAge 0 the value becomes 17, a room whose
                                                // guest name contains "18+" shows the no-access
                                                // dialog, and a "< 18" room opens.
                                                if (userAge == 0) {
                                                    userAge = 17;
                                                }
                                                if ((guest.contains("18+") && userAge < 18) || (guest.contains("< 18") && userAge >= 18)) {
                                                    showNoAccessDialog();
                                                } else {
                                                    AppHelper.openChat(item, activity, true);
                                                }
                                            }
                                        }

        );

        // Registering makes long presses produce a context menu; the listener below fills its
        // header and items each time.
        registerForContextMenu(listView);
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
                Conversation item = adapter.getFilteredConversations().get(acmi.position);
                menu.setHeaderIcon(R.mipmap.logo);
                String guestId = item.getGuestId();
                String founderName = item.getFounderName();
                int privateFlag = item.getPrivateFlag();
                String founderId = item.getFounderId();
                int publicFlag = item.getPublicFlag();
                String guestName = item.getGuestName();
                // The header shows the same formatted title that hideChat uses, so the user sees
                // which chat the menu acts on.
                SpannableString spanString = AppHelper.toSpannable(AppHelper.buildConversationName(founderId, guestId, founderName, privateFlag, publicFlag, guestName, user.getObjectId()), activity.getApplicationContext());
                menu.setHeaderTitle(spanString);
                // Both items are in group 2. onContextItemSelected acts only on id 18, so id 20
                // just closes the menu.
                menu.add(2, 18, 18, activity.getString(R.string.HIDE_CHAT));
                menu.add(2, 20, 20, activity.getString(R.string.CANCEL));
            }
        });

        SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String theme = prefs.getString("theme_toggle", activity.getString(R.string.theme_toggle_dark));
        if (theme.equals(activity.getString(R.string.theme_toggle_light))) {
            listView.setBackgroundColor(getResources().getColor(R.color.white));
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections go to every fragment in the activity; only the visible one
        // handles them, and returning false lets the others try.
        if (getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int itemId = item.getItemId();
            Conversation convItem = (Conversation) listView.getItemAtPosition(info.position);
            switch (itemId) {
                case 18:
                    hideChat(convItem);
                    break;
                default:
            }
            return true;
        }
        return false;
    }

    /**
     * Asks for confirmation with the chat's formatted title; OK blocks the dialogue in the store
     * for this user and reloads the list from the store.
     */
    private void hideChat(final Conversation conversation) {
        String founderId = conversation.getFounderId();
        String founderName = conversation.getFounderName();
        String guestId = conversation.getGuestId();
        int privateFlag = conversation.getPrivateFlag();
        int publicFlag = conversation.getPublicFlag();
        String guestName = conversation.getGuestName();
        SpannableString coloredChatName = AppHelper.toSpannable(AppHelper.buildConversationName(founderId, guestId, founderName, privateFlag, publicFlag, guestName, user.getObjectId()), activity.getApplicationContext());
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(activity.getString(R.string.HIDE_CHAT));
        dialog.setMessage(activity.getString(R.string.DELETE_ALERT) + " \"" + coloredChatName + "\" ?");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface theDialog, int which) {

                try {
                    // Runs on the UI thread inside the click handler; any failure is reported with
                    // a retry toast and logged instead of reloading.
                    store.blockDialogue(conversation.getChatId(), user.getObjectId());
                    loadChats(null);
                } catch (Exception e) {
                    e.printStackTrace();
                    AppHelper.showMessage(activity, activity.getString(R.string.TRY_AGAIN), 2);
                    AppHelper.logError(e, activity);
                }
            }
        });

        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface theDialog, int which) {
                // Hides rather than dismisses the dialog; a new dialog is built on every call
                // anyway.
                dialog.hide();
            }
        });
        dialog.setIcon(R.mipmap.logo);
        dialog.show();
    }

    /**
     * Shown when the age rule in the click handler refuses to open a chat.
     */
    private void showNoAccessDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(activity.getString(R.string.NO_ACCESS_ALERT));
        dialog.setMessage(activity.getString(R.string.NO_ACCESS_ALERTTXT));
        dialog.setIcon(R.mipmap.logo);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface theDialog, int which) {
                dialog.hide();
            }
        });
        dialog.show();
    }

    /**
     * Reads the "topchats" dialogues on a new thread, stores them in chats and hands them to
     * showChats. It does nothing when user or store is null, as in the lite flavor or before the
     * view is set up.
     */
    private void loadChats(final String searchText) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (user == null || store == null) {
                    return;
                }
                chats = store.loadUserDialogues("topchats", false);
                chats = AppHelper.mergeChats(chats, user.getObjectId(), activity);
                showChats(chats, keepScroll, searchText);
                // After a swipe the spinner stays on; refresh's cloud callback or its one-minute
                // check turns it off.
                if (!refreshRequested) {
                    hideRefreshing();
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread and records the scroll position before the adapter is replaced,
     * because setAdapter resets it. For example, if the first visible row is 5 and its top is -30
     * px, keepScroll restores it with setSelectionFromTop(5, -30).
     */
    private void showChats(final List<Conversation> chats, final boolean keepScroll, final String searchText) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int index = listView.getFirstVisiblePosition();
                View v = listView.getChildAt(0);
                int top = (v == null) ? 0 : (v.getTop());

                // Filtering happens before the user check, so it can receive a null user.
                final List<Conversation> filteredChats = AppHelper.filterChats(chats, user);

                if (user != null) {
                    applyChats(filteredChats);
                } else {
                    // Without a user the adapter is built only in the callback, once a user is
                    // loaded; if none arrives, an error toast is shown and the list is left
                    // unchanged.
                    AppHelper.loadCurrentUser(new UserLoadListener() {
                        @Override
                        public void onUserLoaded(ParseUser parseUser) {
                            if (parseUser != null) {
                                user = parseUser;
                                applyChats(filteredChats);
                            } else {
                                AppHelper.showMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
                            }
                        }
                    });
                }
                if (keepScroll) {
                    listView.setSelectionFromTop(index, top);
                }
                // The search text is applied to the adapter's own filter after the new adapter is
                // set, so the new list is narrowed again.
                if (searchText != null) adapter.getFilter().filter(searchText);
            }
        });
    }

    private void applyChats(final List<Conversation> chats) {
        // A new adapter is built on every load rather than updating the existing one.
        adapter = new ChatAdapter(activity, chats, 345);
        if (user != null) {
            adapter.setCurrentUser(user);
        }
        listView.setAdapter(adapter);
    }

    /**
     * post() moves the change onto the UI thread so any thread can call this; exceptions are
     * printed and ignored.
     */
    private void showRefreshing() {
        try {
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same threading as showRefreshing; called from both the worker threads and the cloud
     * callback.
     */
    private void hideRefreshing() {
        try {
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the spinner, starts a store reload, then asks the cloud for newer chats unless the
     * newest cached chat is under a minute old and forceRefresh is false. Does nothing at all in
     * the lite flavor.
     */
    public void refresh(final String searchText, boolean forceRefresh) {
        if (AppHelper.getFlavor().equals("lite")) {
            return;
        }
        showRefreshing();
        AppHelper.countParseRequest(activity);
        // The store reload runs in parallel, so the code below may still see the previous contents
        // of chats.
        loadChats(searchText);

        if (user != null) {
            long minute = 60 * 1000;
            long week = 60 * 24 * 7 * minute;
            // The default window starts a week before the account was created. For example, an
            // account created at time T gives a since-date of T minus 604,800,000 ms.
            long since = user.getCreatedAt().getTime() - week;
            sinceDate = new Date(since);
            if (chats != null && !chats.isEmpty()) {
                // The first cached chat is taken as the newest; the since-date moves to its
                // lastActive minus 500 ms, so chats active at that moment are fetched again.
                Conversation lastConversation = chats.get(0);
                long ms = lastConversation.getLastActive().getTime();
                sinceDate = new Date(ms - 500);
            }
            long recentRefreshTime = new Date().getTime() - sinceDate.getTime();
            // For example, if the newest chat was active 20 s ago, 20,000 < 60,000, so without
            // forceRefresh the spinner is hidden and no cloud call is made. A swipe also passes
            // false.
            if (recentRefreshTime < minute && !forceRefresh) {
                hideRefreshing();
                return;
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("laterThen", sinceDate);
            if (searchText != null) params.put("searchText", searchText);
            try {
                // If the package lookup fails, "appversion" is just left out of the parameters.
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                params.put("appversion", packageInfo.versionCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("v", String.valueOf(AppHelper.getAppVersion(activity)));
            if ("lite".equals("teen")) {
                params.put("teen", true);
            }
            params.put("androidFlavor", AppHelper.getFlavor());
            ParseCloud.callFunctionInBackground("getTopChats", params, new FunctionCallback<Object>() {
                @Override
                public void done(final Object result, ParseException e) {
                    if (e == null) {
                        // Results are dropped when the tab has been hidden in the meantime or the
                        // result is not an ArrayList.
                        if (userVisible && result instanceof ArrayList) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        @SuppressWarnings("unchecked") List<ParseObject> fetchedChats = (ArrayList<ParseObject>) result;
                                        // An empty result changes nothing; the spinner is still
                                        // hidden by the callback after the thread starts.
                                        if (fetchedChats.isEmpty()) {
                                            return;
                                        }
                                        List<ParseObject> finalCloudChats = new ArrayList<>();
                                        ParseConfig config = ParseConfig.getCurrentConfig();
                                        // The config flag is keyed by CONFIG_PREFIX plus the app
                                        // version. When it is true, only chats whose "lang" list
                                        // contains "pf" are kept; a chat with no such list is left
                                        // out.
                                        boolean pfOnly = config.getBoolean(AppHelper.CONFIG_PREFIX + AppHelper.getAppVersion(activity), false);
                                        if (pfOnly) {
                                            for (ParseObject chat : fetchedChats) {
                                                List<String> langs = chat.getList("lang");
                                                if (langs != null && langs.contains("pf")) {
                                                    finalCloudChats.add(chat);
                                                }
                                            }
                                        } else {
                                            finalCloudChats.addAll(fetchedChats);
                                        }

                                        for (ParseObject chat : finalCloudChats) {
                                            // Every fetched chat is stored with both "private" and
                                            // "public" set to false before syncing.
                                            chat.put("private", false);
                                            chat.put("public", false);
                                        }

                                        // The sync compares the previously loaded chats with the
                                        // fetched ones under the "topchats" key; the reload
                                        // afterwards shows the result with the same search text.
                                        store.syncDialogues(chats, finalCloudChats, "topchats");
                                        loadChats(searchText);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    } else {
                        AppHelper.logError(e, activity);
                    }
                    // Runs as soon as the worker thread is started, so the spinner can disappear
                    // before the sync and reload finish.
                    hideRefreshing();
                }

            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The store is read on start only when AppHelper.launchCount is 0.
        if (AppHelper.launchCount == 0) {
            loadChats(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops setUserVisibleHint from using view-dependent setup after the view is gone.
        viewCreated = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Top chats shows group creation and top-chat search and hides the other actions; the lite
        // flavor hides all five.
        menu.findItem(R.id.new_chat).setVisible(false);
        menu.findItem(R.id.createGroupChat).setVisible(true);
        menu.findItem(R.id.topchatssearch).setVisible(true);
        menu.findItem(R.id.contactSearch).setVisible(false);
        menu.findItem(R.id.new_contact).setVisible(false);
        if (AppHelper.getFlavor().equals("lite")) {
            menu.findItem(R.id.new_chat).setVisible(false);
            menu.findItem(R.id.createGroupChat).setVisible(false);
            menu.findItem(R.id.topchatssearch).setVisible(false);
            menu.findItem(R.id.contactSearch).setVisible(false);
            menu.findItem(R.id.new_contact).setVisible(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Every time the tab becomes visible, a refresh runs; on lite, only a notice is shown, and
        // only when the activity is already attached.
        if (isVisibleToUser) {
            userVisible = true;
            if (AppHelper.getFlavor().equals("lite")) {
                if (activity != null) AppHelper.showLiteNotice(activity);
                return;
            }
            try {
                // Runs even before the view exists; any exception is printed and ignored.
                refresh(null, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (viewCreated) {
                com.analytics.events.EventLogger.logEvent("Top_DidAppear");
                AppsFlyerLib.getInstance().trackEvent(activity, "Top_DidAppear", null);
                keepScroll = false;
                refreshRequested = false;
                // The user is read again on each show. If it is missing, loadCurrentUser calls back
                // into onUserLoaded, but the age load below still needs a user right now.
                user = AppHelper.getCurrentUser(activity.getApplicationContext());
                if (user == null) {
                    AppHelper.loadCurrentUser(this);
                }
                if (user != null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Loaded off the UI thread; a click before this finishes still sees 0,
                            // which the click handler treats as 17.
                            userAge = store.getProfileAge(user.getObjectId());
                        }
                    }).start();
                } else {
                    AppHelper.showMessage(activity, activity.getString(R.string.TRY_AGAIN), 2);
                }
            }
        } else {
            userVisible = false;
            try {
                // Any failure while cancelling is ignored.
                activeQuery.cancel();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onUserLoaded(ParseUser parseUser) {
        // Stores whatever arrives, including null, and does not reload the list.
        user = parseUser;
    }

}
