/*
 * Runs one chat screen. It works out which dialogue to show from the launch extras and the local
 * database, loads its messages and merges them into the list adapter. It also sends new text,
 * photo and video messages. onCreate calls loadIntentExtras once a current user is known, either
 * directly or later through onUserLoaded; that sets partner, flags and dialogue, then loadDialogue
 * and setupViews start syncing. Incoming messages pass through onMessagesReceived into messageList
 * and then updateMessageList, while fetchMessages pulls server history and syncDeletes applies
 * removals. Sending writes a local row shown at once, then saves it through saveMessageOnServer,
 * or through sendMessageToServer when the dialogue does not exist yet.
 */
package chat.anti.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import chat.anti.MainApplication;
import chat.anti.adapters.MessageAdapter;
import chat.anti.callbacks.BaseCallback;
import chat.anti.callbacks.UserLoadListener;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.AvatarCache;
import chat.anti.helpers.BitmapLoader;
import chat.anti.helpers.ChatActions;
import chat.anti.lite.R;
import chat.anti.model.Broadcast;
import chat.anti.model.Conversation;
import chat.anti.model.MessageBatch;
import chat.anti.model.Person;
import chat.anti.model.Session;
import chat.anti.tasks.MessageLoadTask;
import chat.anti.tasks.SendMessageTask;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements UserLoadListener so AppHelper.loadCurrentUser can hand back the user when none was
 * cached at creation. onUserLoaded then runs the same dialogue setup that onCreate runs when a
 * user is already available.
 */
public class ConversationActivity extends ActionBarActivity implements UserLoadListener {

    /**
     * False only for a private chat this user founded with acceptRandoms 0. While false,
     * sendMessage shows the waiting-approval dialog to non-admins. onMessagesReceived sets it back
     * to true once messageList holds a message from partnerId.
     */
    private boolean acceptedFlag = true;
    private Menu optionsMenu;
    /**
     * Both come straight from the "private" and "public" extras. Almost every check compares
     * privateFlag with 1, which switches on one-to-one behaviour: partner id, gifts, approval,
     * media unlock and blurred media from others.
     */
    public int privateFlag;
    public int publicFlag;

    public int unreadCount = 0;
    private MessageLoadTask loadTask;

    /**
     * Working list for this dialogue. onMessagesReceived replaces it with merged, sorted and
     * trimmed lists, sendMessage appends local copies, and background threads read it, so code
     * should fetch the current reference rather than keep an old one.
     */
    protected List<Broadcast> messageList;
    private ArrayList<Broadcast> pendingMessages;

    protected ListView messageListView;

    protected EditText messageInputField;

    protected ImageView sendButton;

    protected ImageView cameraButton;

    private String guestId;
    /**
     * The other participant of a private chat. loadIntentExtras picks it from founderId and
     * guestId, and sendMessageToServer replaces it with the receiver the server returns when a
     * first message creates the dialogue.
     */
    private String partnerId;
    private String guestName;
    private String founderId;
    private String founderName;
    private String founder;
    /**
     * Starts as the "dialogueId" extra and may be null. loadDialogue fills it from the database or
     * the getPrivate result, or sets the literal "freshDialogue" when no dialogue exists yet.
     * sendMessageToServer later swaps that literal for the real id.
     */
    private String dialogueId;
    private String username;
    private Date dialogueDate;
    private String contactName;
    private String otherUsername;
    private String chatTitle;

    /**
     * Time of the last typed send; sendTypedMessage compares against it to allow one typed send
     * per second.
     */
    private long lastSendTime;

    private int avatarId;

    private ParseQuery<ParseObject> query;

    private ParseUser currentUser;

    protected SwipeRefreshLayout swipeRefresh;

    private Broadcast lastMessage;

    /**
     * True between onResume and onPause. refreshIfReady, onMessagesReceived and the UI step of
     * updateMessageList skip their work while it is false.
     */
    private boolean visible;
    /**
     * Set in onCreate and again in registerConversationReceiver. The first onMessagesReceived
     * clears it and starts the server fetch. onResume calls startSync only after it is cleared, so
     * the initial load is not started twice.
     */
    private boolean firstLoad;
    private boolean autoScroll;

    private SharedPreferences prefs;

    private boolean fromContact;
    private boolean contactMode;
    private boolean refreshEnabled;
    private boolean initialLoad;
    private boolean fromTopChats;
    private boolean adminFlag;
    /**
     * listLoaded is set by onMessagesReceived and historyLoaded at the end of fetchMessages.
     * updateMessageList and the up-to-date branch of onMessagesReceived stop the spinner only when
     * both are true.
     */
    private boolean listLoaded = false;
    private boolean historyLoaded = false;
    private boolean newGroupChat;
    private boolean normalContact;
    /**
     * True when no stored dialogue exists. Sends then go through the sendMessage cloud function,
     * which creates the dialogue. The flag becomes false once that reply has been saved locally,
     * or when loadDialogue finds a stored dialogue.
     */
    private boolean tempDialogue;
    /**
     * Guards opening photos and videos from the list. It is false while a private chat has not yet
     * unlocked media and is set to true by enableCameraPicker.
     */
    public boolean mediaClickable = true;
    private boolean pendingFlag = false;
    /**
     * From the "secret" extra. It turns on FLAG_SECURE, decrypts received text in
     * onMessagesReceived, and encrypts sent text and media in sendMessage.
     */
    private boolean encrypted;

    private boolean disableFreshDialogue;

    private AntiChatDatabase chatDatabase;

    private final String topChatsKey = "topchats";

    private Button acceptButton;
    private Button deleteButton;
    private LinearLayout acceptDeleteLayout;

    private Uri imageUri;

    /**
     * Set from every CONV_UPDATE broadcast. The next merge in onMessagesReceived, or the next
     * adapter update, then rebuilds the list even when nothing changed; the code that acts on it
     * clears it.
     */
    boolean forceRecreate = false;

    /**
     * Defaults to 1 when the extra is missing. A value of 0 for a private chat founded by this
     * user starts acceptedFlag as false.
     */
    private int acceptRandoms;
    private long lastFetchTime;

    private Bitmap giftIcon;

    /**
     * Set by disableInput while a private dialogue is being looked up on the server. sendMessage
     * does nothing while it is true, so nothing is sent before dialogueId is resolved.
     */
    private boolean sending = false;
    private int neededCount;
    private boolean blockedFlag = false;
    /**
     * Limits the waiting-approval dialog raised from onMessagesReceived to once per screen
     * instance; sendMessage shows the dialog independently of it.
     */
    private boolean warningShown = false;

    /**
     * Choice made in the delete dialog. Null means nothing is picked yet and OK then does nothing,
     * the empty string means leave without reporting, and any other value is sent as the report
     * reason.
     */
    private String reportReason;
    /**
     * Tokens of the newest photo and the newest non-photo message from someone other than the
     * current user. findLastMessages fills them, and they are used when reporting on delete and as
     * extras for ProfileView.
     */
    private String lastPhotoId;
    private String lastMessageId;
    /**
     * Filled by detectCameras before the attachment dialog is shown; showCameraDialog hides a
     * choice whose flag is false. Neither flag is reset, so a camera seen once stays offered.
     */
    private boolean hasFrontCamera = false;
    private boolean hasBackCamera = false;
    private Tracker tracker;

    // reloads messages when the conversation is updated
    BroadcastReceiver conversationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Only CONV_UPDATE starts work. forceRecreate is taken from every such broadcast,
                // even one for another dialogue. A sync starts when the broadcast's dialogueId
                // matches this screen or is empty, so an empty id refreshes whichever dialogue is
                // open.
                if(action.equals("chat.anti.CONV_UPDATE")) {
                    String updatedDialogueId = intent.getStringExtra("dialogueId");
                    forceRecreate = intent.getBooleanExtra("forceRecreate", false);
                    if(updatedDialogueId != null && (dialogueId.equals(updatedDialogueId) || updatedDialogueId.equals("")) ) {
                        if (intent.getBooleanExtra("deleted", false)) finish(); // the partner deleted this chat
                        else startSync();
                    }
                } else
                if(action.equals("chat.anti.CONV_SET_ID")) {
                    intent.getStringExtra("dialogueId");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Throttles typed sends to one per 1000 ms. With the last send at t=10,000, a press at
     * t=10,400 does nothing and the text stays in the field, while a press at t=11,000 sends and
     * clears it. The text is trimmed first, so an input of only spaces becomes empty, which
     * sendMessage ignores.
     */
    private void sendTypedMessage() {
        long nowMillis = new Date().getTime();
        if (nowMillis - lastSendTime >= 1000) {
            sendMessage(messageInputField.getText().toString().trim(), null, null);
            messageInputField.setText("");
            lastSendTime = new Date().getTime();
        }
    }

    /**
     * Binds views, the theme and analytics. The dialogue setup in loadIntentExtras dereferences
     * currentUser, so it runs here only when a user is cached. Otherwise AppHelper.loadCurrentUser
     * is asked to load one and onUserLoaded continues later.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);

        // Starts with an empty avatar cache; leaveConversation clears it again on the way out.
        AvatarCache.clearCache();
        MainApplication application = (MainApplication) getApplication();
        tracker = application.getTracker();
        tracker.setScreenName("dialogue");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());


        messageInputField = (EditText) findViewById(R.id.messageInputField);
        sendButton = (ImageView) findViewById(R.id.sendMessageButton);
        acceptDeleteLayout = (LinearLayout)findViewById(R.id.accept_delete_layout);
        acceptButton = (Button)findViewById(R.id.accept_chat_button);
        deleteButton = (Button)findViewById(R.id.delete_chat_button);

        messageInputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(keyEvent != null) {
                    int keyCode = keyEvent.getKeyCode();
                    if(keyCode == KeyEvent.KEYCODE_ENTER) {
                        sendTypedMessage();

                        // Posted instead of run inline so the clear happens after the current key
                        // event is handled. The listener returns false, letting default handling
                        // continue, and anything that handling leaves in the field is then wiped.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                messageInputField.setText("");
                            }
                        }, 1);
                    }
                }
                return  false;
            }
        });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeMessages);
        cameraButton = (ImageView) findViewById(R.id.cameraButton);

        messageListView = (ListView) findViewById(android.R.id.list);

        chatDatabase = AntiChatDatabase.getInstance(this);

        pendingMessages = new ArrayList<>();
        messageList = new ArrayList<>();

        // Loaded once for reuse; setGiftOrGroupButton keeps the view's current image when this is
        // null.
        giftIcon = BitmapLoader.loadRawBitmap("gift", this, 1.0f);

        // theme management

        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        // Only the light theme changes anything: it puts a bitmap background on the root view,
        // while the dark default keeps the layout's own background.
        String currentTheme = prefs.getString("theme_toggle", getString(R.string.theme_toggle_dark));
        if(currentTheme.equals(getString(R.string.theme_toggle_light))) {

            View rootView = findViewById(R.id.conversation_root).getRootView();
            Bitmap background = BitmapLoader.loadRawBitmap("conversation_bg", getApplicationContext(), 1.0f);
            rootView.setBackgroundDrawable(new BitmapDrawable(getResources(), background));

        }

        // These flags are set before the user-dependent setup, which may call showRefreshing
        // (needs refreshEnabled) and refreshIfReady (needs visible).
        firstLoad = true;
        autoScroll = true;
        refreshEnabled = true;
        visible = true;

        currentUser = AppHelper.getCurrentUser(getApplicationContext());
        if (currentUser != null) {
            loadIntentExtras();
        } else {
            AppHelper.loadCurrentUser(this);
        }
    }

    /**
     * Reads the launch extras, derives partner and acceptance state, wires the list and input
     * listeners and starts loadDialogue. It needs a non-null currentUser and is reached either
     * from onCreate or from onUserLoaded. Calling it a second time would attach the listeners
     * again.
     */
    private void loadIntentExtras() {
        adminFlag = currentUser.getBoolean("isAdmin");

        avatarId = currentUser.getInt("avatar");

        newGroupChat = getIntent().getBooleanExtra("newGroupChat", false);
        fromContact = getIntent().getBooleanExtra("fromcontact", false);
        guestName = getIntent().getStringExtra("guestname");
        username = getIntent().getStringExtra("username");
        // username and otherUsername both come from the same "username" extra. When opening from a
        // contact, loadDialogue uses otherUsername as guestId.
        otherUsername = getIntent().getStringExtra("username");

        publicFlag = getIntent().getIntExtra("public", 0);
        privateFlag = getIntent().getIntExtra("private", 0);

        neededCount = getIntent().getIntExtra("needed", 0);

        founderId = getIntent().getStringExtra("founderId");
        guestId = getIntent().getStringExtra("guestId");

        founder = getIntent().getStringExtra("founder");
        dialogueId = getIntent().getStringExtra("dialogueId");
        founderName = getIntent().getStringExtra("foundername");

        tempDialogue = getIntent().getBooleanExtra("temp_dialogue", false);
        fromTopChats = getIntent().getBooleanExtra("from_top_chats", false);
        normalContact = getIntent().getBooleanExtra("normalContact", false);
        encrypted = getIntent().getBooleanExtra("secret", false);
        disableFreshDialogue = getIntent().getBooleanExtra("disable_fresh_dialogue", false);

        contactName = getIntent().getStringExtra("contactName");

        acceptRandoms = getIntent().getIntExtra("acceptRandoms", 1);

        AppHelper.log("ConversationActivity onCreate: " + dialogueId + ", secret: " + encrypted);

        // FLAG_SECURE blocks screenshots of the window and hides it on non-secure displays for
        // secret chats.
        if(encrypted) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        chatDatabase.deleteNotifications(dialogueId);

        // A private chat starts with media locked. The camera button only explains that the chat
        // has just started, and list media cannot be opened, until updateMessageList sees enough
        // back-and-forth and calls enableCameraPicker.
        if(privateFlag == 1) {
            AppHelper.privateChatOpen = true;
            showChatJustStartedDialog();

        } else {
            AppHelper.privateChatOpen = false;
            enableCameraPicker();
        }

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptDeleteLayout.setVisibility(View.GONE);
                messageInputField.requestFocus();

                // Accepting stores dialogueId in the list kept under "acceptedList" in the
                // "accepted_chats" map, so updateAcceptVisibility keeps the buttons hidden on
                // later visits. A missing map, or a value that is not a list, starts a fresh list,
                // and an id already present is not added twice.
                final String preferenceName = "accepted_chats";
                String key = "acceptedList";
                HashMap acceptedChats = AppHelper.loadMap(ConversationActivity.this, preferenceName);
                List<String> acceptedChatsList = new ArrayList<>();

                if (acceptedChats == null) {
                    acceptedChats = new HashMap();
                } else if (acceptedChats.containsKey(key)) {
                    Object storedList = acceptedChats.get(key);
                    acceptedChatsList = storedList instanceof List ? (List) storedList : new ArrayList();
                }
                if(!acceptedChatsList.contains(dialogueId))  {
                    acceptedChatsList.add(dialogueId);
                }
                acceptedChats.put(key, acceptedChatsList);

                AppHelper.saveMap(ConversationActivity.this, preferenceName, acceptedChats);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // find conversation
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final List<Conversation> conversations = chatDatabase.loadDialogue(dialogueId, currentUser.getObjectId());
                        if (conversations.size() == 1) {
                            final Conversation conversation = conversations.get(0);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // show dialog - alert
                                    showDeleteDialog(conversation);
                                }
                            });
                        }
                    }
                }).start();

            }
        });

        // In a private chat, the partner is whichever of founderId and guestId is not the current
        // user. Example: user A opening a chat founded by B with guest A gets B. When founderId is
        // the literal "none" and the current user is not the guest, the guest becomes the partner
        // instead of "none".
        if (publicFlag == 0 && privateFlag == 1 && !fromContact) {
            String currentUserId = currentUser.getObjectId();
            partnerId = currentUserId.equals(founderId) ? guestId : founderId;
            if (founderId.equals("none") && !currentUserId.equals(guestId)) {
                partnerId = guestId;
            }
        }
        // Group chats reset the stored dialogue notification counter. Private chats instead use
        // acceptRandoms to decide whether the founder must wait for the partner's first message.
        if (privateFlag == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("dialogue_notifications", 0);
            editor.commit();
        } else {
            if (acceptRandoms == 0 && founderId.equals(currentUser.getObjectId())) {
                acceptedFlag = false;
            }
        }
        contactMode = false;
        if (normalContact) {
            contactMode = true;
        }

        initialLoad = true;
        if (dialogueId != null) {
            AppHelper.markDialogueOpened(dialogueId);
        }

        // A temporary dialogue has nothing stored to load, so the spinner is shown only for known
        // ones; loadDialogue may still show it during the private lookup.
        if (!tempDialogue) {
            showRefreshing();
        }
        loadDialogue();

        updateTitle();

        // set list to scroll to bottom
        messageListView.setSelection(messageListView.getCount() + 1);

        registerForContextMenu(messageListView);

        // Builds the long-press menu for non-system messages. The item ids are 0 copy, 1
        // translate, 2 complain, 3 ban-and-delete (admins, others' messages), 4 delete (own
        // message in a private chat) and 10 cancel; onContextItemSelected dispatches on these ids.
        // The header shows the sender's composed avatar and the text, with "[photo]" shown as "New
        // Photo".
        messageListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                Broadcast message = (Broadcast) messageListView.getItemAtPosition(info.position);

                if (!message.isFromAdmin()) {
                    // regular message - add options
                    String messageText = message.getTextOrEmpty();
                    String senderId = message.getSenderId();

                    int avatarId = message.getAvatarId();
                    List<String> accessories = message.getAccessories();

                    // A null sender becomes the empty string so the equals checks against the
                    // current user below cannot throw.
                    if(senderId == null) {
                        senderId = "";
                    }

                    Bitmap avatar = AvatarCache.composeAvatar(avatarId, accessories, ConversationActivity.this, 0.3f, 0, null);
                    menu.setHeaderIcon(new BitmapDrawable(getResources(), avatar));

                    if (messageText.equals("[photo]")) {
                        messageText = "New Photo";
                    }
                    menu.setHeaderTitle(messageText);

                    if (!messageText.equals("[photo]") && !messageText.equals("New Photo")) {
                        menu.add(0, 1, 1,  getString(R.string.TRANSLATE));
                        menu.add(0, 0, 0, getString(R.string.copy_message_text) );
                    }
                    menu.add(0, 2, 2, getString(R.string.COMPLAIN));

                    if (currentUser != null) {
                        String currentUserId = currentUser.getObjectId();
                        boolean isAdmin = currentUser.getBoolean("isAdmin");

                        if (isAdmin && !senderId.equals(currentUserId)) {
                            menu.add(0, 3, 3, getString(R.string.BAN_AND_DELETE));
                        }
                    }
                    if(privateFlag == 1) {
                        if(senderId != null && senderId.equals(currentUser.getObjectId())) {
                            menu.add(0, 4, 4, getString(R.string.DELETE));
                        }
                    } else {
                        if(senderId != null && !senderId.equals(currentUser.getObjectId())) {
                        }
                    }

                    menu.add(0, 10, 10, getString(R.string.CANCEL));
                }
            }
        });

        messageListView.setOnItemClickListener(new  AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row first hides the keyboard and drops focus, then either opens media
                // or follows the first link that AppHelper.findLink finds in the text.
                hideKeyboard();
                messageInputField.clearFocus();

                Broadcast message = (Broadcast) messageListView.getItemAtPosition(position);
                String messageText =  message.getTextOrEmpty();
                boolean fromSystem = message.getSenderId().equals("sDQnEsu6TC");

                // Media from the fixed sender id checked above is never opened, and no media opens
                // while mediaClickable is false. Rows starting with "[photo]" go to the photo
                // viewer and rows starting with "[video]" to the video viewer.
                if(messageText.startsWith("[photo]") || messageText.startsWith("[video]")) {
                    if(!fromSystem && mediaClickable) {
                        if (messageText.startsWith("[photo]")) {
                            openPhotoView(message);
                        } else if (messageText.startsWith("[video]")) {
                            openVideoView(message);
                        }
                    }
                } else {
                    String foundLink = AppHelper.findLink(messageText);

                    if (foundLink != null) {
                        boolean appLink = foundLink.contains("http://talkapp.example") || foundLink.contains("https://talkapp.example") ;
                        if (appLink){
                                AppHelper.openUrl(foundLink, ConversationActivity.this);
                        }
                        else {
                            if (!foundLink.startsWith("http://") && !foundLink.startsWith("https://")) {
                                foundLink = "http://" + foundLink;
                            }
                            Intent launchBrowser;

                            if (foundLink.contains("talkapp.example") || foundLink.contains("www.google.") || foundLink.contains("youtube.com") || foundLink.contains("youtu.be") || foundLink.contains("https://talk.link.example?") ||  foundLink.contains("https://talk.link.example/?")) {
                                // Chat links are recognised by exact length: the 31-character
                                // prefix ending in "?chat=" plus a 10-character name gives 41, or
                                // 42 with a slash before "?". After the prefix is stripped, the
                                // name must be exactly 10 characters.
                                if((foundLink.contains("https://talk.link.example?chat=") && foundLink.length() == 41) || foundLink.contains("https://talk.link.example/?chat=") && foundLink.length() == 42) {

                                    final String chatName = foundLink.replace("https://talk.link.example/?chat=", "").replace("https://talk.link.example?chat=", "");
                                    if(chatName.length() == 10) {
                                        // The lookup runs on a worker thread behind a progress
                                        // indicator. onStart opens the chat by name, and both
                                        // callbacks hide the indicator.
                                        AppHelper.showProgress(ConversationActivity.this);
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                AppHelper.loadChat(chatName, ConversationActivity.this, false, new BaseCallback() {
                                                    @Override
                                                    public void onStart(Object o) {
                                                        super.onStart(o);
                                                        AppHelper.openChat(chatName, ConversationActivity.this);
                                                        AppHelper.hideProgress(ConversationActivity.this);
                                                    }

                                                    @Override
                                                    public void onFinish(Object o) {
                                                        super.onFinish(o);
                                                        AppHelper.hideProgress(ConversationActivity.this);
                                                    }
                                                });
                                            }
                                        }).start();
                                    }
                                } else {
                                    // Profile links follow the same rule with "?uid=": 30
                                    // characters of prefix plus a 10-character id gives 40, or 41
                                    // with the slash. The stripped id is passed to ProfileView as
                                    // userId.
                                    if((foundLink.contains("talk.link.example?uid=") && foundLink.length() == 40) || (foundLink.contains("talk.link.example/?uid=") && foundLink.length() == 41)) {
                                        String linkedUserId = foundLink.replace("https://talk.link.example/?uid=", "").replace("https://talk.link.example?uid=", "");
                                        if(linkedUserId.length() == 10) {
                                            Intent profileIntent = new Intent(ConversationActivity.this,ProfileView.class);
                                            profileIntent.putExtra("userId",linkedUserId);
                                            startActivity(profileIntent);
                                        }
                                    } else {
                                        // Any other link on a listed host goes through a chooser
                                        // titled with the link, so the user picks the app that
                                        // opens it.
                                        launchBrowser = new Intent(Intent.ACTION_VIEW);
                                        launchBrowser.setData(Uri.parse(foundLink));
                                        launchBrowser = Intent.createChooser(launchBrowser, foundLink);
                                        ConversationActivity.this.startActivity(launchBrowser);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        // autoScroll is false while a finger is down or moving and true after any other touch
        // event. Returning false leaves the list's own scrolling and clicks untouched.
        messageListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    autoScroll = false;
                } else {
                    autoScroll = true;
                }
                return false;
            }
        });

        messageInputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only when the last row was already visible does it wait 200 ms, letting the
                // layout settle after gaining focus, for example when the keyboard opens, and then
                // jump to the end. Someone reading older messages is not pulled down.
                if (hasFocus) {
                    if (messageListView.getLastVisiblePosition() + 1 == messageListView.getCount()) {
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                messageListView.setSelection(messageListView.getCount() + 1);
                            }
                        }, 200);
                    }
                }
            }
        });

        messageInputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Swaps the action button by content: an empty field shows the gift or group
                // button, any text shows send, and 500 or more characters disables send and turns
                // it gray. Example: pasting 520 characters leaves send disabled until the text is
                // cut to 499.
                int length = editable.length();
                if (length == 0) {
                    setGiftOrGroupButton();
                } else {
                    setSendButton();
                    if (length >= 500) {
                        sendButton.setEnabled(false);
                        sendButton.setColorFilter(getResources().getColor(R.color.gray));
                    } else {
                        sendButton.setEnabled(true);
                        sendButton.setColorFilter(getResources().getColor(R.color.light_blue));
                    }
                }
            }
        });

        // Pull-to-refresh only dismisses the spinner. Loading is driven instead by broadcasts,
        // onResume and the first-load fetch.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                stopRefreshing();
            }
        });

        // Runs last because it registers the update receiver and may start the first sync, which
        // needs the dialogueId and partnerId that loadDialogue has settled synchronously.
        setupViews();
    }

    /**
     * Hands MediaView the message token and the message's url field as "dialogueId", plus the
     * video flag; openPhotoView sends the same extras without the flag.
     */
    private void openVideoView(Broadcast msg) {
        Intent mediaViewIntent = new Intent(this, MediaView.class);
        mediaViewIntent.putExtra("messageId", msg.getMessageId());
        mediaViewIntent.putExtra("dialogueId", msg.getDialogueId());
        mediaViewIntent.putExtra("video", true);
        startActivity(mediaViewIntent);
    }

    /**
     * Replaces the camera action with a notice dialog and blocks opening media from the list;
     * enableCameraPicker undoes both by restoring the attachment dialog.
     */
    private void showChatJustStartedDialog(){
        mediaClickable = false;
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(ConversationActivity.this).create();
                alertDialog.setMessage(getString(R.string.CHAT_JUST_STARTED));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                try {
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void enableCameraPicker(){
        mediaClickable = true;
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachmentDialog();
            }
        });
    }

    /**
     * Asks whether to leave a conversation and why. OK does nothing until a choice is picked.
     * Index 0 leaves without a report, indexes 1–5 map to server reason codes, and 2 and 5 both
     * send "offense". Reports go out before leaving and cover the partner's newest photo and
     * newest message.
     */
    private void showDeleteDialog(final Conversation conversation) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setIcon(R.mipmap.logo);

        String messageUsername = AppHelper.buildConversationName(conversation.getFounderId(), conversation.getGuestId(), conversation.getFounderName(), conversation.getPrivateFlag(), conversation.getPublicFlag(), conversation.getGuestName(), currentUser.getObjectId());
        SpannableString conversationName = AppHelper.toSpannable(messageUsername, getApplicationContext());


        builder.setTitle(getString(R.string.DELETE_ALERT) +" \"" + conversationName + "\"?");

        reportReason = null;
        builder.setSingleChoiceItems(new CharSequence[]{ getString(R.string.DONT_WANT_TO_CHAT), getString(R.string.REPORT_EXPLICIT), getString(R.string.REPORT_BULLYING), getString(R.string.REPORT_SPAM_FLOOD), getString(R.string.REPORT_UNDERAGED), getString(R.string.REPORT_HARRASMENT)}, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // set value
                switch (i){
                    case 0:
                        reportReason = "";
                        break;
                    case 1:
                        reportReason = "genitals";
                        break;
                    case 2:
                        reportReason = "offense";
                        break;
                    case 3:
                        reportReason = "spam";
                        break;
                    case 4:
                        reportReason = "underage";
                        break;
                    case 5:
                        reportReason = "offense";
                        break;
                }
            }
        });

        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                AppHelper.showProgress(ConversationActivity.this);
                // send
                if (reportReason != null) {

                    // report
                    if (!reportReason.equals("")) {

                        // report last message ID & photo ID
                        findLastMessages();

                        if (lastPhotoId != null) {
                            // report photo
                            AppHelper.reportMessage(dialogueId, lastPhotoId, partnerId, true, reportReason, ConversationActivity.this, null);
                        }

                        if (lastMessageId != null) {
                            // report last message
                            AppHelper.reportMessage(dialogueId, lastMessageId, partnerId, true, reportReason, ConversationActivity.this, null);
                        }
                    }

                    // v carries the app version code and androidFlavor the build flavor, as in
                    // every cloud call in this file; the teen flag is added only under the flavor
                    // check.
                    Map<String, Object> params = new HashMap<>();
                    params.put("chat", conversation.getChatId());
                    params.put("v", String.valueOf(AppHelper.getVersionCode(ConversationActivity.this)));
                    if("lite".equals("teen")) {
                        params.put("teen", true);
                    }
                    params.put("androidFlavor", AppHelper.getFlavor());

                    // The server is told through exitPrivateChat unless the guest name equals the
                    // placeholder for an unstarted chat. In that case only the local copy is
                    // removed. On a server error the conversation stays, and the error is shown.
                    if(!conversation.getGuestName().equals(getString(R.string.START_A_CHAT))) {
                        ParseCloud.callFunctionInBackground("exitPrivateChat", params, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object o, ParseException e) {
                                if (e == null) {
                                    leaveDialogue(conversation);
                                } else {
                                    AppHelper.handleError(e, ConversationActivity.this);
                                }
                                AppHelper.hideProgress(ConversationActivity.this);
                            }
                        });
                    } else {
                        leaveDialogue(conversation);
                        AppHelper.hideProgress(ConversationActivity.this);
                    }

                }
            }
        });

        builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        try {
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks a reversed copy of messageList, so the first matches are the newest, and stops once
     * both a photo and a non-photo message from another sender are found. Reversing a copy keeps
     * the shared list's order intact. The fields are not cleared first, so a value from an earlier
     * call remains when this call finds nothing.
     */
    private void findLastMessages() {
        // find last message id & last photo id, if from other sender
        List<Broadcast> copy = new ArrayList<>();
        copy.addAll(messageList);
        Collections.reverse(copy);

        if (copy != null && !copy.isEmpty()) {
            boolean foundPhoto = false;
            boolean foundMessage = false;

            for (Broadcast message : copy) {
                String messageText = message.getTextOrEmpty();
                String senderId = message.getSenderId();
                if (!senderId.equals(currentUser.getObjectId())) {
                    if (messageText.equals("[photo]")) {
                        if (!foundPhoto) {
                            lastPhotoId = message.getMessageId();
                            foundPhoto = true;
                        }
                    } else {
                        if (!foundMessage) {
                            lastMessageId = message.getMessageId();
                            foundMessage = true;
                        }
                    }

                    if (foundMessage && foundPhoto) {
                        break;
                    }
                }
            }

        }
    }

    /**
     * Removes the conversation from the local database on the calling thread, which is the Parse
     * callback or the dialog click, then refreshes the chat list on the UI thread.
     */
    private void leaveDialogue(Conversation conversation) {
        // leave dialogue.
        chatDatabase.deleteDialogue(conversation.getChatId(), currentUser.getObjectId());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppHelper.refreshChatList(ConversationActivity.this, true);
            }
        });
    }

    /**
     * Splits the template on the literal "[[[USERNAME]]]" and puts the chat name between the two
     * pieces. If the string lacks the marker, splitted[1] does not exist; the exception is caught
     * and no dialog appears. The neutral button opens gifts for the partner.
     */
    private void showWaitingApproval() {
        try {
            String messageUsername = getString(R.string.WAITING_APPROVAL_TXT);
            String[] splitted = messageUsername.split("\\[\\[\\[USERNAME\\]\\]\\]");
            messageUsername = AppHelper.buildConversationName(founderId, guestId, founderName, privateFlag, publicFlag, guestName, currentUser.getObjectId());
            SpannableString chatName = AppHelper.toSpannable(messageUsername, this);
            messageUsername = splitted[0] + chatName + splitted[1];

            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setIcon(R.mipmap.logo);
            alertDialog.setTitle(getString(R.string.WAITING_APPROVAL));
            alertDialog.setMessage(messageUsername);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.SEND_A_GIFT), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppHelper.openGifts((privateFlag == 1), dialogueId, partnerId, ConversationActivity.this);
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the empty-field button into a gift button. In private chats it opens gifts for
     * partnerId. In groups it opens UsersActivity with "gift" set so a member can be picked.
     * setSendButton puts back the send icon with padding 10 when text is typed.
     */
    private void setGiftOrGroupButton() {

        if(giftIcon != null) {
            sendButton.setImageBitmap(giftIcon);
        }

        sendButton.setColorFilter(getResources().getColor(R.color.light_blue));
        sendButton.setPadding(20, 20, 20, 20);

        if (privateFlag == 1) {

            sendButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppHelper.openGifts((privateFlag == 1), dialogueId, partnerId, ConversationActivity.this);
                }
            });

        } else {
            sendButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ConversationActivity.this, UsersActivity.class);
                    intent.putExtra("dialogueId", dialogueId);
                    intent.putExtra("chatname", guestName);
                    intent.putExtra("public", publicFlag);
                    intent.putExtra("private", privateFlag);
                    intent.putExtra("gift", true);
                    startActivity(intent);
                    overridePendingTransition(R.animator.enter_from_right,
                            R.animator.exit_to_left);
                }

            });
        }
    }

    private void setSendButton() {

        sendButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_send_black_36dp));
        sendButton.setColorFilter(getResources().getColor(R.color.light_blue));
        sendButton.setPadding(10, 10, 10, 10);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    sendTypedMessage();
            }
        });
    }

    /**
     * Shows an agreement only when the per-user "eulas" plus id preference is false. Group chats
     * check the session's global flag and temporary private chats its temp flag. Because this runs
     * from onResume, returning from the rules page shows the dialog again until the user agrees.
     */
    private void checkEula() {

        boolean agreedEulas = prefs.getBoolean("eulas" + currentUser.getObjectId(), false);

        if (!agreedEulas) {
            final Session session = chatDatabase.loadEula(currentUser.getObjectId());

            if (privateFlag == 0 && session.getMessageCount() == 0) {
                showEula("eula_global", session);
            }

            if (privateFlag == 1 && tempDialogue && session.getScore() == 0) {
                showEula("eula_temp", session);
            }
        }
    }

    private void showEula(final String eulaKey, final Session session) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("lite".equals("teen") ? "EULA (13+)" : "EULA (18+)");
        builder.setMessage(getString(R.string.EULA_TEXT));
        builder.setPositiveButton(getString(R.string.ALL_RULES), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppHelper.openUrl("http://talkapp.example/" + ChatActions.getLocaleForServer() + "/useragreement.htm", ConversationActivity.this);
            }
        });

        builder.setNegativeButton(getString(R.string.I_AGREE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                chatDatabase.saveEula(session, eulaKey, ConversationActivity.this);
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        try {
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getCurrentFocus may return null when nothing has focus; the exception that follows is caught
     * and the keyboard is left as it is.
     */
    private void hideKeyboard(){
        try {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the gallery, camera, gifts and video picker. detectCameras runs first so a later
     * showCameraDialog knows which lenses exist. If inflating the layout runs out of memory, no
     * dialog is shown.
     */
    private void showAttachmentDialog() {
        AppHelper.log("camera button clicked");
        // show camera, gallery, gift
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(R.mipmap.logo);

        detectCameras();

        View pickAttachmentForm = null;
        final LayoutInflater pickAttachmentInflater = getLayoutInflater();

        try {
            pickAttachmentForm = pickAttachmentInflater.inflate(R.layout.pick_attachment_dialogue, null);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        if (pickAttachmentForm != null) {

            alertDialog.setView(pickAttachmentForm);

            ImageView gallery = (ImageView) pickAttachmentForm.findViewById(R.id.gallery);
            ImageView camera = (ImageView) pickAttachmentForm.findViewById(R.id.camera);
            ImageView gifts = (ImageView) pickAttachmentForm.findViewById(R.id.gifts);
            final ImageView video = (ImageView) pickAttachmentForm.findViewById(R.id.video);

            video.setVisibility(View.GONE);
            boolean videoOption = false;

            // Private chats always offer gifts and video. Group chats offer gifts through member
            // selection in UsersActivity, and video only when the chat is encrypted.
            if (privateFlag == 1) {
                gifts.setVisibility(View.VISIBLE);
                video.setVisibility(View.VISIBLE);
                videoOption = true;

                gifts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppHelper.log("gifts button clicked");
                        alertDialog.cancel();

                        Person person = new Person();
                        person.setName(guestName);
                        person.setUserId(guestId);

                        AppHelper.openGifts((privateFlag == 1), dialogueId, partnerId, ConversationActivity.this);

                    }
                });
            } else {
                gifts.setVisibility(View.VISIBLE);

                if(encrypted) {
                    videoOption = true;
                }

                gifts.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppHelper.log("gifts group button clicked");
                        // user wants to send gift to group
                        alertDialog.cancel();
                        Intent intent = new Intent(ConversationActivity.this, UsersActivity.class);
                        intent.putExtra("dialogueId", dialogueId);
                        intent.putExtra("chatname", guestName);
                        intent.putExtra("public", publicFlag);
                        intent.putExtra("private", privateFlag);
                        startActivity(intent);
                        overridePendingTransition(R.animator.enter_from_right,
                                R.animator.exit_to_left);
                    }
                });
            }

            if(videoOption) {
                video.setVisibility(View.VISIBLE);
                video.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppHelper.log("video button clicked");

                        alertDialog.cancel();
                        // Video needs camera, storage and audio permission. When
                        // AppHelper.permissionsGranted is false, the request goes out with code
                        // 46, and onRequestPermissionsResult opens the camera choice once those
                        // are granted.
                        if(AppHelper.permissionsGranted) {
                            showCameraDialog();
                        } else {
                            requestCameraPermissions(true);
                        }

                    }
                });
            }

            // In group chats under the flavor check, users younger than 17 lose the video, camera
            // and gallery options. Age is the stored "age", or, when birthDay is set, the
            // millisecond difference divided by 31,449,600,000 (52 weeks). A 6,000-day gap gives
            // 518,400,000,000 / 31,449,600,000 = 16.
            if(privateFlag != 1) { // group chat
                if("lite".equals("teen") && currentUser!= null) {
                    long age = currentUser.getInt("age");
                    Date birthDay = currentUser.getDate("birthDay");
                    if(birthDay != null) {
                        age = (new Date().getTime() - birthDay.getTime()) / 31449600000L;
                    }
                    if(age < 17) {
                        video.setVisibility(View.GONE);
                        camera.setVisibility(View.GONE);
                        gallery.setVisibility(View.GONE);
                    }
                }
            }

            // Uses request code 3; onActivityResult squares the picked image and hands it to the
            // cropper before anything is sent.
            gallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppHelper.log("gallery button clicked");
                    alertDialog.cancel();
                    try {
                        Intent photoPickerIntent = new Intent();
                        photoPickerIntent.setType("image/*");
                        photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(photoPickerIntent, 3);
                    } catch (Exception e) {
                        AppHelper.showMessage(ConversationActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
                        AppHelper.handleError(e, ConversationActivity.this);
                        AppHelper.log("gallery init error");
                    }
                }
            });

            // Taking a photo needs camera and storage permission. Without them the request uses
            // code 43, and openCamera runs once they are granted.
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    alertDialog.cancel();
                    if(AppHelper.permissionsGranted) {
                        openCamera();
                    } else {
                        requestCameraPermissions(false);
                    }
                }
            });

            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Offers front or back recording and hides a choice whose flag from detectCameras is false. If
     * both are hidden, the dialog has no choices. Inflation running out of memory skips the
     * dialog.
     */
    private void showCameraDialog() {
        // pick front or back camera
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(R.mipmap.logo);

        View pickAttachmentForm = null;
        final LayoutInflater pickAttachmentInflater = getLayoutInflater();

        try {
            pickAttachmentForm = pickAttachmentInflater.inflate(R.layout.pick_camera_dialogue, null);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        if (pickAttachmentForm != null) {

            alertDialog.setView(pickAttachmentForm);

            TextView front = (TextView) pickAttachmentForm.findViewById(R.id.front);
            TextView back = (TextView) pickAttachmentForm.findViewById(R.id.back);

            if(!hasFrontCamera) {
                front.setVisibility(View.GONE);
            }
            if(!hasBackCamera) {
                back.setVisibility(View.GONE);
            }

            front.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppHelper.log("video front clicked");
                    alertDialog.cancel();
                    startVideoRecording(true);
                }
            });

            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppHelper.log("video back clicked");
                    alertDialog.cancel();
                    startVideoRecording(false);
                }
            });

            try {
                alertDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * AppHelper.recordingVideo is set before VideoRecorderActivity starts. The result returns with
     * code 341 and the file path in the "path" extra.
     */
    private void startVideoRecording(boolean front) {
        AppHelper.recordingVideo = true;

        Intent recordIntent = new Intent(ConversationActivity.this, VideoRecorderActivity.class);
        recordIntent.putExtra("front", front);
        startActivityForResult(recordIntent, 341);
    }


    /**
     * Sets hasFrontCamera and hasBackCamera from Camera.CameraInfo for each camera index. Any
     * exception from the camera service is printed and leaves the flags as they were.
     */
    private void detectCameras() {
        try {
            int numberOfCameras = Camera.getNumberOfCameras();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    hasFrontCamera = true;
                } else
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    hasBackCamera = true;
                }
                if(hasFrontCamera && hasBackCamera) {
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests only the permissions not yet granted. Code 46 marks the video path and 43 the photo
     * path. Below API 23 nothing is requested here, and if everything is already granted no
     * request is made.
     */
    public void requestCameraPermissions(boolean videoMode) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            boolean cameraAccepted = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            boolean storageAccepted =  checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean recordAudioAccepted =  checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
            boolean captureAudioOutputAccepted =  checkSelfPermission(Manifest.permission.CAPTURE_AUDIO_OUTPUT) == PackageManager.PERMISSION_GRANTED;

            List<String> permissions = new ArrayList<>();
            if(!cameraAccepted){
                permissions.add(Manifest.permission.CAMERA);
            }
            if(!storageAccepted){
                permissions.add( Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if(!recordAudioAccepted){
                permissions.add( Manifest.permission.RECORD_AUDIO);
            }
            if(!captureAudioOutputAccepted){
                permissions.add( Manifest.permission.CAPTURE_AUDIO_OUTPUT);
            }
            if(!permissions.isEmpty()){
                requestPermissions(permissions.toArray(new String[permissions.size()]),videoMode ? 46 : 43);
            }

        }
    }

    /**
     * Reads the current permission state again instead of grantResults, then updates AppHelper's
     * cached flag. Video (46) continues only with camera, storage and audio granted; photo (43)
     * needs camera and storage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            boolean cameraAccepted = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            boolean storageAccepted =  checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean recordAudioAccepted =  checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

            AppHelper.updatePermissions(this);
            switch (requestCode){
                case 46:
                    if(cameraAccepted && storageAccepted && recordAudioAccepted){
                        showCameraDialog();
                    }

                    break;
                case 43:

                    if(cameraAccepted && storageAccepted){
                        openCamera();
                    }
                    break;
            }
        }

    }

    /**
     * Uses request code 2. The camera app writes the full photo to imageUri, which
     * onActivityResult then reads, thumbnails and deletes. If createImageFile returns null,
     * Uri.fromFile throws and the catch shows the retry message.
     */
    private void openCamera() {
        boolean hasCamera = Camera.getNumberOfCameras() > 0;
        if (hasCamera) {
            try {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                imageUri = Uri.fromFile(createImageFile(0));
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(cameraIntent, 2);
            }
            catch(Exception e){
                e.printStackTrace();
                AppHelper.showMessage(ConversationActivity.this, getString(R.string.ERROR_TRY_LATER), 3);
            }
        } else {
            AppHelper.showMessage(ConversationActivity.this, "no camera on device", 3);

        }
    }

    /**
     * Makes a path in a fixed folder under the public Pictures directory named IMG_ plus a
     * second-resolution timestamp, so two captures in the same second share a name. It returns
     * null when the folder cannot be created or iconType is not 0.
     */
    private File createImageFile(int iconType) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "TalkApp");
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        if (iconType == 0) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator
                    + "IMG_" + timeStamp + ".jpg");
        }

        return mediaFile;
    }

    /**
     * Checks that the stored position is still inside the list before reading the row; otherwise
     * it shows the retry message. The sender's avatar is composed once so the complain and ban
     * dialogs can show it.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int menuItemIndex = item.getItemId();

        int listCount = messageListView.getCount();

        if (info.position < listCount) {
            final Broadcast thisMessage = (Broadcast) messageListView.getItemAtPosition(info.position);
            String messageText = thisMessage.getTextOrEmpty();

            // get avatar
            String messageSenderId = thisMessage.getSenderId();

            int avatarId = thisMessage.getAvatarId();
            List<String> accessories = thisMessage.getAccessories();
            Bitmap avatar = AvatarCache.composeAvatar(avatarId, accessories, this, 0.3f, 0, null);
            final BitmapDrawable avatarIcon = new BitmapDrawable(getResources(), avatar);

            switch (menuItemIndex) {
                case 0:
                    // Before API 11 only the text ClipboardManager exists; newer versions set a
                    // labelled ClipData as the primary clip.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        android.text.ClipboardManager clipboard = (android.text.ClipboardManager)
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        clipboard.setText(messageText);
                    } else {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        android.content.ClipData clip = android.content.ClipData
                                .newPlainText("message text copy from TalkApp", messageText);
                        clipboard.setPrimaryClip(clip);
                    }
                    break;

                case 1:
                    translateMessage(thisMessage);
                    break;

                case 2:

                    // After the user picks a reason, the message is reported. On success, the same
                    // sender and text are censored in the database, the row is masked in the
                    // adapter, and the chat list is refreshed without forcing.
                    AppHelper.showComplainDialog(messageText, avatarIcon, this, new BaseCallback() {
                        @Override
                        public void onStart(Object object) {
                            if(object instanceof String){
                                String reason = (String) object;
                                String messageId = thisMessage.getMessageId();
                                String senderId = thisMessage.getSenderId();
                                AppHelper.reportMessage(dialogueId, messageId, senderId, privateFlag == 1, reason, ConversationActivity.this, new BaseCallback() {
                                    @Override
                                    public void onStart(Object o) {
                                        chatDatabase.censorMessage(thisMessage.getSenderId(), thisMessage.getTextOrEmpty());
                                        maskMessageByUid(thisMessage.getMessageId());
                                        AppHelper.refreshChatList(ConversationActivity.this, false);
                                    }
                                });
                            }
                        }
                    });

                    break;

                case 3:

                    // Admin action: with the chosen reason, ChatActions.banUser acts on the
                    // sender and message. A non-empty text from formatBanMessage is shown to the
                    // admin.
                    AppHelper.showComplainDialog(messageText, avatarIcon, this, new BaseCallback() {
                        @Override
                        public void onStart(Object object) {
                            if(object instanceof String){
                                String reason = (String) object;
                                ChatActions.banUser(reason, thisMessage.getSenderId(), dialogueId, thisMessage.getMessageId(), thisMessage.getTextOrEmpty(), ConversationActivity.this, new BaseCallback() {
                                    @Override
                                    public void onStart(Object object) {
                                        String banMessage = ChatActions.formatBanMessage(dialogueId, object, ConversationActivity.this);
                                        if(!banMessage.isEmpty()){
                                            AppHelper.showMessage(ConversationActivity.this, banMessage, -2);
                                        }

                                    }
                                });
                            }
                        }
                    });

                    break;
                case 4:
                    // The sender check is repeated so a delete only goes out for one's own
                    // messages, even if the menu were built differently.
                    if(messageSenderId != null && messageSenderId.equals(currentUser.getObjectId())) {
                        deleteMessage(thisMessage);
                    }
                    break;
                case 5:
                    if(messageSenderId != null && !messageSenderId.equals(currentUser.getObjectId())) {
                        likeMessage(thisMessage);
                    }
                    break;
                default:
                    break;
            }
        } else {
            AppHelper.showMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
        }

        return true;
    }

    /**
     * Finds the first adapter row whose token equals messageId and replaces its text with "*****",
     * then redraws. Rows with a null token are skipped, and adapter errors are printed and ignored.
     */
    private void maskMessageByUid(String messageId) {
        try {
            MessageAdapter adapter = (MessageAdapter)messageListView.getAdapter();
            int count = adapter.getCount();
            for(int i = 0; i < count; i++) {
                Broadcast msg = adapter.getItem(i);
                if(msg != null) {
                    String uid = msg.getMessageId();
                    if(uid != null && uid.equals(messageId)) {
                        msg.setText("*****");
                        break;
                    }
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the like through the likeMessage cloud function. An error whose message contains
     * "already liked this message" shows a friendly notice; other errors go to
     * AppHelper.handleError. Success shows nothing.
     */
    private void likeMessage(Broadcast thisMessage) {
        Map<String, Object> params = new HashMap<>();
        params.put("senderId", thisMessage.getSenderId());
        params.put("dialogueId", thisMessage.getDialogueId());
        params.put("messageId", thisMessage.getMessageId());
        params.put("v", AppHelper.getVersionCode(this));
        if("lite".equals("teen")) {
            params.put("teen", true);
        }
        params.put("androidFlavor", AppHelper.getFlavor());

        ParseCloud.callFunctionInBackground("likeMessage", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e != null) {
                    if(e.getMessage().contains("already liked this message")) {
                        AppHelper.showMessage(ConversationActivity.this, getString(R.string.ALREADY_LIKED), 2);
                    } else {
                        AppHelper.handleError(e, ConversationActivity.this);
                    }
                }
            }
        });
    }

    /**
     * After confirmation, the deleteMessage cloud function removes the message on the server. Only
     * then is the local database row deleted on a worker thread, and the adapter row removed on
     * the UI thread. The progress indicator is hidden in both outcomes.
     */
    private void deleteMessage(final Broadcast thisMessage) {
        AppHelper.showConfirmDialog(getString(R.string.DELETE) + "?", thisMessage.getTextOrEmpty(), this, new BaseCallback() {
            @Override
            public void onStart(Object object) {
                AppHelper.showProgress(ConversationActivity.this);

                Map<String, Object> params = new HashMap<>();
                params.put("senderId", thisMessage.getSenderId());
                params.put("dialogueId", thisMessage.getDialogueId());
                params.put("messageId", thisMessage.getMessageId());
                params.put("private", privateFlag == 1);
                params.put("v", AppHelper.getVersionCode(ConversationActivity.this));
                if("lite".equals("teen")) {
                    params.put("teen", true);
                }
                params.put("androidFlavor", AppHelper.getFlavor());

                ParseCloud.callFunctionInBackground("deleteMessage", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {
                        if (e == null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    chatDatabase.deleteMessage(thisMessage.getMessageId());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeMessageById(thisMessage.getMessageId());
                                        }
                                    });
                                }
                            }).start();

                        } else {
                            AppHelper.handleError(e, ConversationActivity.this);
                        }
                        AppHelper.hideProgress(ConversationActivity.this);
                    }
                });
            }
        });
    }

    /**
     * Removes every adapter row whose token equals messageId. The loop bound is taken once, so i
     * is checked against the live count on each pass because remove shrinks the adapter. The
     * adapter is redrawn only when something was removed.
     */
    private void removeMessageById(String messageId) {

        MessageAdapter adapter = (MessageAdapter) messageListView.getAdapter();
        int count = adapter.getCount();
        boolean removed = false;
        for(int i = 0; i < count; i++) {
            if(i < adapter.getCount()) {
                Broadcast msg = adapter.getItem(i);
                if(msg != null) {
                    String uid = msg.getMessageId();
                    if(uid != null && uid.equals(messageId)) {
                        adapter.remove(msg);
                        removed = true;
                    }
                }
            }
        }
        if(removed) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the translateMessage cloud function for the text in the current language. persist is
     * true only in group chats. A non-empty result is appended as "original\n-\ntranslation", for
     * example "hola" becomes "hola", "-", "hello" on three lines, and stored in the database. A
     * text that already contains the translation is left alone, so repeating the action does not
     * stack copies.
     */
    private void translateMessage(final Broadcast thisMessage) {
        final String text = thisMessage.getTextOrEmpty();

        AppHelper.showProgress(this);

        String languageCode = ChatActions.getLocaleCode();

        boolean store = privateFlag == 0;
        String messageId = thisMessage.getMessageId();

        Map<String, Object> params = new HashMap<>();
        params.put("text", text);
        params.put("lang", languageCode);
        params.put("persist", store);
        params.put("messageId", messageId);
        params.put("v", String.valueOf(AppHelper.getVersionCode(getApplicationContext())));
        if("lite".equals("teen")) {
            params.put("teen", true);
        }
        params.put("androidFlavor", AppHelper.getFlavor());

        ParseCloud.callFunctionInBackground("translateMessage", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e != null) {
                    AppHelper.showMessage(ConversationActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
                    AppHelper.handleError(e, ConversationActivity.this);
                } else {
                    if(o instanceof String && o != null) {
                        String translatedMessageText = (String) o;
                        if(translatedMessageText != null && !translatedMessageText.isEmpty()) {
                            String origMessageText = thisMessage.getTextOrEmpty();
                            if(!origMessageText.contains(translatedMessageText)) {
                                String newMessageText = origMessageText + "\n-\n" + translatedMessageText;
                                thisMessage.setText(newMessageText);
                                showMessages(messageList, 0);

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        List<Broadcast> copy = new ArrayList<>();
                                        copy.add(thisMessage);
                                        chatDatabase.saveMessages(copy, false);
                                    }
                                }).start();
                            }
                        } else {
                            AppHelper.showMessage(ConversationActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
                        }
                    }
                }
                AppHelper.hideProgress(ConversationActivity.this);
            }
        });
    }

    private void openPhotoView(Broadcast msg) {
        Intent mediaViewIntent = new Intent(this, MediaView.class);
        mediaViewIntent.putExtra("messageId", msg.getMessageId());
        mediaViewIntent.putExtra("dialogueId", msg.getDialogueId());
        startActivity(mediaViewIntent);
    }

    /**
     * Dispatches on request code: 2 camera photo, 3 gallery pick, 341 recorded video, 203 cropper
     * result, 4463 return from a profile after a complaint. Results other than RESULT_OK are
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            switch (requestCode){

                case 2:

                    // The photo is decoded and thumbnailed on a worker thread, and the full-size
                    // file is deleted before the preview. Only the thumbnail is ever sent, once
                    // the user confirms in showPhotoPreview.
                    try {
                        if (imageUri != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Bitmap thumb = null;
                                    try {
                                        Bitmap bitmapFull = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                                        thumb = AppHelper.createThumbnail(bitmapFull);
                                        // delete original photo
                                        AppHelper.deleteLocalFile(imageUri.getPath());

                                        final Bitmap finalThumb = thumb;

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showPhotoPreview(finalThumb, new BaseCallback() {
                                                    @Override
                                                    public void onStart(Object object) {
                                                        if(object instanceof Bitmap){
                                                            Bitmap  bitmap = (Bitmap) object;
                                                            sendMessage("[photo]", bitmap, null);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        AppHelper.showMessage(ConversationActivity.this, e.getMessage(), -1);
                                    } catch (OutOfMemoryError error) {
                                        error.printStackTrace();
                                        AppHelper.showMessage(ConversationActivity.this, error.getMessage(), -1);
                                    }
                                }
                            }).start();
                        } else {
                            AppHelper.showMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
                            AppHelper.logError("EXC0004", this);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppHelper.log("error camera request");
                        AppHelper.showMessage(this, getString(R.string.ERROR_TRY_LATER), 2);
                        AppHelper.handleError(e, this);
                    }
                    break;


                // The picked image is placed in the middle of a square canvas before cropping.
                // Example without scaling: a 1200×900 image gets a 1200×1200 canvas and is drawn
                // at (0, 150). With scaling on and the longer side above 800, it is shrunk first
                // and the canvas is 800×800. The cropper then enforces a 1:1 crop.
                case 3:
                    AppHelper.showProgress(this);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Uri selectedImageUri = data.getData();

                                Bitmap originalFullPic = AppHelper.loadBitmap(getApplicationContext(), selectedImageUri);
                                // scale bitmap
                                int bitmapHeight = originalFullPic.getHeight();
                                int bitmapWidth = originalFullPic.getWidth();

                                int squareSize = bitmapWidth > bitmapHeight ? bitmapWidth : bitmapHeight;

                                if (ChatActions.shouldScaleImages()) {
                                    // check dimensions and scale
                                    int scaleDim = 800;
                                    if (squareSize > scaleDim) {
                                        originalFullPic = AppHelper.scaleBitmap(originalFullPic, scaleDim);
                                        squareSize = scaleDim;
                                    }
                                }
                                // making new bitmap square
                                Bitmap squareBitmap = Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(squareBitmap);

                                float centerWidth = squareSize / 2;
                                float centerHeight = squareSize / 2;
                                Paint paint = new Paint();

                                canvas.drawBitmap(originalFullPic, centerWidth - originalFullPic.getWidth() / 2,
                                        centerHeight - originalFullPic.getHeight() / 2, paint);
                                originalFullPic.recycle();
                                originalFullPic = squareBitmap;

                                Uri squareUri = AppHelper.saveTempBitmap(originalFullPic, ConversationActivity.this);

                                CropImage.activity(squareUri)
                                        .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                                        .setGuidelines(CropImageView.Guidelines.ON)
                                        .setCropShape(CropImageView.CropShape.RECTANGLE)
                                        .setAspectRatio(1, 1)
                                        .start(ConversationActivity.this);

                            } catch (Exception e) {
                                e.printStackTrace();
                                AppHelper.showMessage(ConversationActivity.this, "error getting image", 3);
                                AppHelper.log("error getting image");
                            }
                            AppHelper.hideProgress(ConversationActivity.this);
                        }
                    }).start();
                    break;

                // The whole video file is read into memory, with the array sized from the file
                // length. A MINI_KIND thumbnail is made for the preview, and the file is deleted
                // before the dialog. Confirming sends the bytes as a "[video]" message; a null
                // thumbnail just hides the preview image.
                case 341:
                    String videoPath = data.getStringExtra("path");
                    File file = new File(videoPath);
                    final byte[] bytes = new byte[(int)file.length()];
                    try {
                        BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
                        input.read(bytes, 0, bytes.length);
                        input.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppHelper.log("video error 1");
                    }

                    Bitmap thumbnail = null;

                    try {
                        thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppHelper.log("video error 2");
                    }

                    // delete original
                    AppHelper.deleteLocalFile(videoPath);

                    final Bitmap finalThumbnail = thumbnail;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPhotoPreview(finalThumbnail, new BaseCallback() {
                                @Override
                                public void onStart(Object object) {

                                    // send video bytes
                                    sendMessage("[video]", null, bytes);

                                }
                            });
                        }
                    });
                    break;

                // Receives the crop started from case 3. The cropped file is decoded on a worker
                // thread, previewed, and sent as a "[photo]" message when confirmed.
                case 203:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CropImage.ActivityResult result = CropImage.getActivityResult(data);
                                final Uri uri = result.getUri();

                                final Bitmap image = AppHelper.loadBitmap(getApplicationContext(),  uri);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPhotoPreview(image, new BaseCallback() {
                                            @Override
                                            public void onStart(Object object) {
                                                if(object instanceof Bitmap){
                                                    Bitmap  bitmap = (Bitmap) object;
                                                    sendMessage("[photo]", bitmap, null);
                                                }
                                            }
                                        });
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                AppHelper.log("error cropping photo");
                            }
                        }
                    }).start();

                    break;
                case 4463: // from user profile
                    boolean complained = data.getBooleanExtra("complained", false);

                    String complainedUserId = data.getStringExtra("userId");
                    String complainedMessageText = data.getStringExtra("msgtext");

                    // After a complaint from the profile screen, every message in messageList from
                    // that user with the same text is masked and the list redrawn.
                    if(complained) {
                        messageList = markMessagesFromSender(messageList, complainedUserId, complainedMessageText);
                        showMessages(messageList, 0);
                    }
                    break;
            }
        }
    }

    /**
     * Shows the image and calls callback.onStart with the same bitmap only on OK; cancel drops the
     * media. A null image hides the image view but still allows sending.
     */
    private void showPhotoPreview(final Bitmap thumb, final BaseCallback callback) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setIcon(R.mipmap.logo);

        alertDialog.setTitle(getString(R.string.SENDING_MESSAGE)+ "?");

        final LayoutInflater preview = getLayoutInflater();
        View previewForm = preview.inflate(R.layout.photo_preview, (ViewGroup) findViewById(R.id.photo_preview_root));

        ImageView image = (ImageView) previewForm.findViewById(R.id.image);
        if(thumb != null) {
            image.setImageBitmap(thumb);
        } else {
            image.setVisibility(View.INVISIBLE);
        }


        alertDialog.setView(previewForm);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        callback.onStart(thumb);
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    /**
     * Changes the messages in place and returns the same list, masking each whose sender and text
     * both match. A message with a null sender id would throw here.
     */
    private List<Broadcast> markMessagesFromSender(List<Broadcast> messages, String userId, String text) {
        for(Broadcast message:messages) {
            String senderId = message.getSenderId();
            String messageText = message.getTextOrEmpty();
            if(senderId.equals(userId) && messageText.equals(text)) {
                message.setText("*****");
            }
        }
        return messages;
    }

    /**
     * Uses the contact name for normal contacts, otherwise the chat name built by AppHelper. The
     * title is left blank when it equals the user's own profile name, so a chat is never titled
     * with oneself. chatTitle keeps the unblanked name for GroupInfoActivity.
     */
    private void updateTitle() {
        String title = "";

        if (normalContact) {
            title = contactName;
            chatTitle = title;
        } else {
            title = AppHelper.buildConversationName(founderId, guestId, founderName, privateFlag, publicFlag, guestName, currentUser.getObjectId());
            chatTitle = title;
        }

        if (title == null){
            title = "";
        }
        if(currentUser != null) {
            String currentProfileName = currentUser.getString("profileName");
            if(currentProfileName == null){
                currentProfileName = "";
            }
            if(title.equals(currentProfileName)){
                title = "";
            }
        }
        SpannableString titleSpannable = AppHelper.toSpannable(title, this);
        if(titleSpannable == null){
            titleSpannable = new SpannableString("");
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleSpannable);
        }
    }

    /**
     * Starts a sync with the spinner only when a user and a dialogueId exist and the screen is
     * visible.
     */
    public void refreshIfReady() {
        boolean ready = currentUser != null;
        if (dialogueId == null) {
            ready = false;
        }
        if (!visible) {
            ready = false;
        }
        if (ready) {
            showRefreshing();
            startSync();
        }
    }


    /**
     * Pulls server history for the dialogue and counts the request in "parse_history" and through
     * AppHelper. When lastForeignMessageDate finds a date, only newer messages are asked for, and
     * the tokens already in the list are passed on so stored copies can be matched.
     */
    public void fetchMessages() {
        // increment parse requests count in prefs
        int historyRequests = prefs.getInt("parse_history", 0);
        historyRequests++;
        // add one to prefs
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("parse_history", historyRequests);
        prefsEditor.apply();


        AppHelper.countParseRequest(this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Local rows without a server id, left over from unfinished sends, are removed on
                // a worker thread before the fetch.
                chatDatabase.deleteMessagesWithoutId();
            }
        }).start();

        final Date lastDate = lastForeignMessageDate(messageList);

        final List<String> receivedTokens = AppHelper.collectMessageTokens(messageList);

        Map<String, Object> params = new HashMap<>();

        if(lastDate != null) {
            params.put("laterThan", lastDate);
            params.put("fetchLaterThan", lastDate);
        }

        params.put("dialogueId", dialogueId);

        if(AppHelper.currentDialogue != null) {
            params.put("msgCount", AppHelper.currentDialogue.getMsgCount());
        }

        params.put("v", String.valueOf(AppHelper.getVersionCode(this)));
        if("lite".equals("teen")) {
            params.put("teen", true);
        }
        params.put("androidFlavor", AppHelper.getFlavor());

        ParseCloud.callFunctionInBackground("getMessages", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                // Fetched objects are stored only when the reply is a non-empty list of
                // ParseObjects, but deletions are synced after every successful reply. Success or
                // failure, history is then marked loaded and the spinner stopped.
                if (e == null) {
                    if (o instanceof ArrayList) {
                        List list = (ArrayList) o;
                        if (!list.isEmpty()) {
                            final Object first = list.get(0);
                            if (first instanceof ParseObject) {
                                List<ParseObject> received = (List<ParseObject>) o;
                                storeFetched(received, receivedTokens);
                            }
                        }
                    }

                    syncDeletes();

                } else {
                    AppHelper.handleError(e, ConversationActivity.this);
                }

                markHistoryLoaded();
                stopRefreshing();
            }
        });
    }

    /**
     * Skipped for a missing, empty or "freshDialogue" id. Otherwise it reads the last delete date
     * from the database, fetches delete events from the channel named dialogueId plus "deletes"
     * after that date, applies them, and then logs the sync through markDialogueRead.
     */
    private void syncDeletes() {

        if(dialogueId != null && !dialogueId.equals("freshDialogue") && !dialogueId.isEmpty()) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Date deleteDate = chatDatabase.getDeleteDate(dialogueId);
                    String channel = dialogueId + "deletes";
                    AppHelper.loadPrivateHistory(channel, deleteDate, ConversationActivity.this, new PNCallback() {
                        @Override
                        public void onResponse(Object o, PNStatus pnStatus) {

                            AppHelper.applyDeletes(o, pnStatus, ConversationActivity.this, dialogueId, privateFlag, dialogueDate, null);
                            markDialogueRead();

                        }
                    });
                }
            }).start();
        }

    }

    /**
     * Calls chatDatabase.logDeletion for this dialogue. It runs after each applied delete sync and
     * from onDestroy.
     */
    private void markDialogueRead() {
        chatDatabase.logDeletion(dialogueId);
    }

    private void storeFetched(List<ParseObject> received, List<String> receivedTokens) {
        AppHelper.storeMessages(received, this, dialogueId, false, this, null, receivedTokens);
    }

    public void markHistoryLoaded() {
        historyLoaded = true;
    }

    /**
     * Records the start time, then runs a MessageLoadTask over the current messageList for this
     * dialogue. onPause cancels the task held in loadTask.
     */
    public void startSync() {
        lastFetchTime = new Date().getTime();
        loadTask = new MessageLoadTask(messageList, this, dialogueId, 51, true);
        loadTask.execute();
    }

    /**
     * Entry point for loaded messages. For private chats, partner avatars are preloaded. Encrypted
     * text is decrypted in place with each message's url field as the key argument. The batch is
     * sorted, and when the screen is visible it is merged into messageList. The first call also
     * starts the server fetch for stored dialogues.
     */
    public void onMessagesReceived(List<Broadcast> messages) {

        listLoaded = true;

        if (privateFlag == 1 && currentUser != null) {
            String currentUserId = currentUser.getObjectId();
            for (Broadcast m : messages) {
                String senderId = m.getSenderId();
                if (senderId != null && !senderId.equals(currentUserId)) {
                    int avatarId = m.getAvatarId();
                    if (avatarId != 0) {
                        AppHelper.preloadAvatar(avatarId);
                    }
                }
            }
        }

        if(encrypted) {
            ChatActions.log("starting batch message decryption", "encryption_performance");
            long decryptStart = new Date().getTime();
            for (Broadcast m : messages) {
                String encryptedText = m.getTextOrEmpty();
                String decryptedText = ChatActions.decryptIfEncrypted(encryptedText, m.getDialogueId(), false);
                m.setText(decryptedText);
            }
            ChatActions.log("message text batch decryption done in: " + (new Date().getTime() - decryptStart), "encryption_performance");
        }

        messages = AppHelper.sortMessages(messages);

        if(visible) {
            // avoid duplicate messages from server

            if(!messages.isEmpty()) {
                MessageBatch batch = AppHelper.mergeMessages(ChatActions.getSelectedAccessories(currentUser, ConversationActivity.this), messageList, messages, getApplicationContext(), ConversationActivity.this);
                messageList = batch.getMessages();
                final int changed = batch.getChangedCount();
                int added = batch.getAddedCount();
                // AppHelper.mergeMessages reports changed and added. Zero for both means nothing
                // changed and the spinner may stop, while any other pair, or forceRecreate, sorts,
                // trims and redraws. Example: changed 0 and added 3 triggers a redraw.
                boolean recreate = changed == 0 && added == 0 ? false : true;

                if(forceRecreate) {
                    forceRecreate = false;
                    recreate = true;
                }

                if(recreate) {

                    messageList = AppHelper.sortMessages(messageList);
                    messageList = trimMessages(messageList);

                    // A private chat waiting for approval becomes accepted as soon as the merged
                    // list holds a message from partnerId. Otherwise the waiting dialog is shown
                    // once.
                    if (privateFlag == 1 && !acceptedFlag) {
                        if (AppHelper.hasMessageFrom(messageList, partnerId)) {
                            acceptedFlag = true;
                        }
                        if (!acceptedFlag && !warningShown) {
                            warningShown = true;
                            showWaitingApproval();
                        }
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            showMessages(messageList, changed);
                        }
                    }).start();
                } else {
                    // list already up to date
                    if(listLoaded && historyLoaded) {
                        stopRefreshing();
                    }
                }
            }

            // Only the first delivery decides on the server fetch. Temporary dialogues skip it,
            // since there is no stored dialogue to fetch.
            if (firstLoad) {
                firstLoad = false;
                if (tempDialogue) {
                    initialLoad = false;
                } else {
                    initialLoad = true;
                }

                if (initialLoad) {
                    fetchMessagesIfNeeded();
                }
            }

        }
    }

    /**
     * Calls fetchMessages with no extra condition.
     */
    private void fetchMessagesIfNeeded() {

        fetchMessages();

    }

    /**
     * Works on a copy and keeps the last messageLimit entries. Example: 73 messages with limit 50
     * clears indexes 0–22 and keeps 50. One fixed dialogue id uses a limit of 20 instead.
     */
    private List<Broadcast> trimMessages(List<Broadcast> messages) {
        List<Broadcast> copy = new ArrayList<>();
        copy.addAll(messages);


        int messageLimit = 50;

        if(dialogueId.equals("HEZzuu2iAP")) {
            messageLimit = 20;
        }

        if (copy.size() > messageLimit) {
            List<Broadcast> subList = copy.subList(0, copy.size() - messageLimit);
            subList.clear();
        }
        return copy;
    }

    /**
     * Redraws without the smooth scroll used after a local send.
     */
    private void showMessages(List<Broadcast> messages, int offset) {
        updateMessageList(messages, offset, false);
    }

    /**
     * Records the newest message, then attaches avatars on a worker thread. On the UI thread it
     * either binds a new adapter or merges into the existing one. Merging updates rows matched by
     * token or dummy id, appends unseen messages, and rebuilds the adapter when order or volume
     * makes appending unsuitable. Private chats then check media unlock and the accept buttons.
     */
    private void updateMessageList(final List<Broadcast> messages, final int offset, final boolean smoothScroll) {

        if(!messages.isEmpty()) {
            lastMessage = messages.get(messages.size() - 1);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> allowed;

                // With the "only_allowed_photos" preference on in a private chat, the adapter
                // receives the list of users whose photos may be shown; otherwise it receives
                // null.
                if(privateFlag == 1 && currentUser != null && prefs.getBoolean("only_allowed_photos", false)) {
                    allowed = chatDatabase.loadAllowedPhotoUsers(currentUser.getObjectId());
                }else{
                    allowed = null;
                }

                List<String> selectedAccessories = ChatActions.getSelectedAccessories(currentUser, ConversationActivity.this);
                final List<Broadcast> messagesWithAvatars = AppHelper.attachAvatars(messages, currentUser, privateFlag == 1, partnerId, selectedAccessories, ConversationActivity.this, dialogueId);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Visibility is read again on the UI thread because the screen may have
                        // paused while the worker ran; a paused screen skips the update.
                        if(visible) {

                            //find current index and top
                            final int messageIndex = messageListView.getLastVisiblePosition();
                            int messageCount = messageListView.getCount();
                            MessageAdapter messageAdapter = (MessageAdapter) messageListView.getAdapter();

                            final List<Broadcast> sortedMessages = AppHelper.sortMessages(AppHelper.filterHidden(messagesWithAvatars));

                            if (messageAdapter == null) {
                                // Do the initial binding of the list
                                messageAdapter = new MessageAdapter(messageListView.getContext(), sortedMessages, ConversationActivity.this, contactMode, allowed);
                                messageAdapter.setBlurOthers(privateFlag == 1);
                                messageListView.setAdapter(messageAdapter);
                                messageListView.setSelection(messageListView.getCount() + 1);

                            } else {
                                // update messages already shown
                                List<String> foundIds = new ArrayList<>();
                                List<String> foundDummyIds = new ArrayList<>();
                                int messageCountNow = messageAdapter.getCount();

                                long lastAdminMessageDate = 0;
                                long latestDateInList = 0;
                                // an unsent row that the loaded list no longer has: it came back under its server id
                                boolean staleUnsentRow = false;

                                // First pass over the rows already shown. It collects known tokens
                                // and dummy ids, the latest date in the list and the date of the
                                // last admin row. Each row matching a loaded message by token or
                                // dummy id takes that message's text, token, state, date, dummy
                                // id, accessories and photo count, and the image too when one came
                                // with it.
                                for (int i = 0; i < messageCountNow; i++) {
                                    Broadcast oldMessage = messageAdapter.getItem(i);
                                    String oldId = oldMessage.getMessageId();
                                    String oldDummyId = oldMessage.getDummyId();

                                    boolean fromAdmin = oldMessage.isFromAdmin();
                                    String senderId = oldMessage.getSenderId();
                                    long date = oldMessage.getDate().getTime();

                                    // Messages from this fixed sender id count as admin rows in
                                    // both passes, even when isFromAdmin is false.
                                    if (senderId != null && senderId.equals("sDQnEsu6TC")) {
                                        fromAdmin = true;
                                    }

                                    if(fromAdmin) {
                                        lastAdminMessageDate = date;
                                    }

                                    if(date > latestDateInList) {
                                        latestDateInList = date;
                                    }

                                    if (oldId != null && !foundIds.contains(oldId)) {
                                        foundIds.add(oldId);
                                    }
                                    if (oldDummyId != null && !foundDummyIds.contains(oldDummyId)) {
                                        foundDummyIds.add(oldDummyId);
                                    }

                                    boolean matched = false;
                                    for (Broadcast m : sortedMessages) {
                                        String loadedMessageId = m.getMessageId();
                                        byte[] newImage = m.getPhotoData();
                                        String loadedDummyId = m.getDummyId();

                                        if ((oldId != null && oldId.equals(loadedMessageId)) || (oldDummyId != null && oldDummyId.equals(loadedDummyId))) {
                                            // update
                                            if (newImage != null) {
                                                oldMessage.setPhotoData(newImage);
                                            }
                                            if (loadedMessageId != null && !foundIds.contains(loadedMessageId)) {
                                                foundIds.add(loadedMessageId);
                                            }
                                            if (loadedDummyId != null && !foundIds.contains(loadedDummyId)) {
                                                foundIds.add(loadedDummyId);
                                            }
                                            if (loadedDummyId != null && !foundDummyIds.contains(loadedDummyId)) {
                                                foundDummyIds.add(loadedDummyId);
                                            }
                                            oldMessage.setText(m.getTextOrEmpty());
                                            oldMessage.setMessageId(m.getMessageId());
                                            oldMessage.setState(m.getState());
                                            oldMessage.setDate(m.getDate());
                                            oldMessage.setDummyId(m.getDummyId());
                                            oldMessage.setAccessories(m.getAccessories());
                                            oldMessage.setPhotoCount(m.getPhotoCount());
                                            oldMessage.setLikeCount(m.getLikeCount()); // the likes
                                            messageAdapter.replaceMessage(i, oldMessage);
                                            matched = true;
                                            break;
                                        }
                                    }
                                    if (!matched && oldId == null) staleUnsentRow = true;

                                }

                                long earliestAddedDate = latestDateInList;
                                int newMessageCount = 0;
                                for (Broadcast m : sortedMessages) {
                                    String loadedMessageId = m.getMessageId();
                                    String loadedDummyId = m.getDummyId();
                                    long messageDate = m.getDate().getTime();

                                    boolean fromAdmin = m.isFromAdmin();
                                    String senderId = m.getSenderId();
                                    if (senderId != null && senderId.equals("sDQnEsu6TC")) {
                                        fromAdmin = true;
                                    }

                                    long diff = messageDate - lastAdminMessageDate;
                                    boolean newMessage = true;

                                    // In a private chat, an admin message within 3 seconds of the
                                    // last admin row already shown counts as a duplicate. Example:
                                    // last admin row at t=100,000 ms and a loaded one at t=102,500
                                    // gives diff 2,500, so it is not added.
                                    if(privateFlag == 1 && fromAdmin) {
                                        if(diff > -3000 && diff < 3000) {
                                            newMessage = false;
                                        }
                                    }

                                    if (newMessage) {
                                        // Second pass adds messages not seen yet. A message with a
                                        // token is added unless that token or its dummy id is
                                        // already known. A message with only a dummy id is added
                                        // unless the id appears among the known ids or dummy ids. A
                                        // message with neither id is never added.
                                        if (!foundIds.contains(loadedMessageId) || loadedMessageId == null) {
                                            if ((loadedMessageId != null && loadedDummyId == null) || (loadedMessageId != null && loadedDummyId != null && !foundIds.contains(loadedDummyId))) {
                                                messageAdapter.add(m);
                                                if (messageDate < earliestAddedDate) {
                                                    earliestAddedDate = messageDate;
                                                }
                                                foundIds.add(loadedMessageId);
                                                if (loadedDummyId != null) {
                                                    foundIds.add(loadedDummyId);
                                                }
                                                newMessageCount++;
                                                continue;
                                            }
                                            if (loadedDummyId != null && !foundIds.contains(loadedDummyId) && !foundDummyIds.contains(loadedDummyId)) {
                                                messageAdapter.add(m);
                                                if (messageDate < earliestAddedDate) {
                                                    earliestAddedDate = messageDate;
                                                }
                                                foundIds.add(loadedDummyId);
                                                foundDummyIds.add(loadedDummyId);
                                                if (loadedMessageId != null) {
                                                    foundIds.add(loadedMessageId);
                                                }
                                                newMessageCount++;
                                            }
                                        }
                                    }
                                }

                                // rebuild the list if older messages were added, many were added or the list is short
                                boolean listRefreshNeeded = false;

                                // Example: the newest row shown is at t=10 s and a merged message
                                // from t=5 s is added. earliestAddedDate then falls below
                                // latestDateInList, so the adapter is rebuilt in sorted order
                                // instead of the row being appended out of place. More than 10 new
                                // rows, or a list of 1–3 rows, also forces a rebuild.
                                if(latestDateInList > earliestAddedDate) {
                                    listRefreshNeeded = true;
                                }
                                else if(newMessageCount > 10) {
                                    listRefreshNeeded = true;
                                } else {
                                    if(messageAdapter.getCount() > 0) {
                                        if(messageAdapter.getCount() < 4) {
                                            listRefreshNeeded = true;
                                        }
                                    }
                                }

                                if(forceRecreate || staleUnsentRow) {
                                    listRefreshNeeded = true;
                                }

                                if(listRefreshNeeded) {
                                    forceRecreate = false;
                                    messageAdapter = new MessageAdapter(messageListView.getContext(), sortedMessages, ConversationActivity.this, contactMode, allowed);
                                    messageAdapter.setBlurOthers(privateFlag == 1);
                                    messageListView.setAdapter(messageAdapter);
                                    messageListView.setSelection(messageListView.getCount() + 1);
                                } else {
                                    messageAdapter.notifyDataSetChanged();
                                    // Without a rebuild, the list follows new rows only if the
                                    // last row was visible before the update. smoothScroll, used
                                    // after a local send, scrolls to the end in any case.
                                    if (messageIndex == messageCount - 1) {
                                        messageListView.smoothScrollToPosition(messageListView.getCount() + 1);
                                    }
                                }
                                if (smoothScroll) {
                                    messageListView.smoothScrollToPosition(messageListView.getCount() + 1);
                                }
                            }
                            if (privateFlag == 1) {
                                // enable media once both sides have written enough messages
                                if (currentUser != null) {
                                    final List<Broadcast> msgs = messageAdapter.getMessages();
                                    boolean unlockMedia = false;
                                    if (msgs != null) {
                                        // The count counts every message, but photos are skipped
                                        // when tallying senders. Example: me, partner, me, photo,
                                        // partner reaches two text messages per side at the fifth
                                        // and unlocks the camera picker. A single message starting
                                        // with "#" also unlocks it.
                                        if (msgs.size() > 3) {
                                            int ownMessages = 0;
                                            int partnerMessages = 0;
                                            String userId = currentUser.getObjectId();
                                            for (Broadcast curr : msgs) {
                                                String senderId = curr.getSenderId();
                                                String text = curr.getTextOrEmpty();
                                                if (text.equals("[photo]") || text.toLowerCase().equals("new photo")) {
                                                    continue;
                                                }
                                                if (senderId != null && senderId.equals(userId)) {
                                                    ownMessages++;
                                                } else {
                                                    partnerMessages++;
                                                }
                                                if (ownMessages > 1 && partnerMessages > 1) {
                                                    unlockMedia = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if(msgs.size() == 1) {
                                            String text = msgs.get(0).getTextOrEmpty();
                                            if(text.startsWith("#")) {
                                                unlockMedia = true;
                                            }
                                        }
                                    }

                                    if("lite".equals("teen")) {
                                        if(privateFlag == 1) {
                                            if(unlockMedia) {
                                                enableCameraPicker();
                                            }
                                        }
                                    } else {
                                        if (unlockMedia) {
                                            enableCameraPicker();
                                        }
                                    }
                                }

                                // check to accept chat
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateAcceptVisibility(sortedMessages);
                                    }
                                });

                            }
                            if (listLoaded && historyLoaded) {
                                stopRefreshing();
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the creation date of the last message in list order that is neither an admin message
     * nor from the current user, or null when none exists. A null date makes fetchMessages ask
     * without a laterThan bound.
     */
    private Date lastForeignMessageDate(List<Broadcast> messages) {
        Date date = null;
        String currentUserId = "";
        if (currentUser != null) {
            currentUserId = currentUser.getObjectId();
        }
        if(messages != null) {
            for (Broadcast message : messages) {
                boolean fromAdmin = message.isFromAdmin();
                String senderId = message.getSenderId();
                if (!fromAdmin && !currentUserId.equals(senderId)) {
                    date = message.getDate();
                }
            }
        }
        return date;
    }

    /**
     * Hides the buttons outright when the current dialogue's message count is above 40.
     * Otherwise a message whose sender equals the fixed id literal leaves the layout unchanged.
     * With neither that nor an own message, the buttons show unless this dialogue was accepted
     * earlier. An own message hides them.
     */
    private void updateAcceptVisibility(List<Broadcast> messages) {

        boolean messageFromSupport = false;
        boolean messageFromCurrentUser = false;

        if(AppHelper.currentDialogue != null && AppHelper.currentDialogue.getMsgCount() > 40) {
            acceptDeleteLayout.setVisibility(View.GONE);
            return;
        }

        if(currentUser != null) {
            String userId = currentUser.getObjectId();

            for (Broadcast message : messages) {
                String senderId = message.getSenderId();
                if (senderId.equals(userId)) {
                    messageFromCurrentUser = true;
                } else {
                    if (senderId.equals("ZY1Nl9w6MP")) {
                        messageFromSupport = true;
                    }
                }
            }

            if (!messageFromSupport) {
                if (!messageFromCurrentUser) {

                    final String preferenceName = "accepted_chats";
                    String key = "acceptedList";
                    HashMap<String, String> acceptedChats = AppHelper.loadMap(ConversationActivity.this, preferenceName);
                    List<String> acceptedChatsList = new ArrayList<>();

                    if (acceptedChats != null && acceptedChats.containsKey(key)) {
                        Object storedList = acceptedChats.get(key);
                        acceptedChatsList = storedList instanceof List ? (List) storedList : new ArrayList();
                    }

                    if(!acceptedChatsList.contains(dialogueId))  {
                        acceptDeleteLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    acceptDeleteLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Posted to the view so it is safe from any thread. showRefreshing is skipped when
     * refreshEnabled is false, and stopRefreshing always runs.
     */
    private void showRefreshing() {
        if (refreshEnabled) {
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                }
            });
        }
    }

    public void stopRefreshing() {
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Finds the stored dialogue by id, or by guest and founder in both orders. An exact single
     * match adopts its id, guest name and date and enables input. A private chat without one is
     * looked up on the server through getPrivate. A group chat without one becomes the temporary
     * "freshDialogue".
     */
    private void loadDialogue() {
        boolean swap = false;
        List<Conversation> dialogues = null;
        if (dialogueId != null) {
            dialogues = chatDatabase.loadDialogue(dialogueId, null);
        } else {
            // Opening from a contact with no guestId uses otherUsername as the guest, and swap
            // tells the database lookup the ids came that way.
            if (guestId == null && otherUsername != null && fromContact) {
                guestId = otherUsername;
                swap = true;
            }

            if (founderId != null && guestId != null) {
                dialogues = chatDatabase.loadDialogueWithGuest(guestId, founderId, swap);
                if (dialogues == null || dialogues.isEmpty()) {
                    dialogues = chatDatabase.loadDialogueWithGuest(founderId, guestId, swap);
                }
            }
        }

        if (dialogues != null && dialogues.size() == 1) {
            // dialogue exists
            tempDialogue = false;
            AppHelper.currentDialogue = dialogues.get(0);
            dialogueId = AppHelper.currentDialogue.getChatId();
            guestName = AppHelper.currentDialogue.getGuestName();
            dialogueDate = AppHelper.currentDialogue.getCreatedAt();
            enableInput();

            stopRefreshing();

        } else if ((privateFlag == 1)) {

            showRefreshing();
            disableInput();
            Map<String, Object> params = new HashMap<>();
            params.put("friendId", partnerId);

            if("lite".equals("teen")) {
                params.put("teen", true);
            }
            params.put("androidFlavor", AppHelper.getFlavor());

            ParseCloud.callFunctionInBackground("getPrivate", params, new FunctionCallback<Object>() {
                @Override
                public void done(final Object o, ParseException e) {
                    if (e == null) {
                        if (o instanceof ParseObject) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    ParseObject privateDialogue = (ParseObject) o;
                                    List<ParseObject> fetchedDialogues = new ArrayList<>();
                                    fetchedDialogues.add(privateDialogue);

                                    // dialogueId is set and the server object saved on the worker
                                    // thread before loadDialogue is run again on the UI thread, so
                                    // the second pass finds exactly one stored dialogue.
                                    dialogueId = privateDialogue.getObjectId();
                                    chatDatabase.syncDialogues(null, fetchedDialogues, currentUser.getObjectId());
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadDialogue();
                                        }
                                    });

                                }
                            }).start();
                        }
                    } else {
                        tempDialogue = true;
                        dialogueId = "freshDialogue";
                        enableInput();
                        stopRefreshing();
                    }
                }
            });

        } else {
            // No spinner or input change here; a group chat with no stored dialogue just starts as
            // temporary.
            tempDialogue = true;
            dialogueId = "freshDialogue";
        }
    }

    /**
     * The sending flag is cleared together with the buttons; sendMessage checks it to refuse sends
     * while disabled.
     */
    private void enableInput() {
        sendButton.setEnabled(true);
        cameraButton.setEnabled(true);
        sending = false;
    }

    private void disableInput() {
        sendButton.setEnabled(false);
        cameraButton.setEnabled(false);
        sending = true;
    }

    /**
     * Compares the new text with AppHelper's recent sent messages; media markers are never flood.
     * Flood means: the same text as the last one and longer than 10 characters; the same text at
     * least twice before; a text under 4 characters after more than two short ones; over 40
     * characters within 5 s of the last; or more than four recent messages with the first less
     * than 15 s ago. Only non-flood messages are remembered.
     */
    private boolean isFlood(String message) {
        boolean result = false;

        List<Broadcast> previousMessages = AppHelper.getRecentSentMessages();

        if (!previousMessages.isEmpty()) {
            final String lastText = previousMessages.get(previousMessages.size() - 1).getTextOrEmpty();

            if(!message.equals("[photo]") && !message.equals("[video]")) {
                if (message.equals(lastText) && message.length() > 10) {
                    result = true; // sending same message
                } else {

                    int sameMessages = 0;
                    int shortMessages = 0;
                    for (Broadcast previous : previousMessages) {
                        String pastMsg = previous.getTextOrEmpty();
                        if (message.equals(pastMsg)) {
                            sameMessages++;
                        }
                        if (pastMsg.length() < 4) {
                            shortMessages++;
                        }
                    }
                    if (sameMessages > 1) {
                        result = true; // sending same message
                    } else if (shortMessages > 2 && message.length() < 4) {
                        result = true; // short message spamming
                    } else {
                        long lastDate = previousMessages.get(previousMessages.size() - 1).getDate().getTime();
                        long currentDate = new Date().getTime();

                        if (currentDate - lastDate < 5000 && message.length() > 40) {
                            result = true; // long message faster than 5 seconds
                        } else if (previousMessages.size() > 4) {
                            long firstDate = previousMessages.get(0).getDate().getTime();
                            if (currentDate - firstDate < 15000) {
                                result = true; // more than 5 messages per 15 secs
                            }
                        }
                    }
                }
            }
        }

        // save sent message
        if (!result) {
            Broadcast last = new Broadcast(null, null, message, null, new Date(), null, null);
            AppHelper.rememberSentMessage(last);
        }
        return result;
    }

    /**
     * Checks approval, picks the receiver and validates the text. It shows a local copy at once
     * and then uploads media and saves on a worker thread. A flood message is shown locally as the
     * blocked notice but never reaches the server. Empty or null text sends nothing.
     */
    private void sendMessage(String message, final Bitmap image, byte[] bytes) {

        // For non-admins in a private chat, once messageList holds at least the configured
        // "introMsg" count with none from the partner, further sends are refused. Example:
        // introMsg 3, three of my messages and none from the partner, so a fourth send opens the
        // waiting dialog.
        int introMessagesCount = ParseConfig.getCurrentConfig().getInt("introMsg");
        boolean partnerReplied = AppHelper.hasMessageFrom(messageList, this.partnerId);

        // check if user can send messages, if not show the waiting approval dialog
        if (!adminFlag) {
            if (privateFlag == 1 && !partnerReplied && messageList != null && messageList.size() >= introMessagesCount) {
                showWaitingApproval();
                return;
            }
            if (!acceptedFlag) {
                showWaitingApproval();
                return;
            }
        }
        String receiver = null;
        String otherName = null;

        if (!sending) {

            if (privateFlag == 1) {
                if (partnerId != null) {
                    receiver = partnerId;
                    otherName = partnerId;
                }
            } else {
                if (publicFlag == 1) {
                    receiver = "public";
                    otherName = "public";
                } else {
                    receiver = "group";
                    otherName = "group";
                }
            }
            // A temporary dialogue always sends with the "freshDialogue" id and keeps the send
            // button disabled until the server replies. A contact chat addresses the contact's
            // username with receiver "none", and other chats use partnerId.
            if (tempDialogue) {

                dialogueId = "freshDialogue";
                sendButton.setEnabled(false);
                if (fromContact) {
                    if (otherUsername != null) {
                        otherName = otherUsername;
                        receiver = "none";
                    }
                } else {
                    if (partnerId != null) {
                        receiver = partnerId;
                        otherName = partnerId;
                        founderName = currentUser.getString("profileName");
                    }
                }
            }

            boolean isValid = false;
            boolean flood = false;

            try {
                if (message != null && !message.equals("")) {
                    isValid = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isValid) {
                flood = isFlood(message);
                ParseObject object = new ParseObject("Messages");
                // With no receiver, the activity finishes and the message is not sent.
                if (receiver == null) {
                    finish();
                    return;
                }
                object.put("receiver", receiver);

                // A flood message is replaced by the blocked notice and flagged with antiFlood
                // false; the worker thread then skips every server call for it.
                if (flood) {
                    message = getString(R.string.BLOCKED_FOR_FLOOD);
                    object.put("antiFlood", false);
                } else {
                    object.put("antiFlood", true);
                }

                String encryptedMessage = message;

                // Text is encrypted with dialogueId; media markers keep their text and get a fixed
                // marker suffix, because their payload is encrypted separately as bytes.
                if(encrypted) {
                    if (!message.contains("[photo]") && !message.contains("[video]")) {
                        encryptedMessage = ChatActions.encryptMessage(message, dialogueId);
                    } else {
                        encryptedMessage = message + "[sEcr3T]";
                    }
                }

                ChatActions.log("sending message sized " + encryptedMessage.length(), "encryption_test");

                object.put("message", encryptedMessage);

                object.put("dialogue", dialogueId);
                ParseObject localObject = AppHelper.prepareMessageObject(object);
                localObject.put("senderId", currentUser.getObjectId());
                avatarId = AppHelper.getAvatarId(currentUser);
                localObject.put("avatar", avatarId);
                // The local copy is dated 300 ms after the latest date from
                // AppHelper.getLastMessageDate, so it sorts right after it. Example: a last
                // message at 12:00:00.000 gives 12:00:00.300.
                Date oldDate = AppHelper.getLastMessageDate(messageList);
                Date newDate = new Date(oldDate.getTime() + 300);
                localObject.put("createdAt", newDate);

                localObject.put("message", ChatActions.decryptIfEncrypted(encryptedMessage, dialogueId));

                // save to local database
                String dummyId = chatDatabase.insertParseMessage(localObject, messageList, this);
                localObject.put("dummyId", dummyId);

                // add new message to message list
                Broadcast last = AppHelper.toMessage(localObject, this);
                messageList.add(last);
                messageInputField.setText("");
                updateMessageList(messageList, 0, true);

                final ParseObject finalObject = object;
                final boolean finalFlood = flood;
                final String finalDummyId = dummyId;
                final Date finalNewDate = newDate;
                final String finalMessage = encryptedMessage;
                final String finalOtherName = otherName;
                final String finalReceiver = receiver;

                final byte[] finalBytes = bytes;
                // Upload work happens off the UI thread. Images are sent as JPEG at quality 50,
                // and video bytes as they are, both encrypted first in secret chats. If a file
                // fails to save, an error is shown and the send stops, leaving the local copy.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        String b64ThumbnailString = null;

                        ParseFile file = null;

                        byte[] thumbnailBytes = null;

                        if(image != null) {

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            image.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                            thumbnailBytes = stream.toByteArray();
                            if(encrypted) {
                                try {
                                    thumbnailBytes = ChatActions.encryptFile(dialogueId, thumbnailBytes);
                                    file = new ParseFile("encrypted_photo", thumbnailBytes);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                file = new ParseFile("photo.jpeg", thumbnailBytes);
                            }
                            try {
                                file.save();
                                finalObject.put("photo", file);
                            } catch (Exception e) {
                                e.printStackTrace();
                                showSendError();
                                return;
                            }

                        } else if(finalBytes != null) {
                            if(encrypted) {
                                try {
                                    byte[] encryptedBytes = ChatActions.encryptFile(dialogueId, finalBytes);
                                    file = new ParseFile("encrypted_video", encryptedBytes);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                file = new ParseFile("video.mp4", finalBytes);
                            }
                            try {
                                file.save();
                                finalObject.put("photo", file);
                                // For video, thumbnailBytes stays null, so no base64 thumbnail is
                                // sent; only photos carry one.
                                thumbnailBytes = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                                showSendError();
                                return;
                            }
                        }

                        if (file != null && thumbnailBytes != null) {
                            b64ThumbnailString = Base64.encodeToString(thumbnailBytes, Base64.DEFAULT);
                        }

                        // Existing dialogues save the ParseObject directly. Temporary ones go
                        // through the sendMessage cloud function, which also creates the dialogue.
                        if (!finalFlood) {
                            if (!tempDialogue) {
                                saveMessageOnServer(finalObject, finalFlood, finalDummyId, finalNewDate, thumbnailBytes, file, finalMessage);
                            } else {
                                sendMessageToServer(finalMessage, finalOtherName, finalReceiver, finalDummyId, b64ThumbnailString);
                            }
                        }
                    }
                }).start();
            }
        }
    }

    private void showSendError() {
        AppHelper.showMessage(ConversationActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
    }

    /**
     * Sends through the sendMessage cloud function with the dialogue id, text, optional base64
     * thumbnail and receiver details. On success a temporary dialogue adopts the returned id and
     * partner, subscribes to it and is saved locally. The reply is then stored through
     * SendMessageTask.
     */
    private void sendMessageToServer(String message, String otherName, String otherObject, final String dummyId, String mediaData) {

        // send message through cloud function
        Map<String, Object> params = new HashMap<>();
        params.put("dialogueId", dialogueId);
        params.put("message", message);
        if (mediaData != null) {
            params.put("mediaData", mediaData);
        }
        params.put("otherName", otherName);
        params.put("otherProfileName", guestName);
        params.put("otherObject", otherObject);
        params.put("v", String.valueOf(AppHelper.getVersionCode(getApplicationContext())));
        if("lite".equals("teen")) {
            params.put("teen", true);
        }
        params.put("androidFlavor", AppHelper.getFlavor());

        final String localMessage = message;

        // The raw FunctionCallback gets both done overloads so the reply is handled whichever one
        // the Parse SDK calls; both forward to onSendResult with a cast.
        ParseCloud.callFunctionInBackground("sendMessage", params, new FunctionCallback() {
            @Override
            public void done(Object o, Throwable throwable) {
                onSendResult((ParseObject) o, (ParseException) throwable);
            }

            @Override
            public void done(Object o, ParseException e) {
                onSendResult((ParseObject) o, e);
            }

            public void onSendResult(ParseObject newObject, ParseException e) {
                if (e == null) {

                    // get dialogueId
                    if (tempDialogue) {
                        String newDialogueId = newObject.getString("dialogue");
                        partnerId = newObject.getString("receiver");
                        Date date = newObject.getCreatedAt();
                        dialogueId = newDialogueId;
                        AppHelper.subscribeToDialogue(dialogueId, ConversationActivity.this);

                        Conversation dialogue = new Conversation(dialogueId, currentUser.getObjectId(), partnerId, localMessage, guestName, false, true, date, founderName, date, 1L);
                        if (fromContact) {
                            dialogue.setGuest(otherUsername);
                        }
                        dialogue.setPrivateFlag(1);
                        dialogue.setPublicFlag(0);
                        dialogue.setReadFlag(1);

                        chatDatabase.saveDialogue(dialogue, false, currentUser.getObjectId());
                        tempDialogue = false;
                        fromContact = false;

                    }

                    newObject.put("dummyId", dummyId);

                    // Takes entries 0, 2 and 4 of the user's "accesories" list as the three
                    // accessory slots. A shorter or missing list throws, which is caught, and the
                    // reply is stored without accessories.
                    if (currentUser != null) {
                        try {
                            List<String> userAccessories = currentUser.getList("accesories");
                            List<String> accessories = new ArrayList<>();
                            accessories.add("none");
                            accessories.add("none");
                            accessories.add("none");
                            accessories.set(0, userAccessories.get(0));
                            accessories.set(1, userAccessories.get(2));
                            accessories.set(2, userAccessories.get(4));

                            newObject.put("accesories", accessories);

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    List<ParseObject> messagesToStore = new ArrayList<ParseObject>();
                    messagesToStore.add(newObject);

                    SendMessageTask savePending = new SendMessageTask(messagesToStore, getApplicationContext(), dialogueId, true, false, ConversationActivity.this, null, 0);
                    savePending.execute();

                } else {
                    // On failure, local rows without a server id and unsent copies are dropped,
                    // and the list is redrawn. The error is shown unless its message contains a
                    // fixed marker text.
                    chatDatabase.deleteMessagesWithoutId();
                    // message not sent
                    messageList = AppHelper.removeUnsentMessages(messageList);
                    showMessages(messageList, 0);

                    if(!e.getMessage().toLowerCase().contains("minkarama")) {
                        AppHelper.handleError(e, ConversationActivity.this);
                    }
                }
                // Re-enabled in every outcome, undoing the disable done for temporary dialogues in
                // sendMessage.
                sendButton.setEnabled(true);
            }
        });
    }

    /**
     * Saves the message object directly. On success it puts back the local date and dummy id, adds
     * the thumbnail bytes, text prepared for local use, photo file and accessories, and passes the
     * object to SendMessageTask for local storage. On failure, unsent copies are removed and the
     * list redrawn. A chat opened from top chats is moved there after the first send.
     */
    private void saveMessageOnServer(final ParseObject objectToServer, final boolean flood, final String dummyId, final Date newDate, final byte[] thumbnailBytes, final ParseFile file, final String messageText) {

        // message is not flood - send to server
        if (!flood) {
            objectToServer.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    chatDatabase.deleteMessagesWithoutId();
                    if (e != null) {
                        // message not sent

                        messageList = AppHelper.removeUnsentMessages(messageList);
                        AppHelper.handleError(e, ConversationActivity.this);

                        showMessages(messageList, 0);
                    } else {
                        // createdAt and dummyId are reset after the server save so the locally
                        // stored row keeps the date it was shown with and can be matched to the
                        // local copy.
                        objectToServer.put("createdAt", newDate);
                        objectToServer.put("dummyId", dummyId);
                        if (thumbnailBytes != null) {
                            objectToServer.put("dummyPhotoData", thumbnailBytes);
                        }
                        if (objectToServer.getString("message") != null) {
                            String decryptedMessage = ChatActions.decryptIfEncrypted(objectToServer.getString("message"), dialogueId);
                            objectToServer.put("message", decryptedMessage);
                        }

                        if (file != null && messageText.equals("[photo]")) {
                            objectToServer.put("photo", file);
                        }

                        if(currentUser != null) {
                            if (currentUser.has("accessories")) {
                                List<String> accessories = AppHelper.toStringList(AppHelper.getUserAccessoryKeys(currentUser));
                                objectToServer.put("accessories", accessories);
                            }
                        }

                        List<ParseObject> messagesToStore = new ArrayList<ParseObject>();
                        messagesToStore.add(objectToServer);

                        SendMessageTask savePending = new SendMessageTask(messagesToStore, getApplicationContext(), dialogueId, true, false, ConversationActivity.this, null, 0);
                        savePending.execute();
                    }

                    if (fromTopChats) {
                        fromTopChats = false;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                chatDatabase.moveDialogueToTopChats(dialogueId, currentUser.getObjectId());
                            }
                        }).start();
                    }
                }
            });
        }
    }


    /**
     * Returns the live list, not a copy; messageList may later be replaced by a new list.
     */
    public List<Broadcast> getMessageList() {
        return messageList;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_conversation, menu);

        optionsMenu = menu;

        // set info/profile button
        try {
            // Group chats show the info item; private chats show the profile item only once
            // partnerId is known. A menu resource without these items just prints the error.
            if (privateFlag == 0) {
                optionsMenu.findItem(R.id.info).setVisible(true);
            } else {
                if (partnerId != null) {
                    optionsMenu.findItem(R.id.profile).setVisible(true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.info:
                openGroupInfo();
                break;

            case R.id.profile:
                openProfile(null);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openGroupInfo() {
        if (dialogueId != null) {
            Intent intentGroupInfo = new Intent(this,
                    GroupInfoActivity.class);
            intentGroupInfo.putExtra("dialogueId", dialogueId);
            intentGroupInfo.putExtra("chatname", chatTitle);
            intentGroupInfo.putExtra("private", privateFlag);
            intentGroupInfo.putExtra("public", publicFlag);
            startActivity(intentGroupInfo);
            overridePendingTransition(R.animator.enter_from_right,
                    R.animator.exit_to_left);
        }
    }

    /**
     * Runs on a worker thread: finds the last foreign message and photo, and resolves the sender
     * from the tapped message or, when none is given, from partnerId and its stored avatar. It
     * then opens ProfileView with request code 4463. A missing or "none" sender shows the retry
     * message, and contact mode does nothing.
     */
    public void openProfile(final Broadcast message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (currentUser != null && !contactMode) {
                    Intent intentProfile = new Intent(ConversationActivity.this, ProfileView.class);

                    // search last messages by other user
                    findLastMessages();

                    String senderId = null;
                    int userAvatar = 0;
                    if (message != null) {

                        senderId = message.getSenderId();
                        userAvatar = message.getAvatarId();

                        intentProfile.putExtra("messageId", message.getMessageId());
                        intentProfile.putExtra("message", message.getTextOrEmpty());
                    } else {
                        senderId = partnerId;
                        if (senderId != null && !senderId.equals("none")) {
                            userAvatar = chatDatabase.loadProfile(senderId, currentUser.getObjectId()).getAvatarId();
                        }
                    }

                    if (senderId != null && !senderId.equals("none")) {

                        intentProfile.putExtra("userId", senderId);
                        intentProfile.putExtra("private", privateFlag);
                        intentProfile.putExtra("public", publicFlag);
                        intentProfile.putExtra("dialogueId", dialogueId);
                        intentProfile.putExtra("senderId", senderId);
                        intentProfile.putExtra("avatar", userAvatar);
                        if (lastMessageId != null) {
                            intentProfile.putExtra("last_message", lastMessageId);
                        }
                        if (lastPhotoId != null) {
                            intentProfile.putExtra("last_photo", lastPhotoId);
                        }

                        startActivityForResult(intentProfile, 4463);
                        overridePendingTransition(R.animator.enter_from_right,
                                R.animator.exit_to_left);
                    } else {
                        AppHelper.showMessage(ConversationActivity.this, getString(R.string.ERROR_TRY_LATER), 2);
                    }
                }
            }
        }).start();
    }

    /**
     * Unregistering may throw if registration failed earlier, so that is caught; the deletion log
     * entry is written either way.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(conversationReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        markDialogueRead();
    }

    /**
     * Registers the update receiver and starts with both buttons gray and the gift or group
     * action. It offers the rating dialog after more than one launch when the user has not rated,
     * is not banned and has not dismissed or declined it before.
     */
    private void setupViews() {

        registerConversationReceiver();

        sendButton.setColorFilter(getResources().getColor(R.color.gray));
        cameraButton.setColorFilter(getResources().getColor(R.color.gray));
        setGiftOrGroupButton();

        boolean alreadyRated = prefs.getBoolean("rated", false);
        int launches = prefs.getInt("launch", 0);
        boolean dontSeeDialogAnymore = prefs.getBoolean("seen_ban_dialogue", false);
        boolean seenNegativeDialogue = prefs.getBoolean("rated_negative", false);
        boolean banned = AppHelper.isBanned(currentUser, this);
        if( launches > 1 && !alreadyRated && !banned && !dontSeeDialogAnymore && !seenNegativeDialogue) {

            AppHelper.showRateDialog(false, this);
        }
    }

    /**
     * Group chats subscribe to the dialogue channel; private chats subscribe only when partnerId
     * equals the fixed id literal. Known, non-temporary dialogues then restart the first load
     * through refreshIfReady.
     */
    private void registerConversationReceiver() {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("chat.anti.CONV_UPDATE");
            intentFilter.addAction("chat.anti.CONV_SET_ID");
            registerReceiver(conversationReceiver, intentFilter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (dialogueId != null && currentUser != null) {
            if (privateFlag == 0) {
                AppHelper.subscribeToChannel(dialogueId, this, currentUser.getObjectId());
            }
            if (privateFlag == 1 && partnerId != null) {
                if (partnerId.equals("ZY1Nl9w6MP")) {
                    AppHelper.subscribeToChannel(dialogueId, this, currentUser.getObjectId());
                }
            }
            if (!tempDialogue) {
                firstLoad = true;
                refreshIfReady();
            }
        }
    }

    /**
     * Marks the screen visible and active for the rest of the app and logs the view event. Without
     * a user it returns to the login screen. Otherwise it checks the agreements and, after the
     * first load, syncs again.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
                AppHelper.activeDialogueId =  dialogueId;
                com.analytics.events.EventLogger.logEvent("Conversation_DidAppear");
                AppsFlyerLib.getInstance().trackEvent(this, "Conversation_DidAppear", null);
                visible = true;
                AppHelper.currentScreen = "chat";
                AppHelper.conversationVisible = true;

            if (currentUser == null) {
                Intent intent = new Intent(this, LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                checkEula();

                if (dialogueId != null && !firstLoad) {
                    startSync();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the dialogue read, starts the database cleanup for the user and cancels any pending
     * query. leaveConversation then trims cached data and finishes. currentUser is loaded from the
     * cache if it is still missing; a null result is caught.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (dialogueId != null && chatDatabase != null) {
            chatDatabase.markDialogueRead(dialogueId);
        }

        try {
            if (currentUser == null) {
                currentUser = AppHelper.getCurrentUser(getApplicationContext());
            }
            String currentUserId = currentUser.getObjectId();
            if (currentUserId != null) {
                chatDatabase.startCleanupTask(currentUserId);
            }

            if (query != null) {
                query.cancel();
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        leaveConversation();
    }

    /**
     * Clears the global screen markers and the visible flag so late results skip UI updates, and
     * cancels the running load task.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppHelper.currentScreen = "none";
        AppHelper.conversationVisible = false;
        visible = false;

        AppHelper.log("ConversationActivity onPause");
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    /**
     * Clears the dialogue's cache, trims its stored messages and empties the avatar cache before
     * finishing; a null dialogueId skips the first two steps.
     */
    public void leaveConversation() {
        if (dialogueId != null) {
            AppHelper.clearDialogueCache(dialogueId);
            chatDatabase.trimMessages(dialogueId);
        }
        AvatarCache.clearCache();
        // finish the activity completely
        finish();
    }

    /**
     * Completes setup deferred by onCreate when no user was cached; loadIntentExtras must not run
     * before currentUser is set.
     */
    @Override
    public void onUserLoaded(ParseUser user) {
        currentUser = user;
        loadIntentExtras();
    }
}
