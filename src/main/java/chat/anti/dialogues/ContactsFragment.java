/*
 * Shows a contacts tab as a swipe-refresh list that mixes fixed action rows, stored chat partners,
 * address-book entries and, after a server search, matching users. loadContacts builds the rows on
 * a background thread and passes them to showContacts, which installs a fresh ContactPickerAdapter
 * on the UI thread. searchContacts calls the "userSearch" cloud function and feeds its results
 * into that same path. Tapping a row dispatches on the item's type string to open a chat, create a
 * group, start a random chat or run a search. The fields viewReady, currentUser and contactStore
 * gate loading, and in the "lite" flavor the list is hidden and nothing loads.
 */
package chat.anti.dialogues;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import chat.anti.MainApplication;
import chat.anti.activities.CreateGroupActivity;
import chat.anti.activities.MainSliderActivity;
import chat.anti.adapters.ContactPickerAdapter;
import chat.anti.callbacks.UserLoadListener;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.ChatActions;
import chat.anti.model.ContactItem;
import chat.anti.model.ContactList;
import chat.anti.model.Person;
import chat.anti.lite.R;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements UserLoadListener so that AppHelper.loadCurrentUser can hand the signed-in user back
 * through onUserLoaded.
 */
public class ContactsFragment extends ListFragment implements UserLoadListener {

    private ListView contactList;
    private FragmentActivity activity;
    private View rootView;
    protected ImageView inviteFriendsButton;
    private Tracker analyticsTracker;
    private SwipeRefreshLayout refreshLayout;
    private FrameLayout inviteLayout;
    private ContactPickerAdapter contactsAdapter;
    private ParseUser currentUser;
    private AntiChatDatabase contactStore;
    /**
     * Set true only in the non-lite branch of onViewCreated and false in onDestroyView, so when it
     * is true contactStore is set and the list view exists; showContacts and setUserVisibleHint
     * check it before touching the list.
     */
    private boolean viewReady = false;
    /**
     * Public flag set true when searchContacts sends a server query and set false by clearSearch;
     * this class only writes it.
     */
    public boolean searching = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is not invoked, so the menu items
        // below would keep the activity's visibility.
        setHasOptionsMenu(true);

    }

    public ContactPickerAdapter getContactsAdapter() {
        return contactsAdapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.activity_single_contact_picker, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        activity = getActivity();
        inviteFriendsButton = (ImageView) rootView.findViewById(R.id.invite_friends_button);
        inviteLayout = (FrameLayout) rootView.findViewById(R.id.invite_friends_layout);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        // ListFragment.getListView looks up the list by android.R.id.list, so the inflated layout
        // must contain a ListView with that id.
        contactList = getListView();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling to refresh does not reload anything; it only hides the spinner again.
                stopRefresh();
            }
        });

        inviteFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendInvite();
            }
        });

        // In the lite flavor the whole list UI is hidden, and contactStore, currentUser and
        // viewReady are left unset, which is why the other methods check the flavor or viewReady
        // before loading.
        if (AppHelper.getFlavor().equals("lite")) {
            inviteLayout.setVisibility(View.GONE);
            inviteFriendsButton.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.GONE);
            contactList.setVisibility(View.GONE);
        } else {
            contactStore = AntiChatDatabase.getInstance(activity);
            viewReady = true;
            currentUser = AppHelper.getCurrentUser(activity.getApplicationContext());
            contactList.setTextFilterEnabled(true);
            // The click listener is attached only here, so rows respond to taps only when a user
            // was available at view creation.
            if (currentUser != null) {
                contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                        onContactSelected(adapterView, view, index, id);
                    }
                });
            }

            //Get the application's analytics tracker
            analyticsTracker = ((MainApplication) activity.getApplication()).getTracker();

            //Screen name for Google Analytics
            analyticsTracker.setScreenName("contacts");
            analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Drops the adapter's text filter without reloading the rows; the null check covers calls made
     * before any load has finished.
     */
    public void clearSearch() {
        searching = false;
        if (contactsAdapter != null) {
            contactsAdapter.clearFilter();
        }
    }

    public void searchContacts(final String searchString, final String titleToBeSet) {
        // Queries shorter than three characters never reach the server. For example,
        // searchContacts("ab", "ab") becomes loadContacts(null, "ab"), which rebuilds the default
        // list and then filters it locally by "ab".
        if (searchString == null || searchString.length() < 3) {
            loadContacts(null, titleToBeSet);
        } else {
            searching = true;
            Map<String, Object> paramsForSearch = new HashMap<>();
            paramsForSearch.put("string", searchString);
            paramsForSearch.put("v", String.valueOf(AppHelper.getVersionCode(activity)));
            if ("lite".equals("teen")) {
                paramsForSearch.put("teen", true);
            }
            paramsForSearch.put("androidFlavor", AppHelper.getFlavor());
            // On success, each element of a list result is turned into a Person by
            // AppHelper.parsePerson, a non-list result yields an empty list, and an error falls
            // back to null; every case ends in loadContacts with the same title.
            ParseCloud.callFunctionInBackground("userSearch", paramsForSearch, new FunctionCallback<Object>() {
                public void done(Object result, ParseException e) {
                    if (e == null) {
                        List<Person> people = new ArrayList<>();
                        if (result instanceof ArrayList<?>) {
                            // The result's elements are assumed to be maps of person fields as
                            // AppHelper.parsePerson expects.
                            for (Map<String, Object> originalPerson : (ArrayList<Map<String, Object>>) result) {
                                Person person = AppHelper.parsePerson(originalPerson);
                                people.add(person);
                            }
                        }
                        // An empty result list is handled like null by loadContacts, so no global
                        // section is added and the filter is cleared.
                        loadContacts(people, titleToBeSet);
                    } else {
                        loadContacts(null, titleToBeSet);
                    }
                }
            });
        }
    }

    /**
     * Does nothing, not even starting the spinner, in the lite flavor or when currentUser is null.
     * Otherwise the rows come in this order: the random-chat row, the group button, the
     * local-contacts row, an intro row when there are few profiles, the stored profiles, the
     * address-book header, the address-book contacts or an empty placeholder, and finally a global
     * header with the search results.
     */
    public void loadContacts(final List<Person> peopleToBeShown, final String title) {
        if (!AppHelper.getFlavor().equals("lite")) {
            boolean canLoadContacts = true;
            if (currentUser == null) {
                canLoadContacts = false;
            }
            if (canLoadContacts) {
                startRefresh();
                // Database reads run on this thread, so the finished list has to go back through
                // activity.runOnUiThread in showContacts.
                new Thread() {
                    @Override
                    public void run() {
                        List<ContactItem> normalContactItems = new ArrayList<>();
                        List<ContactItem> items = new ArrayList<>();

                        if (!"lite".equals("teen")) {
                            items.add(ContactItem.createRandomChatItem(activity));
                        }
                        // Add the Group Chat button
                        items.add(ContactItem.createGroupChatItem(activity));

                        List<ContactItem> contactProfiles = contactStore.loadContactProfiles(currentUser.getObjectId());
                        // A null result is normalized to an empty list. If no profiles are stored,
                        // saveDialogueProfiles runs once for this user and the profiles are read
                        // again; if they are still empty, the list simply has no profile rows.
                        if (contactProfiles == null) contactProfiles = new ArrayList<>();
                        if (contactProfiles.isEmpty()) {
                            contactStore.saveDialogueProfiles(currentUser.getObjectId());
                            contactProfiles = contactStore.loadContactProfiles(currentUser.getObjectId());
                        }

                        //Local contacts settings
                        final ContactItem localContactItem = ContactItem.createLocalContacts(activity);
                        items.add(localContactItem);

                        // Add the separator for the Anti-Users
                        if (contactProfiles.size() < 3) {
                            // With 0, 1 or 2 stored profiles the intro row is added; with 3 or
                            // more it is left out.
                            items.add(ContactItem.createIntroItem(activity));
                        }

                        if (!contactProfiles.isEmpty()) {
                            items.addAll(AppHelper.toItems(contactProfiles));
                        }

                        final ContactList contacts = contactStore.loadContacts(currentUser.getUsername());
                        // Add the separator for the normal Contacts
                        items.add(ContactItem.createAddressBookContacts(activity));

                        // A null address book and an empty one both produce a single placeholder
                        // row under the header.
                        if (contacts == null) {
                            items.add(ContactItem.createEmptyItem(activity));
                        } else if (contacts.isEmpty()) {
                            items.add(ContactItem.createEmptyItem(activity));
                        }
                        if (contacts != null) {
                            final List<String> names = contacts.getContactNames();
                            final List<String> numbers = contacts.getContactNumbers();
                            // Names and numbers are paired by index, and the loop runs over names,
                            // so numbers must hold at least as many entries as names.
                            // onContactSelected later passes getDescription() as the SMS target
                            // for these rows.
                            if (names != null && numbers != null) {
                                for (int i = 0; i < names.size(); i++) {
                                    final ContactItem item = new ContactItem(names.get(i), numbers.get(i));
                                    item.setType("NORMAL_CONTACT");
                                    normalContactItems.add(item);
                                }
                                items.addAll(normalContactItems);
                            }
                        }
                        // Passed to showContacts as its clear flag: it stays true unless search
                        // results are shown, and then the adapter's filter is cleared before the
                        // title filter is applied.
                        boolean defaultTitle = true;
                        if (peopleToBeShown != null && !peopleToBeShown.isEmpty()) {
                            defaultTitle = false;

                            final List<ContactItem> globalContactItems = new ArrayList<>();
                            globalContactItems.add(ContactItem.createGlobalContacts(activity));
                            for (final Person person : peopleToBeShown) {
                                final ContactItem item = new ContactItem(person.getName(), person.getUserId(), 0, person.getKarma(), 0, false, "GLOBAL_CONTACT");
                                // The first setFooter is overwritten at once by the next
                                // line. The type given in the constructor is also replaced by the
                                // person's status.
                                item.setFooter(person.getName());
                                item.setFooter(person.getBio());
                                item.setHint(person.getCity());
                                // Because the type becomes the person's status, tapping this row
                                // only does something when that status matches one of the case
                                // labels in onContactSelected.
                                item.setType(person.getStatus());
                                item.setUserId(person.getUserId());
                                globalContactItems.add(item);
                            }
                            items.addAll(globalContactItems);
                        }
                        final List<ContactItem> itemsForList = AppHelper.buildDisplayList(items, false);
                        showContacts(itemsForList, title, defaultTitle);
                    }
                }.start();
            }
        }
    }

    /**
     * Builds a new adapter on every call instead of updating the old one. The viewReady check runs
     * on the UI thread because the view may have been destroyed while the loader thread was
     * working; in that case the spinner is left as it is. Example: a search for "bob" with results
     * calls this with clear false and filter "bob", so the fresh adapter is filtered by "bob"
     * right after it is set.
     */
    private void showContacts(final List<ContactItem> itemsForList, final String filterString, final boolean clear) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewReady) {
                    contactsAdapter = new ContactPickerAdapter(activity, itemsForList);
                    if (clear) {
                        contactsAdapter.clearFilter();
                    }
                    setListAdapter(contactsAdapter);
                    if (filterString != null && !filterString.isEmpty()) {
                        contactsAdapter.getFilter().filter(filterString);
                    }
                    stopRefresh();
                }
            }
        });
    }

    private void stopRefresh() {
        try {
            // Posting to the view keeps setRefreshing on the UI thread even when called from
            // another thread; the catch covers failures such as refreshLayout not yet being
            // assigned.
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

    private void startRefresh() {
        try {
            // Same posting pattern as stopRefresh, and called from loadContacts before the loader
            // thread starts.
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

    private void sendInvite() {
        final String link = "http://www.messenger.example";
        // The shared text is the localized invite string, a colon and the link, passed to
        // AppHelper.shareLink together with the bare link.
        AppHelper.shareLink(link, activity.getString(R.string.SMS_INVITE) + ": " + link, activity);
    }

    private void onContactSelected(final AdapterView<?> adapterView, View view, final int index, long id) {
        // The tap position is used directly as an index into the adapter's items, so list
        // positions must line up with adapter rows. Types without a case label are ignored.
        final ContactItem item = contactsAdapter.getContacts().get(index);
        switch (item.getType()) {
            case "GLOBAL_CONTACT":
                openContact(item.getUserId(), item.getName(), false, item.getRating());
                break;
            case "NORMAL_CONTACT":
                openContact(item.getDescription(), item.getName(), true, item.getRating());
                break;
            case "ANTICHAT_CONTACT":
                openContact(item.getUserId(), item.getName(), false, item.getRating());
                break;
            case "search_button":
                if (activity instanceof MainSliderActivity) {
                    // Text from the activity's search field is used both as the server query and
                    // as the local filter; an empty field does nothing.
                    String searchString = ((MainSliderActivity) activity).searchField.getText().toString();
                    if (searchString == null || searchString.isEmpty()) {
                    } else {
                        searchContacts(searchString, searchString);
                    }
                }
                break;
            case "BUTTON_GROUP":
                final Intent createGroupIntent = new Intent(activity, CreateGroupActivity.class);
                startActivity(createGroupIntent);
                break;
            case "BUTTON_RANDOM":
                AppHelper.startRandomChat(activity);
                break;
            case "CONTACT_SYNCH":
                AppHelper.openUrl("http://messenger.example/" + ChatActions.getLocaleForServer() + "/tutorial.htm#contacts", activity);
                break;
        }
    }

    /**
     * Without a current user, an error message is shown and no chat opens. SMS contacts always
     * open a plain chat. For app users, the user's own "rating" field is compared with the
     * contact's rating: with my rating 5 and theirs 10, startChatWithRating is called with 10,
     * while equal ratings open a normal chat.
     */
    private void openContact(String user, String nick, boolean sms, final int rating) {
        if (currentUser != null) {
            final int myRating = currentUser.getInt("rating");
            if (!sms) {
                if (myRating >= rating) {
                    AppHelper.startChat(user, nick, activity, sms, false);
                } else {
                    AppHelper.startChatWithRating(user, nick, activity, sms, true, rating);
                }
            } else {
                AppHelper.startChat(user, nick, activity, sms, false);
            }
        } else {
            AppHelper.showMessage(activity, getString(R.string.ERROR_TRY_LATER), 2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Later background loads see false here and skip replacing the adapter.
        viewReady = false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        //Remove unused actions
        super.onCreateOptionsMenu(menu, inflater);
        // The contact-search and new-contact actions are shown and the others hidden; in the lite
        // flavor the two shown items are hidden again, so all five end up hidden.
        menu.findItem(R.id.new_chat).setVisible(false);
        menu.findItem(R.id.topchatssearch).setVisible(false);
        menu.findItem(R.id.contactSearch).setVisible(true);
        menu.findItem(R.id.new_contact).setVisible(true);
        menu.findItem(R.id.createGroupChat).setVisible(false);
        if (AppHelper.getFlavor().equals("lite")) {
            menu.findItem(R.id.new_chat).setVisible(false);
            menu.findItem(R.id.topchatssearch).setVisible(false);
            menu.findItem(R.id.contactSearch).setVisible(false);
            menu.findItem(R.id.new_contact).setVisible(false);
            menu.findItem(R.id.createGroupChat).setVisible(false);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs each time the tab becomes visible to the user, not just once.
        if (isVisibleToUser) {
            if (AppHelper.getFlavor().equals("lite")) {
                if (activity != null) {
                    AppHelper.showLiteNotice(activity);
                }
            } else {
                // Guards against calls made before onViewCreated or after onDestroyView, when
                // activity or contactStore may be unset.
                if (viewReady) {
                    com.analytics.events.EventLogger.logEvent("Contacts_DidAppear");
                    AppsFlyerLib.getInstance().trackEvent(activity, "Contacts_DidAppear", null);


                    currentUser = AppHelper.getCurrentUser(activity.getApplicationContext());

                    if (currentUser == null) {
                        // The user arrives later through onUserLoaded, which only stores it; the
                        // list then loads on a later visibility change or in onStart.
                        AppHelper.loadCurrentUser(this);
                    }

                    if (currentUser != null) {
                        String titleToBeSet = null;
                        if (activity instanceof MainSliderActivity) {
                            titleToBeSet = ((MainSliderActivity) activity).searchField.getText().toString();
                        }
                        loadContacts(null, titleToBeSet);

                        // The request is repeated on each appearance while
                        // AppHelper.contactsPermissionAsked is false, which this class never
                        // changes. The result goes to the activity's permission callback with
                        // request code 42.
                        if (!AppHelper.contactsPermissionAsked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            activity.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 42);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // When AppHelper.startMode is 2, the list reloads on every start, filtered by the search
        // field's current text; it stays a no-op until currentUser is set.
        if (AppHelper.startMode == 2) {
            String titleToBeSet = null;
            if (activity instanceof MainSliderActivity) {
                titleToBeSet = ((MainSliderActivity) activity).searchField.getText().toString();
            }
            loadContacts(null, titleToBeSet);
        }
    }

    @Override
    public void onUserLoaded(ParseUser user) {
        currentUser = user;
    }
}
