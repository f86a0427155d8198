/*
 * Runs the main screen: a ViewPager of public chats (page 0), messages (page 1) and contacts (page
 * 2), driven by action-bar tabs, or just the messages page in the lite flavor. onCreate either
 * sends the user to login or, once a ParseUser is known (at once or later through onUserLoaded),
 * calls initMainScreen, which registers push, builds the pager, tabs and search box and opens
 * messages. registerReceivers wires a broadcast receiver and a billing connection that later
 * finish the screen, jump to messages, show the ban screen or check super-power expiry. Lifecycle
 * hooks keep the static AppHelper flags and the "prefs" SharedPreferences in step, handle deep
 * links and notification intents, and back up favourites at most daily.
 */
package chat.anti.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import chat.anti.MainApplication;
import chat.anti.adapters.MainPagerAdapter;
import chat.anti.callbacks.BaseCallback;
import chat.anti.callbacks.UserLoadListener;
import chat.anti.dialogues.ContactsFragment;
import chat.anti.dialogues.DialoguesFragment;
import chat.anti.dialogues.TopChatsFragment;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.ChatActions;
import chat.anti.helpers.ServerSetup;
import chat.anti.helpers.UpdateChecker;
import chat.anti.lite.BuildConfig;
import chat.anti.lite.R;
import chat.anti.model.Conversation;
import chat.anti.model.Profile2;
import chat.anti.settings.SettingsActivity;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UserLoadListener so AppHelper.loadCurrentUser can hand the user back through
 * onUserLoaded when none was cached at creation.
 */
public class MainSliderActivity extends ActionBarActivity implements UserLoadListener {

    private ActionBar actionBar;
    private ViewPager pager;
    private AntiChatDatabase chatStore;
    private ParseUser currentUser;
    private int pageIndex;
    private MainPagerAdapter pagerAdapter;
    /**
     * Public field; the search button, the text watcher and submitSearchText all read their query
     * text from it.
     */
    public EditText searchField;
    private RelativeLayout searchFrame;
    private ImageView hideSearchButton;
    private ImageView searchButton;
    /**
     * Read once from the "logged_in" preference in onCreate; handleBranchLink also requires it
     * before acting on a link.
     */
    private boolean loggedIn;
    /**
     * Comes from the "testcase" preference, re-read in onResume; markRegistrationPassed uses it to
     * choose between asking for gender and opening the profile on first login.
     */
    private boolean testCase;

    /**
     * Set when the billing service connects and cleared on disconnect; releaseResources unbinds
     * only while it is non-null.
     */
    com.android.vending.billing.IInAppBillingService billingService;
    private boolean firstLogin;

    private RelativeLayout banLayout;
    private TextView timeLeftText;
    private TextView reasonText;
    private Button rulesButton;
    private Button appealButton;
    private Button prisonButton;

    /**
     * Kept from onCreateOptionsMenu so showBanScreen can hide menu items later; it stays null
     * until the menu has been created.
     */
    private Menu optionsMenu;

    private com.google.android.gms.analytics.Tracker tracker;
    private MainApplication app;

    private LinearLayout fakeMiddle;
    private LinearLayout fakeRight;
    private LinearLayout fakeLeft;
    private LinearLayout fakeAvatar;
    /**
     * Time in ms of the latest keystroke on a searchable page; each delayed search compares
     * against it, so only the newest pending search can run.
     */
    private long lastSearchTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mainslideractivity);

        pageIndex = 0;
        pager = (ViewPager) findViewById(R.id.pager);
        banLayout = (RelativeLayout) findViewById(R.id.banScreen);
        timeLeftText = (TextView) findViewById(R.id.timeleft);
        reasonText = (TextView) findViewById(R.id.reason);
        rulesButton = (Button) findViewById(R.id.rules);
        appealButton = (Button) findViewById(R.id.appeal);
        prisonButton = (Button) findViewById(R.id.prison);

        rulesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the user agreement page for the locale the server uses.
                AppHelper.openUrl("http://site.example/" + ChatActions.getLocaleForServer() + "/useragreement.htm", MainSliderActivity.this);
            }
        });

        // The ban layout and its appeal and prison buttons start hidden; showBanScreen reveals the
        // layout, and each button appears only after its own server call returns.
        prisonButton.setVisibility(View.INVISIBLE);
        appealButton.setVisibility(View.INVISIBLE);
        banLayout.setVisibility(View.GONE);

        // The tracker is taken only when the application object is MainApplication; otherwise
        // tracker stays null.
        if (getApplication() instanceof MainApplication) {
            app = (MainApplication) getApplication();
            if(app!=null)
                tracker = app.getTracker();
        }

        // Defaults to false when the launching intent carries no "firstLogin" extra.
        firstLogin = getIntent().getBooleanExtra("firstLogin", false);
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        loggedIn = prefs.getBoolean("logged_in", false);
        // The database is taken from the application context, so it does not hold on to this
        // activity.
        chatStore = AntiChatDatabase.getInstance(getApplicationContext());
        currentUser = AppHelper.getCurrentUser(getApplicationContext());
        testCase = prefs.getBoolean("testcase", false);


        // Without the logged_in flag only the login screen is shown: no receivers, no contacts, no
        // main screen.
        if (!loggedIn) {
            AppHelper.showLogin(this);
        } else {
            // With no cached user, loadCurrentUser fetches one and initMainScreen runs later from
            // onUserLoaded; otherwise the screen is built right away.
            if (currentUser == null) {
                AppHelper.loadCurrentUser(this);
            } else {
                initMainScreen();
            }
            // Contacts and receivers are set up whether or not the user was cached.
            AppHelper.initContacts(this);
            registerReceivers();
        }


    }




    /**
     * Handles three app-internal actions: finish this activity, jump to the messages page, or
     * switch to the ban screen. Other actions match no case and are ignored; a null action makes
     * the String switch throw, and the catch logs it.
     */
    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            try {
                action = intent.getAction();
                switch (action){
                    case "chat.anti.FINISH_MSACTIVITY":
                        finish();
                        break;
                    case "chat.anti.BRING_MF_TOFRONT":
                        showMessagesPage();
                        break;
                    case "chat.anti.BAN_SCREEN":
                        showBanScreen();
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only when push is enabled: resets the shared active-dialogue id, registers actionReceiver
     * for its three actions and binds the in-app billing service. Because registration is
     * conditional, releaseResources wraps the matching unregister in a try block.
     */
    private void registerReceivers() {
        if(ServerSetup.pushEnabled) {

            // Writes the same "not_dialogue" value that onResume writes, meaning no chat is marked
            // active while this screen is up.
            AppHelper.activeDialogueId = "not_dialogue";
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("chat.anti.FINISH_MSACTIVITY");
            intentFilter.addAction("chat.anti.BRING_MF_TOFRONT");
            intentFilter.addAction("chat.anti.BAN_SCREEN");
            registerReceiver(actionReceiver, intentFilter);

            // setPackage makes the bind intent explicit to the com.android.vending package; a
            // failure to bind is caught and logged so startup continues without billing.
            Intent billingIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            billingIntent.setPackage("com.android.vending");
            try {
                bindService(billingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * On connect the binder is wrapped as the billing interface and handed to AppHelper, then the
     * user is refreshed from the server; the refreshed user drives the expiry check, the
     * alert-counter reset and the e-mail check below.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = com.android.vending.billing.IInAppBillingService.Stub.asInterface(service);
            AppHelper.setBillingService(MainSliderActivity.this, billingService);
            AppHelper.refreshUser(MainSliderActivity.this, new BaseCallback(){
                @Override
                public void onStart(Object data){
                    super.onStart(data);
                    if(data instanceof ParseUser){
                        currentUser = (ParseUser) data;
                        // superPowersActive is read from this first refresh and is used further
                        // down, independently of the expiry branch.
                        boolean superPowersActive = currentUser.getBoolean("isVIP");
                        Date vipExpDate = currentUser.getDate("vipExpDate");
                        // A past vipExpDate starts a chain at most once per activity instance:
                        // restore purchases, refresh the user again, then maybe show the expiry
                        // alert.
                        if(vipExpDate!=null && vipExpDate.before(new Date()) && !expiredAlertShown){
                            expiredAlertShown = true;
                            AppHelper.restorePurchases(MainSliderActivity.this, billingService, false, true, new BaseCallback(){
                                @Override
                                public void onStart(Object userData){
                                    AppHelper.refreshUser(MainSliderActivity.this, new BaseCallback(){
                                        @Override
                                        public void onStart(Object userDataTwo){
                                            if(userDataTwo instanceof ParseUser){
                                                currentUser = (ParseUser) userDataTwo;
                                                SharedPreferences prefs = getSharedPreferences("prefs", 0);
                                                int launch = prefs.getInt("launch", 0);
                                                // isVip holds the result of
                                                // AppHelper.superPowersExpired, taken from the user
                                                // after the purchase restore.
                                                boolean isVip = AppHelper.superPowersExpired(currentUser, MainSliderActivity.this);
                                                int alertsShown = prefs.getInt("seenSPexpiredAlert", 0);
                                                // The alert appears only on launches that are
                                                // multiples of 5 and while fewer than 5 alerts were
                                                // seen; e.g. launch 10 with 2 seen shows it and the
                                                // count becomes 3, launch 12 does not. A launch
                                                // value of 0 also passes the modulo test.
                                                if(isVip && (launch % 5) == 0 && alertsShown < 5){
                                                    showSuperPowersExpired();
                                                }
                                            }
                                        }
                                    });
                                }
                            });
                        }
                        // An active isVIP flag resets the seen-alert counter, so a later expiry
                        // can again show the alert up to 5 times.
                        if(superPowersActive){
                            SharedPreferences prefs = getSharedPreferences("prefs", 0);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putInt("seenSPexpiredAlert", 0);
                            editor.commit();
                        }

                        String mail = currentUser.getEmail();
                        // A user with no e-mail is sent to the RegFive screen and this activity
                        // finishes; null and empty addresses are treated the same.
                        if(mail==null || mail.isEmpty()) {
                            Intent intent = new Intent(MainSliderActivity.this, RegFive.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }

                    }
                }
            });

        }
    };
    /**
     * Guards the restore-and-refresh chain so it runs at most once per activity instance, even if
     * the billing service reconnects.
     */
    private boolean expiredAlertShown = false;

    @Override
    public void onUserLoaded(ParseUser user) {
        if (user != null) {
            this.currentUser = user;
            initMainScreen();
        }
    }

    /**
     * Builds the main screen once a user is known. The lastOpen stamp is saved with an empty
     * callback, so save errors are ignored. All pager, search and tab setup runs only in test mode
     * or with push enabled; otherwise the unsupported text is shown and the pager has no adapter.
     */
    public void initMainScreen() {
        if (currentUser != null) {
            currentUser.put("lastOpen", new Date());
            currentUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                }
            });
        }

        // For this one object id pushEnabled is set to true, which then lets it pass the gate on
        // the next line.
        if (currentUser != null && currentUser.getObjectId().equals("ZJq45FhBGH")) {
            ServerSetup.pushEnabled = true;
        }
        if (ServerSetup.testMode || ServerSetup.pushEnabled) {
            if (currentUser != null) {
                // The user's object id serves as the user id, the installation owner and the
                // single push channel subscribed to.
                AppHelper.setUserId(currentUser.getObjectId());
                AppHelper.registerInstallation(currentUser.getObjectId(), this);
                List<String> channels = new ArrayList<String>();
                channels.add(currentUser.getObjectId());
                AppHelper.subscribeToChannels(channels, this);
                AppHelper.linkInstallation(currentUser.getObjectId(), this, currentUser.getObjectId());

                ChatActions.syncUserData(this, null);
            }

            // The adapter must be set before the search handlers run, since they look up fragments
            // through pagerAdapter.getItem.
            pagerAdapter = new MainPagerAdapter(
                    getSupportFragmentManager());
            pager.setAdapter(pagerAdapter);


            searchFrame = (RelativeLayout) findViewById(R.id.search_frame);
            searchField = (EditText) findViewById(R.id.search_field);
            hideSearchButton = (ImageView) findViewById(R.id.hide_search);
            searchButton = (ImageView) findViewById(R.id.search_button);
            fakeMiddle = (LinearLayout) findViewById(R.id.fake_middle);
            fakeRight = (LinearLayout) findViewById(R.id.fake_right);
            fakeLeft = (LinearLayout) findViewById(R.id.fake_left);
            fakeAvatar = (LinearLayout) findViewById(R.id.fake_avatar);

            hideSearchButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideSearch();
                }
            });
            searchButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The button search trims and lowercases the text and needs at least 2
                    // characters, whereas typing schedules a server search only above 2. The
                    // target fragment comes from AppHelper.currentPage, which onPageSelected here
                    // updates only outside the lite flavor.
                    String searchText = searchField.getText().toString().trim().toLowerCase();
                    flashSearchButton();
                    if (searchText != null && searchText.length() >= 2) {
                        Fragment fragment = pagerAdapter.getItem(AppHelper.currentPage);
                        if (fragment instanceof TopChatsFragment) {
                            ((TopChatsFragment) fragment).refresh(searchText, true);
                        } else if (fragment instanceof ContactsFragment) {
                            ((ContactsFragment) fragment).searchContacts(searchText, searchText);
                        }
                    }

                }
            });

            // A one-element array so the anonymous watcher and its delayed runnables can share and
            // change the flag; each keystroke sets it, and the first delayed run that passes the
            // time test clears it.
            final boolean[] searchAllowed = {false};

            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                    try {
                        // Each change filters the visible list locally at once, then schedules a
                        // server search that runs only if typing pauses.
                        final String searchText = s.toString().trim().toLowerCase();
                        final Fragment fragment = pagerAdapter.getItem(AppHelper.currentPage);
                        // On the contacts page any running search is marked stopped and its
                        // results cleared before the adapter filter applies the new text.
                        if (fragment instanceof ContactsFragment) {
                            ((ContactsFragment) fragment).searching = false;
                            ((ContactsFragment) fragment).clearSearch();
                            ((ContactsFragment) fragment).getContactsAdapter().getFilter().filter(searchText);
                            lastSearchTime = new Date().getTime();
                            searchAllowed[0] = true;
                            // Only text longer than 2 characters goes to the server; e.g. "ab"
                            // only filters locally, while "abc" also schedules a search.
                            if(searchText.length()>2){
                                // The 1010 ms delay against the 1000 ms test debounces typing:
                                // keys at 0 and 500 ms post runs at 1010 and 1510 ms; the first
                                // sees diff 510 and skips, the second sees 1010 and searches. Each
                                // run fires at least 1010 ms after its own keystroke, so the
                                // newest run normally passes.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        long diff = new Date().getTime() - lastSearchTime;
                                        Log.i("usrsearch", "diff: "+diff+", allow: "+searchAllowed[0]);
                                        // Clearing the flag lets at most one delayed run search
                                        // per pause in typing.
                                        if (diff >= 1 * 1000 && searchAllowed[0]) {
                                            searchAllowed[0] = false;
                                            Log.i("usrsearch", "searching");
                                            ((ContactsFragment) fragment).searchContacts(searchText, searchText);
                                            flashSearchButton();
                                        }
                                    }
                                }, 1 * 1010);
                            }
                        } else if (fragment instanceof TopChatsFragment) {
                            ((TopChatsFragment) fragment).getAdapter().getFilter().filter(searchText);
                            lastSearchTime = new Date().getTime();
                            searchAllowed[0] = true;
                            if(searchText.length()>2){
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        long diff = new Date().getTime() - lastSearchTime;
                                        if (diff >= 1 * 1000 && searchAllowed[0]) {
                                            searchAllowed[0] = false;
                                            ((TopChatsFragment) fragment).refresh(searchText, true);
                                            flashSearchButton();
                                        }
                                    }
                                }, 1 * 1010);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure during filtering, such as a fragment not yet attached, is
                        // logged and the keystroke is otherwise ignored.
                        e.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            }
            // Arriving at page 0 or 1 closes the search box, page 2 keeps it open. Outside lite
            // the selected tab and AppHelper.currentPage follow the swipe, which keeps the search
            // handlers pointed at the visible page.
            pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    switch (position) {
                        case 0:
                        case 1:
                            hideSearch();
                            break;
                        default:
                            break;
                    }
                    if (!AppHelper.getFlavor().equals("lite")) {
                        actionBar.setSelectedNavigationItem(position);
                        AppHelper.currentPage = position;
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            String publicChatsTitle = getString(R.string.PUBLIC_CHATS);
            String messagesTitle = getString(R.string.MESSAGES);
            String contactsTitle = getString(R.string.CONTACTS);
            // Each tab title is cut to 15 characters by AppHelper.truncate before the tabs are
            // built.
            publicChatsTitle = AppHelper.truncate(publicChatsTitle, 15);
            messagesTitle = AppHelper.truncate(messagesTitle, 15);
            contactsTitle = AppHelper.truncate(contactsTitle, 15);

            // Selecting or reselecting a tab moves the pager to the tab's position; unselecting
            // needs no action.
            ActionBar.TabListener tabListener =
                    new ActionBar.TabListener() {
                        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                            onTabPicked(tab);
                        }

                        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                            onTabPicked(tab);
                        }

                        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                        }
                    };

            // Add the tabs, specifying each tab's text and TabListener
            if (!AppHelper.getFlavor().equals("lite")) {
                // Full flavors get three tabs in pager order 0, 1, 2; lite gets only the messages
                // tab, so that tab's index is 0 while its page is 1.
                actionBar.addTab(
                        actionBar.newTab()
                                .setText(publicChatsTitle)
                                .setTabListener(tabListener));
            }
            actionBar.addTab(
                    actionBar.newTab()
                            .setText(messagesTitle)
                            .setTabListener(tabListener));
            if (!AppHelper.getFlavor().equals("lite")) {
                actionBar.addTab(
                        actionBar.newTab()
                                .setText(contactsTitle)
                                .setTabListener(tabListener));
            }
            // In lite the single tab gets an inert listener, so tapping it cannot move the pager
            // to page 0, and swiping is disabled.
            if (AppHelper.getFlavor().equals("lite")) {
                disableTabNavigation();
            }

            // With more than one tab the messages tab at index 1 is selected; in lite the single
            // tab is left as it is.
            if (actionBar.getTabCount() > 1) {
                actionBar.setSelectedNavigationItem(1);
            }

            // The launch intent is replayed through onNewIntent so a notification that started
            // this activity still opens its chat.
            onNewIntent(getIntent());

            // Registration is marked finished, then messages is shown, then the blocked-by list is
            // stored on a worker thread.
            markRegistrationPassed();
            showMessagesPage();

            syncBlockedBy();
        } else {
            // Reached only when neither test mode nor push is enabled; a missing text view is
            // caught and logged.
            try {
                ((TextView) findViewById(R.id.unsupportedText)).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Swaps every tab's listener for one that does nothing and disables the pager view, so tabs no
     * longer change pages. Used for the lite flavor and by showBanScreen.
     */
    private void disableTabNavigation() {
        ActionBar.TabListener inertTabListener = new ActionBar.TabListener() {

            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

            }

            public void onTabUnselected(ActionBar.Tab tab,
                                        FragmentTransaction ft) {

            }

            public void onTabReselected(ActionBar.Tab tab,
                                        FragmentTransaction ft) {

            }
        };
        pager.setEnabled(false);
        for (int i = 0; i < actionBar.getTabCount(); i++)
            actionBar.getTabAt(i).setTabListener(inertTabListener);
    }

    /**
     * Copies the user's blockedBy list into the local database on a worker thread; skipped while
     * the user or the store is missing. getList yields null when the user has no such field, and
     * that value is passed on as is.
     */
    private void syncBlockedBy() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(currentUser!=null && chatStore!=null ) {
                    List<String> ids = currentUser.getList("blockedBy");
                    chatStore.saveBlockedBy(ids, currentUser.getObjectId());
                }
            }
        }).start();
    }

    /**
     * Reads target package names from the cached Parse config: "package" for the teen flavor and
     * "package1" for the normal one. If the name for this flavor is non-empty and differs from
     * this app's package, a dialog points to it; other flavors are never checked. Any exception is
     * logged and ignored.
     */
    private void checkForUpdate(){
        try{
            String lowPackage = ParseConfig.getCurrentConfig().getString("package");
            String normalPackage = ParseConfig.getCurrentConfig().getString("package1");
            String myPackage = getPackageName();
            if(myPackage==null || myPackage.isEmpty()){
                return;
            }
            if(BuildConfig.FLAVOR.equals("teen")){
                if(!lowPackage.isEmpty() && !myPackage.equals(lowPackage)){
                    showUpdateDialog(lowPackage);
                }
            }else if(BuildConfig.FLAVOR.equals("normal")){
                if(!normalPackage.isEmpty() && !myPackage.equals(normalPackage)){
                    showUpdateDialog(normalPackage);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows a dialog that back and outside taps cannot dismiss; its only button opens the store
     * page of the given package. Errors from show are caught and logged.
     */
    private void showUpdateDialog(final String packageName){
        AlertDialog alertDialog = new AlertDialog.Builder(MainSliderActivity.this).create();
        alertDialog.setTitle("UPDATE");
        String message = "Please get the newest version";
        alertDialog.setIcon(R.mipmap.logo);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppHelper.openExternalUrl("https://play.google.com/store/apps/details?id=" + packageName, MainSliderActivity.this);
                    }
                });
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        try {
            alertDialog.show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets all six "passedreg" flags so the registration screens count as finished. Outside
     * test-case mode it then asks for gender when the user has no "female" field; in test-case
     * mode it opens the Profile screen, but only on first login.
     */
    private void markRegistrationPassed() {
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("passedregone", true);
        editor.putBoolean("passedregtwo", true);
        editor.putBoolean("passedregthree", true);
        editor.putBoolean("passedregfour", true);
        editor.putBoolean("passedregfive", true);
        editor.putBoolean("passedregsix", true);
        editor.commit();

        if (!testCase) {
            if (currentUser != null && !currentUser.has("female")) {
                AppHelper.askGender(this);
            }
        } else {
            if (firstLogin) {
                Intent profileIntent = new Intent(this, Profile.class);
                profileIntent.putExtra("userId", currentUser.getObjectId());
                profileIntent.putExtra("avatar", currentUser.getInt("avatar"));
                profileIntent.putExtra("firstLogin", firstLogin);
                startActivity(profileIntent);
            }
        }


    }

    /**
     * Moves the pager to the tab's position; tabs 0 and 1 also close search, as onPageSelected
     * does for swipes.
     */
    private void onTabPicked(ActionBar.Tab tab) {
        int tabPosition = tab.getPosition();
        pager.setCurrentItem(tabPosition);
        switch (tabPosition) {
            case 0:
            case 1:
                hideSearch();
                break;
        }
    }


    /**
     * Tints the search button background light blue with MULTIPLY and clears the tint 200 ms
     * later, as feedback that a search started.
     */
    private void flashSearchButton(){
        searchButton.getBackground().setColorFilter(getResources().getColor(R.color.light_blue), PorterDuff.Mode.MULTIPLY);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                searchButton.getBackground().clearColorFilter();
            }
        }, 200);
    }

    /**
     * When the "generated_password" flag is set, shows the stored password once and clears the
     * flag so later resumes skip it. Returns whether the dialog was shown; onResume then skips
     * resetLaunchCounter.
     */
    private boolean checkGeneratedPassword() {
        boolean generatedPassword;
        String passString = "";
        boolean result = false;
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        generatedPassword = prefs.getBoolean("generated_password", false);
        passString = prefs.getString("password", "");
        if (generatedPassword) {
            showPasswordDialog(passString);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("generated_password", false);
            editor.commit();
            result = true;
        }
        return result;
    }

    /**
     * Inserts the password where the marker XXXX stands in the SMS_PASS text; it relies on the
     * marker splitting that text into at least two parts.
     */
    private void showPasswordDialog(String password) {
        String msg = getString(R.string.SMS_PASS);
        String[] parts = msg.split("XXXX");

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(parts[0] + password + parts[1]);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }


    /**
     * Reverses the search mode opened from the menu. Setting the field to "" fires the text
     * watcher, which clears the local filter and schedules no server search because the text is
     * not longer than 2 characters.
     */
    private void hideSearch() {
        searchButton.setVisibility(View.INVISIBLE);
        searchFrame.setVisibility(View.GONE);
        actionBar.show();
        searchField.setText("");
        AppHelper.hideKeyboard(this);
    }

    /**
     * When superPowersExpired returns true and no expiry alert has been seen yet, "launch" goes
     * back to 0, so the multiple-of-5 test in the billing callback counts from this point.
     */
    private void resetLaunchCounter() {
        Context ctx = getApplicationContext();
        SharedPreferences prefs = getSharedPreferences("prefs", 0);
        boolean isVip = AppHelper.superPowersExpired(currentUser, MainSliderActivity.this);
        int alertsShown = prefs.getInt("seenSPexpiredAlert", 0);
        if(isVip && alertsShown==0){
            SharedPreferences.Editor e = prefs.edit();
            e.putInt("launch", 0);
            e.commit();
        }
    }

    /**
     * Shows the expiry date as day month year, hours:minutes, with buttons to cancel or open
     * SuperPowersActivity. The seen counter rises before the dialog shows, so the limit of 5
     * counts every display, not every dismissal.
     */
    private void showSuperPowersExpired() {
        if(currentUser!=null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setIcon(R.mipmap.logo);
            alert.setTitle(getString(R.string.MY_SUPER_POWERS));
            Date vipExpDate = currentUser.getDate("vipExpDate");
            String message = null;
            if (vipExpDate != null) {
                Profile2 dateParts = AppHelper.getDateParts(vipExpDate);
                if (dateParts != null) {
                    message = dateParts.getDay() + " " + dateParts.getMonth() + " " + dateParts.getYear()
                            + ", " + dateParts.getHours() + ":" + dateParts.getMinutes();
                }
            }
            alert.setMessage(getString(R.string.SP_EXPIRED_ON) + " " + message);

            alert.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alert.setPositiveButton(getString(R.string.ACTIVATE_POWERS), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                    Intent intent = new Intent(MainSliderActivity.this, SuperPowersActivity.class);
                    startActivity(intent);
                }
            });
            SharedPreferences prefs = getSharedPreferences("prefs", 0);
            SharedPreferences.Editor editor = prefs.edit();
            int alertsShown = prefs.getInt("seenSPexpiredAlert", 0);
            // E.g. a stored count of 2 is written back as 3 on this display.
            int inc = alertsShown + 1;
            editor.putInt("seenSPexpiredAlert", inc);
            editor.commit();
            alert.show();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.main_slider_menu, menu);
            optionsMenu = menu;

            if (AppHelper.getFlavor().equals("lite")) {
                menu.findItem(R.id.new_chat).setVisible(false);
                menu.findItem(R.id.topchatssearch).setVisible(false);
                menu.findItem(R.id.contactSearch).setVisible(false);
                menu.findItem(R.id.new_contact).setVisible(false);
                menu.findItem(R.id.createGroupChat).setVisible(false);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (ServerSetup.pushEnabled || ServerSetup.testMode) {
            switch (id) {
                case R.id.new_chat:
                    showContactsPage();
                    break;
                case R.id.profile:
                    if (currentUser != null) {
                        Intent profileIntent = new Intent(this, ProfileView.class);
                        profileIntent.putExtra("userId", currentUser.getObjectId());
                        startActivity(profileIntent);
                        overridePendingTransition(0, 0);
                    } else {
                        AppHelper.showMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
                    }
                    break;
                case R.id.createGroupChat:
                    Intent createGroupIntent = new Intent(this, CreateGroupActivity.class);
                    startActivity(createGroupIntent);
                    break;
                case R.id.contactSearch:
                    actionBar.hide();
                    searchFrame.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.VISIBLE);
                    AppHelper.showKeyboard(searchField, this);
                    break;
                case R.id.topchatssearch:
                    actionBar.hide();
                    searchFrame.setVisibility(View.VISIBLE);
                    searchButton.setVisibility(View.VISIBLE);
                    AppHelper.showKeyboard(searchField, this);
                    break;
                case R.id.new_contact:
                    Intent newContactIntent = new Intent(this, NewContact.class);
                    startActivity(newContactIntent);
                    break;
                case R.id.settings:
                    Intent settingsIntent = new Intent(this, SettingsActivity.class);
                    startActivity(settingsIntent);
                    break;
                case R.id.help:
                    String locale = ChatActions.getLocaleForServer();
                    // Opens the tutorial page for the locale the server uses.
                    AppHelper.openUrl("http://site.example/" + locale + "/tutorial.htm", this);
                    break;
                case R.id.logout:
                    AppHelper.logout(this);
                    break;
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public void onBackPressed() {
        if (pager != null) {
            switch (pager.getCurrentItem()) {
                case 1:
                    try {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startActivity(startMain);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppHelper.handleError(e, this);
                    }
                    break;
                case 0:
                    // searchFrame is only assigned in initMainScreen, so it can still be null
                    // here.
                    if (searchFrame != null) {
                        if (searchFrame.getVisibility() == View.VISIBLE) {
                            hideSearch();
                        } else {
                            showMessagesPage();
                        }
                    }
                    break;
                case 2:
                    if (searchFrame.getVisibility() == View.VISIBLE) {
                        hideSearch();
                    } else {
                        showMessagesPage();
                    }
                    break;
            }

        }
    }

    /**
     * Page 1 is messages in every flavor; in lite the tab is not synced because its only tab sits
     * at index 0.
     */
    public void showMessagesPage() {
        try {
            pager.setCurrentItem(1);
            if (!AppHelper.getFlavor().equals("lite")) {
                actionBar.setSelectedNavigationItem(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored in the lite flavor, which has no public chats tab; exceptions are logged.
     */
    public void showPublicPage() {
        try {
            if (!AppHelper.getFlavor().equals("lite")) {
                pager.setCurrentItem(0);
                if (!AppHelper.getFlavor().equals("lite")) {
                    actionBar.setSelectedNavigationItem(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored in the lite flavor, which has no contacts tab; exceptions are logged.
     */
    public void showContactsPage() {
        try {
            if (!AppHelper.getFlavor().equals("lite")) {
                pager.setCurrentItem(2);
                if (!AppHelper.getFlavor().equals("lite")) {
                    actionBar.setSelectedNavigationItem(2);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a DialoguesFragment on the current page is refreshed, by showing its buttons again;
     * other pages are left alone.
     */
    public void refreshCurrentFragment() {
        if (pagerAdapter != null && pager != null) {
            int currentPos = pager.getCurrentItem();
            Fragment fragment = pagerAdapter.getItem(currentPos);
            if (fragment instanceof DialoguesFragment) {
                ((DialoguesFragment) fragment).showButtons();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 42: {
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AppHelper.initContacts(this);
                    AppHelper.showProgress(this);
                    if (!AppHelper.getFlavor().equals("lite")) {
                        chatStore.runSyncTask(getApplicationContext(), currentUser.getUsername(), this);
                    }
                } else {
                    AppHelper.contactsAllowed = false;
                }
                break;
            }
        }
    }

    /**
     * Loads contacts matching the field text when the current page is contacts; outside lite the
     * progress indicator is hidden whichever page is shown.
     */
    public void submitSearchText() {
        if (!AppHelper.getFlavor().equals("lite")) {
            int currentPos = pager.getCurrentItem();
            Fragment fragment = pagerAdapter.getItem(currentPos);
            if (fragment instanceof ContactsFragment) {
                ((ContactsFragment) fragment).loadContacts(null, searchField.getText().toString());
            }
            AppHelper.hideProgress(this);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        try {
            if (ServerSetup.pushEnabled) {
                AppHelper.activeDialogueId = "not_dialogue";
                refreshCurrentFragment();
                ParseConfig.getInBackground();
                if(AppHelper.getFlavor().equals("normal")) {
                    UpdateChecker.checkForUpdate(this);
                }
                AppHelper.currentScreen = "main";
                AppHelper.screenVisible = true;
                AppHelper.mainActive = true;
                SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                int launch = prefs.getInt("launch", 0);
                testCase = prefs.getBoolean("testcase", false);
                boolean generated = checkGeneratedPassword();
                // The launch counter is left alone on resumes that showed the password and while
                // "launch" is 0 or 1.
                if (!generated && launch > 1) {
                    resetLaunchCounter();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        checkForUpdate();


    }

    /**
     * Locks the UI: tabs inert and removed, keyboard hidden, ban layout shown, menu actions
     * hidden. Then two independent cloud calls run: getBan fills time left and reason and enables
     * the appeal button, and getPrison, if it returns a chat id, enables the prison button.
     * Expects optionsMenu and currentUser to be set.
     */
    private void showBanScreen() {
        disableTabNavigation();

        AppHelper.hideKeyboard(MainSliderActivity.this);
        banLayout.setVisibility(View.VISIBLE);
        optionsMenu.findItem(R.id.new_chat).setVisible(false);
        optionsMenu.findItem(R.id.topchatssearch).setVisible(false);
        optionsMenu.findItem(R.id.contactSearch).setVisible(false);
        optionsMenu.findItem(R.id.new_contact).setVisible(false);
        optionsMenu.findItem(R.id.createGroupChat).setVisible(false);
        actionBar.removeAllTabs();
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("blockedId", currentUser.getObjectId());
        params.put("v", String.valueOf(AppHelper.getVersionCode(getApplicationContext())));
        if (BuildConfig.FLAVOR.equals("teen")) {
            params.put("teen", true);
        }
        params.put("androidFlavor", AppHelper.getFlavor());
        FunctionCallback<Object> callback = new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null) {
                    // describeBan turns the server result into a pair of time-left text and raw
                    // reason; the reason is then mapped to display text for the current context.
                    kotlin.Pair<String, String> result = ChatActions.describeBan(object);
                    final String timeLeft = result.getFirst();
                    String reason = result.getSecond();
                    reason = ChatActions.getBanReasonText(reason, getApplicationContext());
                    // Final copies are captured by the appeal click handler and sent back with the
                    // appeal.
                    final String shownReason = reason;
                    timeLeftText.setText(timeLeft);
                    reasonText.setText(reason);
                    if (currentUser != null) {
                        appealButton.setVisibility(View.VISIBLE);
                        appealButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The button stays disabled during the appeal call and is enabled
                                // again in the callback, whether the call succeeds or fails.
                                appealButton.setEnabled(false);
                                AppHelper.showProgress(MainSliderActivity.this);
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("lang", ChatActions.getLocaleCode());
                                params.put("teen", ChatActions.isTeen());
                                params.put("reason", shownReason);
                                params.put("timeleft", timeLeft);
                                ChatActions.log("calling appealBan");
                                FunctionCallback<Object> callback = new FunctionCallback<Object>() {
                                    @Override
                                    public void done(Object object, ParseException e) {
                                        if (e == null) {
                                            // A String result is a chat id that is loaded and then
                                            // opened; any other result only ends the progress.
                                            if (object instanceof String) {
                                                String chatIdToLoad = (String) object;
                                                ChatActions.log("received chat id as string:" + chatIdToLoad);
                                                AppHelper.loadChat(chatIdToLoad, MainSliderActivity.this, true, new BaseCallback() {
                                                    @Override
                                                    public void onStart(Object data) {
                                                        if (data instanceof String) {
                                                            AppHelper.openChat((String) data, MainSliderActivity.this);
                                                        }
                                                    }
                                                });
                                            }


                                        } else {
                                            ChatActions.log("error appealing:" + e.getMessage());
                                        }
                                        appealButton.setEnabled(true);
                                        AppHelper.hideProgress(MainSliderActivity.this);
                                    }
                                };
                                // The appeal call runs in the background; its callback re-enables
                                // the button and hides progress.
                                ParseCloud.callFunctionInBackground("appealBan", params, callback);
                            }
                        });
                    }

                } else {
                    // getBan errors go to the shared error handler and the texts stay empty.
                    AppHelper.handleError(e, MainSliderActivity.this);
                }
            }
        };
        // Runs without waiting for getPrison, so the two callbacks can finish in either order.
        ParseCloud.callFunctionInBackground("getBan", params, callback);

        Map<String, Object> paramsPrison = new HashMap<String, Object>();
        paramsPrison.put("lang", ChatActions.getLocaleCode());
        paramsPrison.put("v", String.valueOf(AppHelper.getVersionCode(getApplicationContext())));
        if (BuildConfig.FLAVOR.equals("teen")) {
            paramsPrison.put("teen", true);
        }
        paramsPrison.put("androidFlavor", AppHelper.getFlavor());
        FunctionCallback<Object> prisonCallback = new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null) {
                    // Only a String result makes the prison button appear; errors and other result
                    // types leave it hidden.
                    if (object instanceof String) {
                        final String prisonId = (String) object;
                        prisonButton.setVisibility(View.VISIBLE);
                        prisonButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                prisonButton.setEnabled(false);
                                AppHelper.showProgress(MainSliderActivity.this);

                                // loadChat is started from a new thread; onStart opens the prison
                                // chat, while onFinish only restores the button and progress.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppHelper.loadChat(prisonId, MainSliderActivity.this, false, new BaseCallback() {
                                            @Override
                                            public void onStart(Object prisonObject) {
                                                super.onStart(prisonObject);
                                                prisonButton.setEnabled(true);
                                                AppHelper.openChat(prisonId, MainSliderActivity.this);
                                                AppHelper.hideProgress(MainSliderActivity.this);
                                            }

                                            @Override
                                            public void onFinish(Object data) {
                                                super.onFinish(data);
                                                prisonButton.setEnabled(true);
                                                AppHelper.hideProgress(MainSliderActivity.this);
                                            }
                                        });

                                    }
                                }).start();
                            }
                        });
                    }

                }
            }
        };
        // The prison call sends the locale and flavor but no user id, unlike getBan.
        ParseCloud.callFunctionInBackground("getPrison", paramsPrison, prisonCallback);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handleBranchLink();
    }

    /**
     * Acts only on a clicked Branch link with no error, while logged in with a known user and push
     * enabled. A "uid" parameter opens that profile; otherwise a "chat" parameter of exactly 10
     * characters loads and opens that chat on a worker thread. When both are present "uid" wins.
     */
    private void handleBranchLink(){
        Branch branch = Branch.getInstance(getApplicationContext());
        branch.initSession(new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                try {
                    if (error == null && currentUser != null && loggedIn && ServerSetup.pushEnabled
                            && referringParams!=null && referringParams.length() > 0 && referringParams.has("+clicked_branch_link")
                            && referringParams.getBoolean("+clicked_branch_link")) {
                        String userId = null;
                        String chatId = null;
                        if(referringParams.has("uid")){
                            userId = referringParams.getString("uid");
                            final Intent profileViewIntent = new Intent(MainSliderActivity.this, ProfileView.class);
                            profileViewIntent.putExtra("userId", userId);
                            startActivity(profileViewIntent);
                        }else if(referringParams.has("chat")){
                            chatId = referringParams.getString("chat");
                            // Chat ids of any other length are ignored without feedback.
                            if (chatId != null && chatId.length() == 10) {
                                AppHelper.showProgress(MainSliderActivity.this);
                                final String finalChatId = chatId;
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AppHelper.loadChat(finalChatId, MainSliderActivity.this, false, new BaseCallback() {
                                            @Override
                                            public void onStart(Object data) {
                                                super.onStart(data);
                                                AppHelper.openChat(finalChatId, MainSliderActivity.this);
                                                AppHelper.hideProgress(MainSliderActivity.this);
                                            }

                                            @Override
                                            public void onFinish(Object data) {
                                                super.onFinish(data);
                                                AppHelper.hideProgress(MainSliderActivity.this);
                                            }
                                        });
                                    }
                                }).start();
                            }
                        }

                    }
                } catch (JSONException e) {
                    // A malformed link parameter is logged and the link ignored.
                    e.printStackTrace();
                }
            }
        }, getIntent().getData(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        try {
            boolean fromNotification = intent.getBooleanExtra("from_notification", false);
            if (fromNotification && ServerSetup.pushEnabled) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String chatIdToLoad = intent.getData().getSchemeSpecificPart();
                        // currentUser is re-read from AppHelper on this worker thread before the
                        // chat lookup.
                        currentUser = AppHelper.getCurrentUser(getApplicationContext());
                        if (chatIdToLoad != null && !chatIdToLoad.equals("") && currentUser!=null) {
                            // A dialogue already in the local database opens directly; otherwise
                            // loadChat fetches it first and opens it only if the result is a
                            // String id.
                            List<Conversation> dialogList = chatStore.loadDialogue(chatIdToLoad, currentUser.getObjectId());
                            if (dialogList != null && !dialogList.isEmpty()) {
                                Conversation dialog = dialogList.get(0);
                                AppHelper.openChat(dialog, MainSliderActivity.this, true);
                            } else {
                                AppHelper.loadChat(chatIdToLoad, MainSliderActivity.this, true, new BaseCallback() {
                                    @Override
                                    public void onStart(Object data) {
                                        if (data instanceof String) {
                                            AppHelper.openChat((String) data, MainSliderActivity.this);
                                        }
                                    }
                                });
                            }

                        }
                    }
                }).start();

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppHelper.currentScreen = "none";
        AppHelper.screenVisible = false;
        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        long now = new Date().getTime();
        edit.putLong("last_run", now);
        edit.apply();
        // A missing stamp reads as 0, so the first pause with a user and store backs up at once.
        long lastFavBackup = prefs.getLong("last_favs_backup", 0);
        // Back up favourites at most once a day
        boolean backupDue = now - lastFavBackup > 86400000L;
        if(backupDue){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The stamp is written whenever user and store exist, even when the list is
                    // empty and no call is made, and right after the call starts rather than on
                    // success, since the callback is empty.
                    if(currentUser!=null && chatStore!=null) {
                        List<String> favourites = chatStore.loadFavourites(currentUser.getObjectId());
                        if (favourites != null && !favourites.isEmpty()) {
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("favorites", favourites);
                            params.put("v", String.valueOf(AppHelper.getVersionCode(MainSliderActivity.this)));
                            if (BuildConfig.FLAVOR.equals("teen")) {
                                params.put("teen", true);
                            }
                            params.put("androidFlavor", AppHelper.getFlavor());
                            FunctionCallback<Object> callback = new FunctionCallback<Object>() {
                                @Override
                                public void done(Object object, ParseException e) {
                                }
                            };
                            ParseCloud.callFunctionInBackground("backup", params, callback);
                        }
                        SharedPreferences prefs = getSharedPreferences("prefs", MODE_PRIVATE);
                        SharedPreferences.Editor edit = prefs.edit();
                        edit.putLong("last_favs_backup", new Date().getTime());
                        edit.apply();
                    }
                }
            }).start();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    /**
     * Unbinds billing only if it connected. unregisterReceiver is wrapped because the receiver is
     * registered only on the pushEnabled path, and Android throws when unregistering one that
     * never was. Then clears mainActive and lets AppHelper clean up.
     */
    private void releaseResources() {
        try {
            if (billingService != null) {
                unbindService(serviceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(actionReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppHelper.mainActive = false;
        AppHelper.cleanUp();
    }



}
