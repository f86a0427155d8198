/*
 * Shows the signed-in user's conversation list from the local chat database under an All, Groups,
 * Privates or Favourites tab, and keeps that list in step with the server. loadChats reads,
 * decrypts and merges the stored conversations on a worker thread, then hands them to
 * refreshDialogues, which filters, decorates, orders, de-duplicates and binds them to a
 * ChatAdapter on the UI thread. When refresh() has set refreshRequested, the local pass is
 * followed by the "getMyChats" cloud call in loadMyChats. handleChatsResult syncs any returned
 * objects into the database and loads again. The reloadNeeded flag gates every load, while the
 * shared chats list and filter string link loading to filtering; broadcasts, visibility changes
 * and onResume set the flag and start loads.
 */
package chat.anti.dialogues;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import chat.anti.MainApplication;
import chat.anti.activities.LoginActivity;
import chat.anti.activities.MainSliderActivity;
import chat.anti.activities.ProfileView;
import chat.anti.adapters.ChatAdapter;
import chat.anti.callbacks.UserLoadListener;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AvatarCache;
import chat.anti.lite.R;
import chat.anti.model.Conversation;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List fragment that owns the tab bar, the floating own-avatar button, the swipe-to-refresh
 * spinner and the receiver for list-update broadcasts.
 */
public class DialoguesFragment extends ListFragment {

    /**
     * loadChats does nothing while this is false. Building a context menu clears it, and item
     * selection, cancel, resume and becoming visible set it again, so loads that arrive while a
     * menu is open are skipped.
     */
    public boolean reloadNeeded = true;
    /**
     * Full merged list from the last local load, before any tab filter. It is written on a worker
     * thread and read by UI-thread runnables; it stays null until the first load finishes.
     */
    protected List<Conversation> chats;
    boolean showSuperButton;
    protected List<Conversation> dialogues;
    private LinearLayout buttonsLayout;
    private TextView groupsButton;
    private TextView privatesButton;
    private TextView allButton;
    private TextView favsButton;
    private SharedPreferences prefs;
    private View rootView;
    private Context appContext;
    private boolean justRegistered;
    private ListView chatList;
    private int avatarId;
    private int selectedTextColor;
    private int unselectedTextColor;
    /**
     * Unread counters for the tab labels. filterChats resets and recomputes both on every pass,
     * over all chats and not just the visible tab.
     */
    private int groupUnreadCount;
    private int privateUnreadCount;
    /**
     * Set by refresh() and consumed by the next local load, which then starts exactly one server
     * fetch through loadMyChats.
     */
    private boolean refreshRequested;
    /**
     * True while the avatar button is up or sliding up. It keeps show and hide from replaying the
     * same animation when scroll events repeat.
     */
    private boolean superButtonShown;
    /**
     * First visible row seen by the last scroll event. A larger new value means scrolling down,
     * which hides the button; a smaller one means scrolling up, which shows it.
     */
    private int lastFirstVisibleItem;
    /**
     * Current tab, held as one of the Conversation tag values. filterChats treats null or empty as
     * the all tag.
     */
    private String filter;
    private RelativeLayout superpowerLayout;
    private ImageView superpowerAvatar;
    private AntiChatDatabase chatStorage;
    private ParseUser currentUser;
    /**
     * True from onViewCreated until onDestroyView. refreshDialogues binds a new adapter only while
     * it is set.
     */
    private boolean viewCreated;
    private boolean hasError;

    /**
     * Time of the last fetch that brought new chats without error. loadMyChats may raise its
     * request bound up to this value.
     */
    private Date lastSuccessDate;
    /**
     * Lower time bound sent to getMyChats as "laterThen". It is recomputed on every fetch.
     */
    private Date requestDate;
    private SwipeRefreshLayout swipeRefresh;
    private FragmentActivity activity;

    /**
     * Reset at the start of each fetch and set when the response holds at least one chat object.
     * refreshDialogues and handleChatsResult read it.
     */
    private boolean hasNewChats;
    private List<ParseQuery<ParseObject>> runningQueries;

    /**
     * With fullReload false, lastRequestOk lets loadMyChats use lastSuccessDate as its bound. With
     * fullReload true, both the newest-chat bound and the last-success bound are ignored, and
     * handleChatsResult fetches again after new chats arrive.
     */
    private boolean lastRequestOk;
    private boolean fullReload;
    /**
     * Counts delayed retries for error code 209 in handleChatsResult, capped at 3.
     */
    private int sendRetries = 0;

    private Tracker tracker;

    /**
     * DIAL_UPDATE forces a local reload followed by a server fetch. DIAL_POP_LOCAL reloads only
     * from the database. Any exception, including one from a null action, is printed and
     * swallowed.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("chat.anti.DIAL_UPDATE")) {
                    DialoguesFragment.this.reloadNeeded = true;
                    DialoguesFragment.this.refresh();
                } else if (action.equals("chat.anti.DIAL_POP_LOCAL")) {
                    DialoguesFragment.this.reloadNeeded = true;
                    DialoguesFragment.this.loadChats();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * True when the swipe gesture started the load. The spinner then stays up after the local pass
     * and stops only when getMyChats answers. Becoming visible resets it.
     */
    private boolean pullToRefresh = false;

    /**
     * Clock time in milliseconds of the last checkChats call, used by the 10-second throttle in
     * loadChats.
     */
    private long lastLoadTime = 0L;
    /**
     * Retries of getMyChats after error code 209. At most 3 are made, each 3 s after the failure.
     */
    private int cloudRetries = 0;

    /**
     * Runs before any view exists, so it only resolves the activity, application context, database
     * singleton and analytics tracker. A "my chats" screen view is sent each time the fragment is
     * created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewCreated = false;
        activity = getActivity();

        appContext = activity.getApplicationContext();
        chatStorage = AntiChatDatabase.getInstance(activity);

        dialogues = new ArrayList<>();

        //Analytics

        tracker = ((MainApplication) activity.getApplication()).getTracker();

        tracker.setScreenName("my chats");

        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Inflates the list layout. rootView is kept so applyTheme can recolour the whole page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_main, container, false);
        return rootView;

    }

    /**
     * Looks up the views and wires every listener before checking the session. If there is no
     * current user it logs out at once, and prefs, chatList and the list listeners stay unset.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeDialogues);
        superpowerAvatar = (ImageView) view.findViewById(R.id.superpower_avatar);
        superpowerLayout = (RelativeLayout) view.findViewById(R.id.superpower_layout);

        allButton = (TextView) view.findViewById(R.id.select_all);
        groupsButton = (TextView) view.findViewById(R.id.select_groups);
        privatesButton = (TextView) view.findViewById(R.id.select_privates);
        favsButton = (TextView) view.findViewById(R.id.select_favs);
        buttonsLayout = (LinearLayout) view.findViewById(R.id.buttons_layout);
        // Set before the user check, so refreshDialogues may bind an adapter as soon as chats
        // exist.
        viewCreated = true;

        // A tab tap first sets filter and the button colours, then re-filters the chats list
        // already in memory; the database is not read again.
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialoguesFragment.this.selectAll();
                DialoguesFragment.this.refreshDialogues();

            }
        });

        groupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialoguesFragment.this.selectGroups();
                DialoguesFragment.this.refreshDialogues();

            }
        });

        privatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialoguesFragment.this.selectPrivates();
                DialoguesFragment.this.refreshDialogues();

            }
        });

        favsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialoguesFragment.this.selectFavs();
                DialoguesFragment.this.refreshDialogues();

            }
        });

        // A long press on Favourites asks whether to clear every favourite. On OK the database is
        // cleared on a worker thread, then the UI thread switches to All and reloads, because the
        // favourites tab would now be empty.
        favsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setTitle(getString(R.string.CLEAR_ALL) + "?");

                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (currentUser != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    chatStorage.clearFavourites(DialoguesFragment.this.currentUser.getObjectId());

                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialoguesFragment.this.selectAll();
                                            DialoguesFragment.this.loadChats();
                                        }
                                    });
                                }
                            }).start();

                        }
                    }
                });

                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.CANCEL),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                alertDialog.show();

                // Returning false reports the long press as not consumed.
                return false;
            }
        });

        // A long press on All, Groups or Privates asks to mark every chat of that kind read. The
        // button's localized label is passed to the database as the filter name.
        allButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                markAllAsRead(activity.getString(R.string.CHATS_ALL));
                return false;
            }
        });

        groupsButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                markAllAsRead(activity.getString(R.string.CHATS_GROUP));
                return false;
            }
        });

        privatesButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                markAllAsRead(activity.getString(R.string.CHATS_PRIVATE));
                return false;
            }
        });

        // Null means there is no usable session, so the user is sent back to the login screen.
        currentUser = AppHelper.getCurrentUser(activity.getApplicationContext());

        if (currentUser == null) {
            DialoguesFragment.this.logOut();
        } else {
            // prefs is assigned only on this path. loadChats later uses it to write the
            // just-registered flag.
            prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);

            // Tapping the floating avatar opens the user's own profile. avatarId is the value set
            // by loadAvatar's thread, so it can be 0 if that thread has not finished.
            superpowerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DialoguesFragment.this.activity, ProfileView.class);
                    intent.putExtra("userId", currentUser.getObjectId());
                    intent.putExtra("avatar", avatarId);
                    startActivity(intent);
                }
            });

            loadAvatar();

            chatList = getListView();
            // pullToRefresh is set before refresh() so that loadChats keeps the spinner running
            // through the server round.
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    DialoguesFragment.this.pullToRefresh = true;
                    DialoguesFragment.this.refresh();
                }
            });

            chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Rows whose chat id contains the find-more or start-a-chat string open the
                    // public or contacts page instead of a chat. That works only when the host is
                    // MainSliderActivity; otherwise the tap does nothing.
                    final Conversation chat = (Conversation) chatList.getItemAtPosition(position);
                    String chatId = chat.getChatId();

                    MainSliderActivity mainActivity = null;
                    if (activity instanceof MainSliderActivity) {
                        mainActivity = (MainSliderActivity) activity;

                    }

                    if (chatId != null) {
                        if (chatId.contains(activity.getString(R.string.FIND_MORE_CHATS))) {
                            if (mainActivity != null) mainActivity.showPublicPage();
                        } else if (chatId.contains(activity.getString(R.string.START_A_CHAT))) {
                            if (mainActivity != null) mainActivity.showContactsPage();
                        } else {
                            AppHelper.openChat(chat, activity);
                        }
                    }
                }
            });

            registerForContextMenu(chatList);
            chatList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                @Override
                public void onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo contextMenuInfo) {
                    // Stops reloads from replacing the adapter while the menu is open.
                    // onContextItemSelected or Cancel turns reloads back on.
                    reloadNeeded = false;
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
                    Conversation chat = (Conversation) chatList.getItemAtPosition(info.position);
                    String guestId = chat.getGuestId();
                    // Rows whose guest id holds either navigation string get no header and no
                    // items, so their long press shows nothing.
                    if (!(guestId.contains(activity.getString(R.string.FIND_MORE_CHATS)) ||
                            guestId.contains(activity.getString(R.string.START_A_CHAT)))) {
                        contextMenu.setHeaderIcon(R.mipmap.logo);

                        contextMenu.setHeaderTitle(AppHelper.toSpannable(AppHelper.buildConversationName(chat.getFounderId(), chat.getGuestId(), chat.getFounderName(), chat.getPrivateFlag(),
                                chat.getPublicFlag(), chat.getGuestName(), currentUser.getObjectId()), activity.getApplicationContext()));

                        // Item ids are 1 hide, 2 leave group (groups, private flag 0), 4 delete
                        // (privates, flag 1), 5 toggle favourite and 20 cancel.
                        // onContextItemSelected switches on these exact ids.
                        contextMenu.add(1, 1, 1, DialoguesFragment.this.activity.getString(R.string.HIDE_CHAT));
                        if (chat.getPrivateFlag() == 0) {
                            contextMenu.add(1, 2, 2, DialoguesFragment.this.activity.getString(R.string.EXIT_GROUP));

                        } else if (chat.getPrivateFlag() == 1) {
                            contextMenu.add(1, 4, 4, DialoguesFragment.this.activity.getString(R.string.DELETE_ALERT));
                        }

                        // A favourite value of 0 offers "favourite"; any other value offers
                        // "unfavourite".
                        int isFav = chat.getFavourite();

                        String favTitle = DialoguesFragment.this.activity.getString(R.string.UNFAVOURITE);

                        if (isFav == 0) {
                            favTitle = DialoguesFragment.this.activity.getString(R.string.FAVOURITE);
                        }
                        contextMenu.add(1, 5, 5, favTitle);

                        contextMenu.add(1, 20, 20, DialoguesFragment.this.activity.getString(R.string.CANCEL));
                    }
                }

            });

            chatList.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Only changes of the first visible row count. Going from row 3 to row 5 hides
                    // the button, going from 5 to 4 shows it, and small scrolls within one row do
                    // nothing.
                    if (firstVisibleItem != lastFirstVisibleItem) {

                        if (firstVisibleItem > lastFirstVisibleItem) {
                            hideSuperButtonView();

                        } else if (firstVisibleItem < lastFirstVisibleItem) {
                            showSuperButtonView();

                        }

                        lastFirstVisibleItem = firstVisibleItem;
                    }
                }
            });

            // Must run before selectAll, because applyTheme fills selectedTextColor and
            // unselectedTextColor; until then both are 0 and the tab text would be given that
            // colour.
            applyTheme();

            selectAll();

            // Defaults to true when the per-user key is absent, so a user with no stored flag is
            // treated as just registered.
            justRegistered = prefs.getBoolean("justreg_" + currentUser.getObjectId(), true);
        }

        // The lite flavour fetches here at once. Other flavours fetch from setUserVisibleHint when
        // the page becomes visible.
        if (AppHelper.getFlavor().equals("lite")) {
            refresh();
        }

    }

    /**
     * Outside lite only the new-chat item is shown; the lite flavour hides that one too, so all
     * five items are hidden.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.findItem(R.id.new_chat).setVisible(true);
        menu.findItem(R.id.topchatssearch).setVisible(false);
        menu.findItem(R.id.contactSearch).setVisible(false);
        menu.findItem(R.id.new_contact).setVisible(false);
        menu.findItem(R.id.createGroupChat).setVisible(false);

        if (AppHelper.getFlavor().equals("lite")) {
            menu.findItem(R.id.new_chat).setVisible(false);
            menu.findItem(R.id.topchatssearch).setVisible(false);
            menu.findItem(R.id.contactSearch).setVisible(false);
            menu.findItem(R.id.new_contact).setVisible(false);
            menu.findItem(R.id.createGroupChat).setVisible(false);
        }
    }

    /**
     * Confirmation dialog for mark-all-read. The title and message reuse the same string, with the
     * chosen tab's label appended to the message. OK closes the dialog and starts the update.
     */
    private void markAllAsRead(final String filterString) {

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setIcon(R.mipmap.logo);

        alertDialog.setTitle(activity.getString(R.string.mf_mark_as_read_title) + "?");

        alertDialog.setMessage(activity.getString(R.string.mf_mark_as_read_title) + ": " + filterString + "?");

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                markReadOnServer(filterString);
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    /**
     * Updates read flags in the local database on a worker thread, then reloads on the UI thread
     * so the unread counts in the tab labels are recomputed.
     */
    private void markReadOnServer(final String filterName) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                chatStorage.markChatsRead(filterName, currentUser.getObjectId());

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadChats();
                    }
                });
            }
        }).start();
    }

    /**
     * Re-reads "show_super_button" (default true) on each call. superButtonShown is set at once,
     * so further calls during the 500 ms delay queue no second animation. The button then slides
     * up from 500 px below over 300 ms.
     */
    private void showSuperButtonView() {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            showSuperButton = prefs.getBoolean("show_super_button", true);

            if (showSuperButton && !superButtonShown) {
                superButtonShown = true;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            superpowerLayout.setVisibility(View.VISIBLE);

                            TranslateAnimation anim = new TranslateAnimation(0, 0, 500, 0);
                            anim.setDuration(300);
                            // fillAfter keeps the end position once the animation finishes.
                            anim.setFillAfter(true);
                            superpowerLayout.startAnimation(anim);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, 500);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses the showSuperButton value cached by the last show call. The button slides 500 px down
     * over 300 ms, and once that time has passed the animation is cleared and the view set to
     * GONE, so it no longer takes touches at its old place.
     */
    private void hideSuperButtonView() {
        if (showSuperButton && superButtonShown) {
            superButtonShown = false;
            TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 500);
            anim.setDuration(300);
            anim.setFillAfter(true);
            superpowerLayout.startAnimation(anim);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    superpowerLayout.clearAnimation();
                    superpowerLayout.setVisibility(View.GONE);

                }
            }, 300);
        }
    }

    /**
     * Reads the avatar id and profile accessories from the database on a worker thread, then
     * composes the bitmap on the UI thread at scale 0.55. An avatar id of 0 leaves the image as it
     * was, but the button is still shown.
     */
    private void loadAvatar() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (currentUser != null) {
                    avatarId = currentUser.getInt("avatar");
                    if (currentUser != null) avatarId = AppHelper.getAvatarId(currentUser);

                    final List<String> avatarTags = chatStorage.loadProfile(currentUser.getObjectId(), currentUser.getObjectId()).getAccessories();

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (avatarId != 0) {
                                Bitmap bmp = AvatarCache.composeAvatar(avatarId, avatarTags, activity, 0.55f, 2, null);
                                superpowerAvatar.setImageBitmap(bmp);
                            }

                            showSuperButtonView();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Turns autologin off with a synchronous commit, logs out the Parse user and detaches this
     * device's installation from it. It then opens the login screen with CLEAR_TOP and finishes
     * the host activity.
     */
    private void logOut() {
        AppHelper.showMessage(activity, activity.getString(R.string.PLEASE_TRY_LOGIN_AGAIN), 3);

        SharedPreferences prefs = DialoguesFragment.this.appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("autologin", false);
        prefsEditor.commit();

        ParseUser.logOut();

        unsubscribeInstallation();
        Intent intent = new Intent(activity, LoginActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);

        activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        activity.finish();
    }

    /**
     * Fragments in the same activity all receive context item callbacks until one returns true.
     * The visibility check lets only the shown page act, and false passes the item on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (getUserVisibleHint()) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            int menuItemId = item.getItemId();
            int index = info.position;

            reloadNeeded = true;

            try {
                final Conversation chat = (Conversation) chatList.getItemAtPosition(index);
                switch (menuItemId) {
                    case 1:
                        hideChat(chat);
                        break;
                    // A public group is only hidden; leaving through AppHelper is used only when
                    // the public flag is 0.
                    case 2:
                        if (chat.getPrivateFlag() == 0) {
                            if (chat.getPublicFlag() == 0) {
                                AppHelper.exitGroupChat(chat.getGuestName(), chat.getChatId(), activity, DialoguesFragment.this);
                            } else {
                                hideChat(chat);
                            }
                        }
                        break;
                    case 4:
                        confirmDeleteChat(chat);
                        break;
                    // Toggles the favourite on a worker thread. When the last favourite is removed
                    // the UI switches to All, since filterChats will then hide the favourites tab.
                    // loadChats posts its own UI work, so it can be called from this thread.
                    case 5:

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (chat.getFavourite() == 1) {
                                    chatStorage.removeFavourite(chat.getChatId(), currentUser.getObjectId());

                                    if (chatStorage.loadFavourites(currentUser.getObjectId()).isEmpty()) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialoguesFragment.this.selectAll();
                                            }
                                        });
                                    }
                                } else {
                                    chatStorage.addFavourite(chat.getChatId(), currentUser.getObjectId());
                                }
                                loadChats();
                            }
                        }).start();

                        break;
                    // Cancel only turns reloads back on after the menu cleared them.
                    case 20:
                        reloadNeeded = true;
                        break;
                    default:
                        break;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * A non-public chat is deleted from the local database; a public one is blocked there instead.
     * Both paths reload the list.
     */
    private void hideChat(final Conversation chat) {
        if (chat.getPublicFlag() == 0) {
            removeChatLocally(chat);
        } else {
            archiveChat(chat);
        }
    }

    /**
     * Blocks the chat for this user in the local database, then reloads so it drops out of the
     * list.
     */
    private void archiveChat(final Conversation chat) {
        try {

            chatStorage.blockDialogue(chat.getChatId(), currentUser.getObjectId());

            reloadNeeded = true;
            loadChats();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On OK, calls the "exitPrivateChat" cloud function with the chat id, app version code and
     * flavour, and removes the chat locally only when that call succeeds. A row named with the
     * start-a-chat string skips the server and is removed at once.
     */
    private void confirmDeleteChat(final Conversation chat) {

        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setIcon(R.mipmap.logo);

        alertDialog.setTitle(activity.getString(R.string.DELETE_ALERT));

        SpannableString title = AppHelper.toSpannable(AppHelper.buildConversationName(chat.getFounderId(), chat.getGuestId(), chat.getFounderName(), chat.getPrivateFlag(),
                chat.getPublicFlag(), chat.getGuestName(), currentUser.getObjectId()), activity.getApplicationContext());

        alertDialog.setMessage(activity.getString(R.string.DELETE_ALERT) + " \"" + title + "\"?");

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                AppHelper.showProgress(DialoguesFragment.this.activity);

                HashMap<String, Object> params = new HashMap<>();

                params.put("chat", chat.getChatId());
                params.put("v", String.valueOf(AppHelper.getVersionCode(DialoguesFragment.this.activity)));

                if ("lite".equals("teen")) {
                    params.put("teen", true);
                }
                params.put("androidFlavor", AppHelper.getFlavor());

                if (!chat.getGuestName().equals(activity.getString(R.string.START_A_CHAT))) {

                    ParseCloud.callFunctionInBackground("exitPrivateChat", params, new FunctionCallback<Object>() {
                        public void done(Object status, ParseException e) {
                            if (e == null) {
                                removeChatLocally(chat);
                            } else {
                                AppHelper.handleError(e, activity);
                            }

                            AppHelper.hideProgress(activity);
                        }
                    });

                } else {
                    removeChatLocally(chat);
                    AppHelper.hideProgress(activity);
                }

                // Set right away, before the cloud callback, so list updates resume while the call
                // is in flight.
                reloadNeeded = true;
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Hides the dialog and turns back on the reloads that were cleared when
                        // the menu was built.
                        alertDialog.hide();
                        reloadNeeded = true;
                    }
                });

        alertDialog.show();
    }

    /**
     * Deletes the chat from the local database for this user and reloads; database errors are
     * printed and the list is left as it was.
     */
    private void removeChatLocally(final Conversation chat) {
        try {
            chatStorage.deleteDialogue(chat.getChatId(), currentUser.getObjectId());

            reloadNeeded = true;
            loadChats();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a server fetch after the next local load. If reloadNeeded is false no load happens
     * now, and the request waits for a later load.
     */
    public void refresh() {
        this.refreshRequested = true;
        loadChats();
    }

    /**
     * Runs only when reloads are allowed and both the activity and the user are known. The spinner
     * starts on the UI thread, and all database work happens on a new worker thread.
     */
    private void loadChats() {
        if (reloadNeeded && activity != null && currentUser != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startRefreshing();
                }

            });
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isLiteVersion = AppHelper.getFlavor().equals("lite");
                    // For a non-lite build, the first load after registration stores false
                    // under "justreg_<userId>" and then runs onJustRegistered. The field is then
                    // cleared too, so this happens only once per user.
                    if (justRegistered && !isLiteVersion) {
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        prefsEditor.putBoolean("justreg_" + currentUser.getObjectId(), false);
                        prefsEditor.apply();

                        AppHelper.onJustRegistered(activity);

                        justRegistered = false;
                    }

                    List<Conversation> loadedConversations;
                    loadedConversations = chatStorage.loadUserDialogues(currentUser.getObjectId(), false);


                    long currentMillis = (new Date()).getTime();
                    loadedConversations = chatStorage.decryptConversations(loadedConversations, currentUser.getObjectId());
                    // checkChats runs at most once every 10 seconds. Any load inside that window
                    // skips it and does not update lastLoadTime.
                    if (currentMillis - lastLoadTime > 10 * 1000) {
                        lastLoadTime = currentMillis;

                        if (currentUser != null)
                            AppHelper.checkChats(loadedConversations, activity, currentUser.getObjectId());
                    }

                    // Shared with refreshDialogues, which reads it later on the UI thread.
                    chats = loadedConversations;

                    if (chats != null) {
                        chats = AppHelper.mergeChats(chats, currentUser.getObjectId(), activity);

                        refreshDialogues();

                        // Loads not started by a swipe stop the spinner now. Swipe loads keep it
                        // running until getMyChats answers.
                        if (!pullToRefresh) stopRefreshing();

                        // The flag is cleared before posting, so a second load that finishes in
                        // the meantime starts no extra fetch. The fetch runs on the UI thread
                        // because it works with the spinner.
                        if (refreshRequested) {
                            refreshRequested = false;
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadMyChats(false);
                                    }

                                });
                            }
                        }
                    }

                }
            }).start();
        }
    }

    /**
     * Posts to the UI thread and does nothing when chats is null or empty, so the previous adapter
     * stays. The scroll place is saved as the first visible row and its top offset below the
     * padding: row 7 scrolled 20 px under zero padding gives index 7 and top -20, restored after
     * rebinding.
     */
    private void refreshDialogues() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {


                if (chats != null && !chats.isEmpty()) {
                    int index = chatList.getFirstVisiblePosition();

                    View v = chatList.getChildAt(0);
                    int top = (v == null) ? 0 : (v.getTop() - chatList.getPaddingTop());

                    List<Conversation> filteredChats = filterChats();

                    // The favourites tab skips decorateChats; every other tab is decorated before
                    // ordering.
                    if (filter != null && !filter.equals(Conversation.Companion.getFavesTag()))
                        filteredChats = AppHelper.decorateChats(filteredChats, currentUser.getObjectId());

                    if (currentUser != null)
                        filteredChats = AppHelper.orderChats(filteredChats, currentUser.getObjectId());

                    // When no user is cached, the user is loaded asynchronously and the captured
                    // list is bound in the callback; a null user leaves the list unbound.
                    if (viewCreated) {

                        if (currentUser != null) {
                            updateAdapter(filteredChats);
                        } else {
                            final List<Conversation> chatsToShow = filteredChats;
                            AppHelper.loadCurrentUser(new UserLoadListener() {
                                @Override
                                public void onUserLoaded(ParseUser user) {
                                    if (user != null) {
                                        currentUser = user;

                                        updateAdapter(chatsToShow);
                                    }
                                }

                            });
                        }
                    }
                    chatList.setSelectionFromTop(index, top);

                    // A fetch that brought new chats stops the spinner here, once the new rows are
                    // bound.
                    if (hasNewChats) stopRefreshing();
                }
            }
        });
    }

    /**
     * Group chats (private flag 0) whose lowercase name contains "ban or not" or "reports" have
     * their ids sent in one "compressPhotos" call on each rebind; no call is made when none match.
     * The list is then de-duplicated and bound to a new adapter.
     */
    private void updateAdapter(final List<Conversation> filteredChats) {

        List<String> chatIds = new ArrayList<>();

        for (Conversation conv : filteredChats) {
            int chatType = conv.getPrivateFlag();
            String guestName = conv.getGuestName();
            String chatId = conv.getChatId();

            if (chatType == 0 && guestName != null) {
                guestName = guestName.toLowerCase();
                if (guestName.contains("ban or not") || guestName.contains("reports")) {
                    chatIds.add(chatId);
                }
            }
        }

        if (!chatIds.isEmpty()) {
            HashMap<String, Object> photoParams = new HashMap<>();
            photoParams.put("compressPhotos", chatIds);
            AppHelper.callFunction(activity, "compressPhotos", photoParams);
        }

        List<Conversation> resultConversations = removeDuplicates(filteredChats);

        ChatAdapter adapter = new ChatAdapter(activity, resultConversations, 346);
        if (currentUser != null) adapter.setCurrentUser(currentUser);

        chatList.setAdapter(adapter);
    }

    /**
     * Keeps the first chat for each id in the original order. Ids A, B, A, C give A, B, C and log
     * 1 removed. The list lookup makes this quadratic in the number of chats.
     */
    private List<Conversation> removeDuplicates(List<Conversation> oldList) {
        List<String> ids = new ArrayList<>();
        List<Conversation> newList = new ArrayList<>();

        for (Conversation chat : oldList) {
            String chatId = chat.getChatId();
            if (!ids.contains(chatId)) {
                ids.add(chatId);
                newList.add(chat);
            }
        }

        Log.i("filter_duplicate", "removed dialogues: " + (oldList.size() - newList.size()));

        return newList;
    }

    /**
     * Builds the chats for the current tab in one pass. The same pass counts unread chats of every
     * kind and records whether any favourite exists, which drives the favourites tab and the count
     * suffixes on the labels.
     */
    private List<Conversation> filterChats() {
        List<Conversation> filteredChats = new ArrayList<>();

        boolean hasFavs = false;

        privateUnreadCount = 0;
        groupUnreadCount = 0;

        if (filter == null || filter.equals("")) {
            filter = Conversation.Companion.getAllTag();
        }

        for (Conversation chat : chats) {
            int chatType = chat.getPrivateFlag();
            int favourite = chat.getFavourite();

            // hasFavs is checked over all chats, so the favourites tab stays visible on any tab
            // while at least one favourite exists.
            if (favourite == 1) hasFavs = true;

            int isChatRead = chat.getReadFlag();

            if (filter.equals(Conversation.Companion.getAllTag())) {
                filteredChats.add(chat);
            } else if (filter.equals(Conversation.Companion.getGroupsTag())) {
                if (chatType == 0) {
                    filteredChats.add(chat);
                }
            } else if (filter.equals(Conversation.Companion.getPrivatesTag())) {
                if (chatType == 1) {
                    filteredChats.add(chat);
                }
            } else if (filter.equals(Conversation.Companion.getFavesTag())) {
                if (favourite == 1) {
                    filteredChats.add(chat);
                }
            }

            // A chat counts as unread only when getReadFlag() is 0. Type 0 counts as group and any
            // other type counts as private, even though the privates filter itself only accepts
            // type 1.
            if (isChatRead == 0) {
                if (chatType == 0) {
                    groupUnreadCount++;
                } else {
                    privateUnreadCount++;
                }
            }

        }

        if (hasFavs) {
            showFavsButton();
        } else {
            hideFavsButton();
        }

        // The count is appended in parentheses only when above zero: 2 unread groups and 3 unread
        // privates give All(5), Groups(2) and Privates(3), while zero leaves the bare label.
        String allString = (privateUnreadCount + groupUnreadCount) > 0 ? appContext.getString(R.string.CHATS_ALL) + "(" + String.valueOf(privateUnreadCount + groupUnreadCount) + ")" : appContext.getString(R.string.CHATS_ALL);
        allButton.setText(allString);

        String groupsString = groupUnreadCount > 0 ? appContext.getString(R.string.CHATS_GROUP) + "(" + String.valueOf(groupUnreadCount) + ")" : appContext.getString(R.string.CHATS_GROUP);
        groupsButton.setText(groupsString);

        String privatesString = privateUnreadCount > 0 ? appContext.getString(R.string.CHATS_PRIVATE) + "(" + String.valueOf(privateUnreadCount) + ")" : appContext.getString(R.string.CHATS_PRIVATE);
        privatesButton.setText(privatesString);

        return filteredChats;
    }

    /**
     * Requests chats newer than a bound. The bound starts at account creation minus 7 days
     * (604,800,000 ms, which still fits in int). With more than 4 chats and no full reload it
     * becomes the first chat's creation time minus 500 ms, and after a good request it is raised
     * to lastSuccessDate if that is later.
     */
    private void loadMyChats(final boolean nextPage) {

        if (pullToRefresh) startRefreshing();

        AppHelper.countParseRequest(activity);

        hasError = false;
        hasNewChats = false;

        currentUser = AppHelper.getCurrentUser(activity.getApplicationContext());
        if (currentUser != null) {
            long laterDate = currentUser.getCreatedAt().getTime() - 7 * 24 * 60 * 60 * 1000;
            requestDate = new Date(laterDate);

            // Example: first chat created at 5,000,000 ms gives a bound of 4,999,500 ms. If
            // lastSuccessDate is 6,000,000 ms and the last request was ok, 6,000,000 is sent
            // instead.
            if (chats != null && chats.size() > 4 && !fullReload) {
                long chatUpdate = chats.get(0).getCreatedAt().getTime();
                requestDate = new Date(chatUpdate - 500);
            }

            if (lastRequestOk && lastSuccessDate != null && !fullReload) {
                if (requestDate != null && requestDate.compareTo(lastSuccessDate) < 0)
                    requestDate = lastSuccessDate;
            }

            HashMap<String, Object> params = new HashMap<>();
            params.put("laterThen", requestDate);
            params.put("v", String.valueOf(AppHelper.getVersionCode(activity.getApplicationContext())));
            if ("lite".equals("teen")) {
                params.put("teen", true);
            }
            params.put("androidFlavor", AppHelper.getFlavor());

            Log.i("getMyChats_debug", "start request");
            ParseCloud.callFunctionInBackground("getMyChats", params, new FunctionCallback<Object>() {
                public void done(Object response, ParseException e) {

                    if (e == null) {

                        Log.i("getMyChats_debug", "request ok");

                        // Only an ArrayList counts as a result, and only when it is non-empty and
                        // its first element is not a ParseUser. Otherwise hasNewChats stays false
                        // and nothing is synced.
                        if (response instanceof ArrayList<?>) {

                            List<ParseObject> result = (ArrayList<ParseObject>) response;

                            if (result != null && !result.isEmpty() && !(result.get(0) instanceof ParseUser)) {

                                hasNewChats = true;

                                handleChatsResult(result, e);
                            }
                        }

                        // On success the spinner stops whether or not anything new arrived.
                        stopRefreshing();
                    } else {
                        Log.i("getMyChats_debug", "error: " + e.getMessage());

                        // Error code 209 is retried after 3 s, at most 3 times in all. Any other
                        // error stops the spinner and goes to AppHelper's error handler.
                        if (e.getCode() == 209) {
                            if (cloudRetries < 3) {
                                cloudRetries = cloudRetries + 1;

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadMyChats(false);
                                    }
                                }, 3000);
                            } else {
                                stopRefreshing();
                            }
                        } else {
                            stopRefreshing();
                            AppHelper.handleError(e, activity);
                        }
                    }
                }
            });
        }

    }

    /**
     * Reached from loadMyChats only with a null exception. If reloads are allowed, the result is
     * synced into the database on a worker thread and the list is loaded again from there. It also
     * records the success time that later bounds the next fetch.
     */
    private void handleChatsResult(final List<ParseObject> result, ParseException e) {
        if (activity != null) {
            currentUser = AppHelper.getCurrentUser(activity.getApplicationContext());
        }

        if (currentUser != null) {
            if (e == null) {
                if (reloadNeeded) {
                    if (!result.isEmpty()) {
                        long startTime = (new Date()).getTime();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                chatStorage.syncDialogues(null, result, currentUser.getObjectId());

                                loadChats();
                            }
                        }).start();
                    }
                }

            } else {
                hasError = true;
                if (e.getCode() == 209 && sendRetries < 3) {
                    sendRetries = sendRetries + 1;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadMyChats(false);
                        }
                    }, 2000);
                } else {
                    AppHelper.handleError(e, activity);
                }
            }
            // A fetch that brought chats without error stamps lastSuccessDate with the current
            // time, which the next loadMyChats may use as its bound.
            if (hasNewChats) {
                if (!hasError) {
                    lastSuccessDate = new Date();
                    lastRequestOk = true;
                } else {
                    lastRequestOk = false;
                }

                if (fullReload) {
                    loadMyChats(false);
                }
            }

            // When reloads are paused the sync above is skipped, so the spinner is stopped here
            // instead.
            if (!reloadNeeded) stopRefreshing();
        }
    }

    /**
     * Posting to the layout runs setRefreshing on the UI thread, so this can be called from the
     * worker threads in loadChats. A null layout throws inside the try and is only printed.
     */
    private void stopRefreshing() {
        try {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tries the direct call first and, if it throws, posts the same call to the layout's queue.
     */
    private void startRefreshing() {
        try {
            swipeRefresh.setRefreshing(true);
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                swipeRefresh.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(true);
                    }
                });
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Called by the pager and by onResume, and does nothing until a user is known. Visible:
     * reloads are allowed, pullToRefresh is reset, the theme and button are refreshed, the
     * appearance events are logged and non-lite flavours fetch. Hidden: queries in runningQueries
     * are cancelled one by one.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (currentUser != null) {
            if (isVisibleToUser) {
                reloadNeeded = true;
                pullToRefresh = false;
                if (viewCreated) {
                    applyTheme();
                    showSuperButtonView();
                    com.analytics.events.EventLogger.logEvent("Chats_DidAppear");
                    AppsFlyerLib.getInstance().trackEvent(activity, "Chats_DidAppear", null);

                    if (!AppHelper.getFlavor().equals("lite")) refresh();
                }
            } else {
                if (runningQueries != null && !runningQueries.isEmpty()) {
                    for (ParseQuery<ParseObject> query : runningQueries) {
                        try {
                            query.cancel();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads "theme_toggle", defaulting to the dark value. Dark gives the background colour and
     * anything else gives white on the list, tab bar and root view. It also caches the tab text
     * colours used by the select methods.
     */
    private void applyTheme() {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            String theme = prefs.getString("theme_toggle", activity.getString(R.string.theme_toggle_dark));


            if (theme.equals(activity.getString(R.string.theme_toggle_dark))) {
                chatList.setBackgroundColor(getResources().getColor(R.color.background));
                buttonsLayout.setBackgroundColor(getResources().getColor(R.color.background));

                rootView.setBackgroundColor(getResources().getColor(R.color.background));
            } else {
                chatList.setBackgroundColor(getResources().getColor(R.color.white));
                buttonsLayout.setBackgroundColor(getResources().getColor(R.color.white));

                rootView.setBackgroundColor(getResources().getColor(R.color.white));
            }

            selectedTextColor = getResources().getColor(R.color.mf_buttons_selected_text);
            unselectedTextColor = getResources().getColor(R.color.mf_buttons_unselected_text);

        } catch (Exception ex) {
            ex.printStackTrace();
            AppHelper.handleError(ex, activity);
        }
    }

    /**
     * With the favourites tab the tab bar's weight sum becomes 42 instead of 30, and Privates
     * takes the middle drawable because it is no longer the last tab. isAdded() guards
     * getResources(), which needs an attached fragment.
     */
    private void showFavsButton() {
        if (isAdded()) {
            buttonsLayout.setWeightSum(42);
            favsButton.setVisibility(View.VISIBLE);
            privatesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_chat_selector_middle));
        }
    }

    /**
     * Reverts to the three-tab layout: weight sum 30, favourites gone, and Privates drawn with the
     * right-end rounded drawable.
     */
    private void hideFavsButton() {
        if (isAdded()) {
            buttonsLayout.setWeightSum(30);
            favsButton.setVisibility(View.GONE);
            privatesButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.rounded_chat_selector_right));
        }
    }

    /**
     * Each select method sets filter even when the buttons are not yet found and skips only the
     * styling. Callers follow with refreshDialogues, or the next load applies the filter.
     */
    private void selectFavs() {
        filter = Conversation.Companion.getFavesTag();

        if (allButton == null || groupsButton == null || privatesButton == null || favsButton == null) {

        } else {
            allButton.setTextColor(unselectedTextColor);
            allButton.setSelected(false);

            groupsButton.setTextColor(unselectedTextColor);
            groupsButton.setSelected(false);

            privatesButton.setTextColor(unselectedTextColor);
            privatesButton.setSelected(false);

            favsButton.setTextColor(selectedTextColor);
            favsButton.setSelected(true);
        }
    }

    private void selectPrivates() {
        filter = Conversation.Companion.getPrivatesTag();


        if (allButton == null || groupsButton == null || privatesButton == null || favsButton == null) {

        } else {
            allButton.setTextColor(unselectedTextColor);
            allButton.setSelected(false);

            groupsButton.setTextColor(unselectedTextColor);
            groupsButton.setSelected(false);

            privatesButton.setTextColor(selectedTextColor);
            privatesButton.setSelected(true);

            favsButton.setTextColor(unselectedTextColor);
            favsButton.setSelected(false);
        }


    }

    private void selectGroups() {
        filter = Conversation.Companion.getGroupsTag();

        if (allButton == null || groupsButton == null || privatesButton == null || favsButton == null) {

        } else {


            allButton.setTextColor(unselectedTextColor);
            allButton.setSelected(false);

            groupsButton.setTextColor(selectedTextColor);
            groupsButton.setSelected(true);

            privatesButton.setTextColor(unselectedTextColor);
            privatesButton.setSelected(false);

            favsButton.setTextColor(unselectedTextColor);
            favsButton.setSelected(false);
        }
    }

    private void selectAll() {
        filter = Conversation.Companion.getAllTag();

        if (allButton == null || groupsButton == null || privatesButton == null || favsButton == null) {

        } else {


            allButton.setTextColor(selectedTextColor);
            allButton.setSelected(true);

            groupsButton.setTextColor(unselectedTextColor);
            groupsButton.setSelected(false);

            privatesButton.setTextColor(unselectedTextColor);
            privatesButton.setSelected(false);

            favsButton.setTextColor(unselectedTextColor);
            favsButton.setSelected(false);
        }


    }

    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Removes the "user" field from this device's installation and saves in the background; the
     * save result is ignored.
     */
    private void unsubscribeInstallation() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.remove("user");
        installation.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

            }
        });

    }

    /**
     * Stops refreshDialogues from binding adapters while the view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        viewCreated = false;
    }

    /**
     * Scrolls to the top, reloads the avatar and theme, allows reloads and registers the update
     * receiver. It then calls setUserVisibleHint(true) to run the visible path. Exceptions there
     * are printed, and the channel report below still runs.
     */
    @Override
    public void onResume() {
        super.onResume();

        try {

            if (chatList != null)
                chatList.setSelection(0);

            loadAvatar();
            applyTheme();
            reloadNeeded = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("chat.anti.DIAL_UPDATE");
            filter.addAction("chat.anti.DIAL_POP_LOCAL");
            filter.addAction("chat.anti.BAN_SCREEN");

            activity.registerReceiver(updateReceiver, filter);
            setUserVisibleHint(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Reports every loaded chat id as shown; nothing is reported before the first load.
        if (chats != null && !chats.isEmpty()) {

            List<String> channels = new ArrayList<>();

            for (Conversation chatItem : chats) {
                channels.add(chatItem.getChatId());
            }

            AppHelper.onChannelsShown(channels, activity);
        }
    }

    /**
     * Hides the button and reports loaded chat ids as hidden, leaving out those stored under
     * "ignored_pushes".
     */
    @Override
    public void onPause() {
        super.onPause();

        hideSuperButtonView();

        if (chats != null && !chats.isEmpty()) {
            List<String> channels = new ArrayList<>();

            List<String> ignoredPushes = new ArrayList<>();
            // The stored value is used only when it is a List; any other type is treated as no
            // ignored chats.
            Map<String, String> results = AppHelper.loadMap(activity, "ignored_pushes");

            if (results != null && results.containsKey("ignored_pushes")) {
                Object ignoredValue = results.get("ignored_pushes");
                if (ignoredValue instanceof List) {
                    List<String> ignored = (List<String>) ignoredValue;
                    if (!ignored.isEmpty()) {
                        ignoredPushes.addAll(ignored);
                    }
                }
            }

            for (Conversation conv : chats) {
                String chatId = conv.getChatId();
                if (!ignoredPushes.contains(chatId)) {
                    channels.add(chatId);
                }
            }

            AppHelper.onChannelsHidden(channels, activity);
        }
    }

    /**
     * Unregisters the receiver added in onResume; if it was never registered, the thrown exception
     * is printed and ignored.
     */
    @Override
    public void onStop() {
        super.onStop();

        try {
            activity.unregisterReceiver(updateReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the tab bar again; before the view exists this does nothing.
     */
    public void showButtons() {
        if (buttonsLayout != null)
            buttonsLayout.setVisibility(View.VISIBLE);
    }
}
