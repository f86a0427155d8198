package chat.anti.helpers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;
import chat.anti.activities.ConversationActivity;
import chat.anti.activities.LoginActivity;
import chat.anti.activities.RegThree;
import chat.anti.activities.SendGiftActivity;
import chat.anti.activities.WebViewActivity;
import chat.anti.callbacks.BaseCallback;
import chat.anti.callbacks.UserLoadListener;
import chat.anti.dialogues.DialoguesFragment;
import chat.anti.lite.R;
import chat.anti.model.Accessory;
import chat.anti.model.Broadcast;
import chat.anti.model.ContactItem;
import chat.anti.model.ContactList;
import chat.anti.model.Conversation;
import chat.anti.model.Country;
import chat.anti.model.Language;
import chat.anti.model.MessageBatch;
import chat.anti.model.Option;
import chat.anti.model.Person;
import chat.anti.model.Profile2;
import chat.anti.model.UserEntry;
import chat.anti.receivers.CustomReceiver;
import chat.anti.services.AppRunCheckService;
import chat.anti.tasks.ContactUploadTask;
import chat.anti.tasks.HistoryProcessTask;
import chat.anti.tasks.NotificationTask;
import chat.anti.tasks.SendMessageTask;
import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.LogInCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.endpoints.History;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.history.PNHistoryItemResult;
import com.pubnub.api.models.consumer.history.PNHistoryResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;
import com.pubnub.api.models.consumer.pubsub.PNSignalResult;
import com.pubnub.api.models.consumer.pubsub.message_actions.PNMessageActionResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNMembershipResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNSpaceResult;
import com.pubnub.api.models.consumer.pubsub.objects.PNUserResult;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's shared static helpers: user and session, chats and messages, dialogs, formatting,
 * prices and logging, as the screens, adapters and tasks call them.
 */
public class AppHelper {

    // Screen state the activities keep here while they are shown.
    public static String currentScreen = "none";
    public static String activeDialogueId;
    public static boolean screenVisible;
    public static boolean mainActive;
    public static boolean conversationVisible;
    public static boolean privateChatOpen;
    public static boolean permissionsGranted;
    public static boolean recordingVideo;
    public static boolean rotationPending;
    public static boolean contactsAllowed = true;
    public static boolean cloudSyncEnabled = true;
    public static boolean sdkReady;
    public static int currentPage;
    public static Conversation currentDialogue;

    private static Context appContext;
    // The opaque value ServerSetup hands over: the PubNub keys and the base of the secret-chat keys.
    private static String storedValue;
    private static String userId;
    private static PubNub pubnub;
    private static Activity pubnubActivity;
    private static final List<Broadcast> recentSentMessages = new ArrayList<>();

    /**
     * The values stay as they are given (the servers take them that way).
     */
    public static String decodeConfigValue(String value) {
        return value;
    }

    public static void setStoredValue(String value) {
        storedValue = value;
    }

    /**
     * Creates the PubNub client once; the origin comes from the pubnub_origin setting.
     */
    public static void initSdks(Context context) {
        if (appContext == null) appContext = context.getApplicationContext();
        if (pubnub != null) return;
        PNConfiguration configuration = new PNConfiguration();
        configuration.setSubscribeKey(storedValue);
        configuration.setPublishKey(storedValue);
        configuration.setOrigin(appContext.getString(R.string.pubnub_origin));
        configuration.setSecure(false);
        if (userId != null) configuration.setUuid(userId);
        pubnub = new PubNub(configuration);
        pubnub.addListener(new SubscribeCallback() {
            @Override
            public void status(PubNub p, PNStatus status) {
            }

            @Override
            public void message(PubNub p, PNMessageResult message) {
                onChannelMessage(message.getMessage());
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

    /**
     * Chat messages are stored and refreshed (a notification unless their chat is open), a ban
     * opens the ban screen, anything else is handled like a push.
     */
    private static void onChannelMessage(JsonElement element) {
        final Activity activity = pubnubActivity;
        if (activity == null || element == null || !element.isJsonObject()) return;
        final JsonObject data = element.getAsJsonObject();
        final String type = data.has("type") ? data.get("type").getAsString() : "";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (type.equals("message")) {
                    Broadcast message = parseMessage(data, activity, false);
                    if (message == null) return;
                    List<Broadcast> messages = new ArrayList<>();
                    messages.add(message);
                    new ContactUploadTask(appContext, messages, message.getDialogueId(), false, activity).execute();
                    if (!TextUtils.equals(message.getSenderId(), userId)) {
                        showNotification(data, activity, userId, screenVisible || mainActive || conversationVisible);
                    }
                } else if (type.equals("ban")) {
                    activity.sendBroadcast(new Intent("chat.anti.BAN_SCREEN"));
                } else {
                    new NotificationTask(data, activity, userId, true).execute();
                }
            }
        });
    }

    /**
     * Also has the reminder check (AppRunCheckService) run once a day.
     */
    public static void initPush(Context context) {
        ParseInstallation.getCurrentInstallation().saveInBackground();
        GcmNetworkManager.getInstance(context).schedule(new PeriodicTask.Builder()
                .setService(AppRunCheckService.class).setTag("apprun").setPeriod(24 * 3600).build());
    }

    /**
     * Push stays off when both kinds of chat notifications are switched off in the settings.
     */
    public static boolean shouldDisablePush(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        return !prefs.getBoolean("notif_private", true) && !prefs.getBoolean("notif_group", true);
    }

    public static void registerDevice(Activity activity) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("user", ParseUser.getCurrentUser());
        installation.saveInBackground();
    }

    public static void registerInstallation(String userId, Activity activity) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("userId", userId);
        installation.saveInBackground();
    }

    public static void linkInstallation(String userId, Activity activity, String channel) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("user", ParseUser.getCurrentUser());
        installation.addAllUnique("channels", Arrays.asList(channel));
        installation.saveInBackground();
    }

    /**
     * The user id is the PubNub uuid and the receiver of what arrives on the channels.
     */
    public static void setUserId(String id) {
        userId = id;
        if (pubnub != null) pubnub.getConfiguration().setUuid(id);
    }

    public static void subscribeToChannels(List<String> channels, Activity activity) {
        initSdks(activity);
        pubnubActivity = activity;
        pubnub.subscribe().channels(channels).execute();
    }

    public static void subscribeToChannel(String channel, Activity activity, String userId) {
        setUserId(userId);
        subscribeToChannels(Arrays.asList(channel), activity);
    }

    public static void subscribeToDialogue(String dialogueId, Activity activity) {
        subscribeToChannels(Arrays.asList(dialogueId), activity);
    }

    /**
     * While the chat list is shown its chats come live over PubNub.
     */
    public static void onChannelsShown(List<String> channels, Activity activity) {
        subscribeToChannels(channels, activity);
    }

    /**
     * When the chat list is left, the chats not muted get pushes.
     */
    public static void onChannelsHidden(List<String> channels, Activity activity) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("channels", channels);
        installation.saveInBackground();
    }

    /**
     * The history of a channel after the given date (all of it without one), oldest first.
     */
    public static void loadPrivateHistory(String channel, Date since, Activity activity, PNCallback callback) {
        initSdks(activity);
        History history = pubnub.history().channel(channel).includeTimetoken(true).reverse(true).count(100);
        if (since != null) history.end(since.getTime() * 10000L);
        history.async(callback);
    }

    public static void handlePrivateHistory(final Object result, PNStatus status, final Activity activity, final String chatId, final int count, Date since, final BaseCallback callback) {
        if (!(result instanceof PNHistoryResult)) {
            if (callback != null) callback.onFinish(status);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new HistoryProcessTask(chatId, activity, activity.getApplicationContext(), result, null, count, callback).execute();
            }
        });
    }

    /**
     * Removes the messages named in the delete events of a dialogue and has the open chat redrawn.
     */
    public static void applyDeletes(Object result, PNStatus status, Activity activity, String dialogueId, int privateFlag, Date dialogueDate, BaseCallback callback) {
        if (!(result instanceof PNHistoryResult)) {
            if (callback != null) callback.onFinish(status);
            return;
        }
        AntiChatDatabase database = AntiChatDatabase.getInstance(activity);
        boolean deleted = false;
        for (PNHistoryItemResult item : ((PNHistoryResult) result).getMessages()) {
            JsonElement entry = item.getEntry();
            if (entry != null && entry.isJsonObject() && entry.getAsJsonObject().has("messageId")) {
                database.deleteMessage(entry.getAsJsonObject().get("messageId").getAsString());
                deleted = true;
            }
        }
        if (deleted) {
            Intent intent = new Intent("chat.anti.CONV_UPDATE");
            intent.putExtra("dialogueId", dialogueId);
            intent.putExtra("forceRecreate", true);
            activity.sendBroadcast(intent);
        }
        if (callback != null) callback.onStart(result);
    }

    /**
     * Reads the address book into the local contacts; asks for the permission first (request 42).
     */
    public static void initContacts(final Activity activity) {
        if (!contactsAllowed) return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 42);
            return;
        }
        final ParseUser user = getCurrentUser(activity);
        if (user == null) return;
        final ContentResolver resolver = activity.getContentResolver();
        final AntiChatDatabase database = AntiChatDatabase.getInstance(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> names = new ArrayList<>();
                ArrayList<String> numbers = new ArrayList<>();
                Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                if (cursor == null) return;
                while (cursor.moveToNext()) {
                    names.add(String.valueOf(cursor.getString(0)));
                    numbers.add(String.valueOf(cursor.getString(1)));
                }
                cursor.close();
                database.saveContacts(user.getUsername(), names, numbers, null);
            }
        }).start();
    }

    public static void cleanUp() {
        if (pubnub != null) {
            pubnub.unsubscribeAll();
            pubnub.destroy();
            pubnub = null;
        }
        pubnubActivity = null;
    }

    public static ParseUser getCurrentUser(Context context) {
        return ParseUser.getCurrentUser();
    }

    /**
     * Hands the signed-in user to the listener; without one, signs in again with the stored login.
     * Nothing is handed over when that fails.
     */
    public static void loadCurrentUser(final UserLoadListener listener) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user != null) {
            listener.onUserLoaded(user);
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        if (username.isEmpty() || password.isEmpty()) return;
        ParseUser.logInInBackground(username, password, new LogInCallback() {
            @Override
            public void done(ParseUser loggedIn, ParseException e) {
                if (loggedIn != null) listener.onUserLoaded(loggedIn);
                else log("loadCurrentUser: " + e);
            }
        });
    }

    /**
     * Fetches the signed-in user from the server: onStart(user), or onFinish on failure.
     */
    public static void refreshUser(Activity activity, final BaseCallback callback) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            if (callback != null) callback.onFinish(null);
            return;
        }
        user.fetchInBackground(new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser fetched, ParseException e) {
                if (callback == null) return;
                if (e == null) callback.onStart(fetched);
                else callback.onFinish(e);
            }
        });
    }

    /**
     * Keeps the user's own profile in the local profile cache (the chat list reads it from there).
     */
    public static void bindUser(ParseUser user, Context context) {
        if (user == null) return;
        final Person person = createPerson(user);
        final String id = user.getObjectId();
        final AntiChatDatabase database = AntiChatDatabase.getInstance(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                database.saveProfile(person, id);
            }
        }).start();
    }

    public static void setupAccount(String userId, Activity activity, BaseCallback callback, boolean justLoggedOut) {
        if (justLoggedOut) cleanUp();
        setUserId(userId);
        registerInstallation(userId, activity);
        if (callback != null) callback.onStart(userId);
    }

    public static void resetSession(Activity activity) {
        recentSentMessages.clear();
        currentDialogue = null;
        activeDialogueId = null;
    }

    public static void refreshState(Activity activity) {
        ParseConfig.getInBackground();
    }

    public static void logout(Activity activity) {
        SharedPreferences.Editor editor = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("autologin", false);
        editor.putBoolean("logged_in", false);
        editor.commit();
        cleanUp();
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.remove("user");
        installation.saveInBackground();
        ParseUser.logOut();
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("just_logged_out", true);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void showLogin(Activity activity) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * The gender is asked on the registration step that takes it.
     */
    public static void askGender(Activity activity) {
        activity.startActivity(new Intent(activity, RegThree.class));
    }

    public static Person createPerson(ParseUser user) {
        Person person = new Person();
        if (user.getString("profileName") != null) person.setName(user.getString("profileName"));
        person.setAge(user.getInt("age"));
        person.setFemale(user.getBoolean("female"));
        person.setAvatarId(user.getInt("avatar"));
        person.setUserId(user.getObjectId());
        person.setKarma(user.getInt("rating") - user.getInt("antiKarma"));
        person.setAdmin(user.getBoolean("isAdmin") ? 1 : 0);
        person.setBlessed(user.getBoolean("blessed") ? 1 : 0);
        person.setLikesMale(user.getBoolean("likesMale") ? 1 : 0);
        person.setLikesFemale(user.getBoolean("likesFemale") ? 1 : 0);
        person.setVip(user.getBoolean("isVIP") ? 1 : 0);
        person.setMinKarma(user.getInt("minKarma"));
        List<String> accessories = user.getList("accesories");
        if (accessories != null) person.setAccessories(accessories);
        return person;
    }

    public static int getAvatarId(ParseUser user) {
        return user.getInt("avatar");
    }

    public static boolean isBanned(ParseUser user, Context context) {
        return user != null && user.getBoolean("banned");
    }

    /**
     * True once the user's super powers (VIP) expiry date has passed.
     */
    public static boolean superPowersExpired(ParseUser user, Context context) {
        Date expiry = user != null ? user.getDate("vipExpDate") : null;
        return expiry != null && expiry.before(new Date());
    }

    public static void addTags(List<String> tags, Activity activity) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.addAllUnique("tags", tags);
        installation.saveInBackground();
    }

    public static void saveIpAddress(String ip, Activity activity, ParseUser user) {
        if (user == null) return;
        user.addUnique("ips", ip);
        user.saveInBackground();
    }

    /**
     * The ISO code of the SIM's, else the network's, else the locale's country (upper case).
     */
    public static String getCountryCode(Context context) {
        String code = "";
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            code = manager.getSimCountryIso();
            if (TextUtils.isEmpty(code)) code = manager.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(code)) code = Locale.getDefault().getCountry();
        return code == null ? "" : code.toUpperCase(Locale.US);
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String encodeIds(List<String> ids) {
        return Base64.encodeToString(TextUtils.join(",", ids).getBytes(), Base64.NO_WRAP);
    }

    public static void notifyFavoritesUpdated(Context context) {
        context.sendBroadcast(new Intent("chat.anti.DIAL_POP_LOCAL"));
    }

    private static String pnString(JsonObject data, String key) {
        JsonElement value = data.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * A chat message as PubNub carries it (the fields of a Messages object) as a Broadcast.
     */
    public static Broadcast parseMessage(JsonObject data, Activity activity, boolean fromHistory) {
        String text = pnString(data, "message");
        String token = pnString(data, "objectId");
        if (text == null || token == null) return null;
        Date date = new Date();
        String createdAt = pnString(data, "createdAt");
        if (createdAt != null) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = format.parse(createdAt);
            } catch (java.text.ParseException e) {
                e.printStackTrace();
            }
        }
        Broadcast message = new Broadcast(pnString(data, "receiver"), null, text, pnString(data, "dialogue"), date, null, token);
        message.setSenderId(pnString(data, "senderId"));
        if (pnString(data, "name") != null) message.setSenderName(pnString(data, "name"));
        if (data.has("avatar")) message.setAvatarId(data.get("avatar").getAsInt());
        if (data.has("color")) message.setColor(data.get("color").getAsInt());
        if (data.has("likes")) message.setLikes(data.get("likes").getAsInt());
        message.setBlessed(data.has("blessed") && data.get("blessed").getAsBoolean() ? 1 : 0);
        if (pnString(data, "photo") != null) message.setPhotoUrl(pnString(data, "photo"));
        if (data.has("accesories") && data.get("accesories").isJsonArray()) {
            List<String> accessories = new ArrayList<>();
            for (JsonElement accessory : data.getAsJsonArray("accesories")) accessories.add(accessory.getAsString());
            message.setAccessories(accessories);
        }
        message.setLive(!fromHistory);
        return message;
    }

    /**
     * A new Messages object with the same fields, for the local copy of a message being sent.
     */
    public static ParseObject prepareMessageObject(ParseObject object) {
        ParseObject local = new ParseObject("Messages");
        for (String key : object.keySet()) {
            local.put(key, object.get(key));
        }
        return local;
    }

    /**
     * A Messages object as a Broadcast; a date put under "createdAt" wins over the server's.
     */
    public static Broadcast toMessage(ParseObject object, Context context) {
        Date date = object.getDate("createdAt");
        if (date == null) date = object.getCreatedAt();
        Broadcast message = new Broadcast(object.getString("receiver"), null, object.getString("message"),
                object.getString("dialogue"), date, object.getBytes("dummyPhotoData"), object.getObjectId());
        message.setDummyId(object.getString("dummyId"));
        message.setSenderId(object.getString("senderId"));
        message.setAvatarId(object.getInt("avatar"));
        message.setColor(object.getInt("color"));
        message.setBlessed(object.getBoolean("blessed") ? 1 : 0);
        ParseFile photo = object.getParseFile("photo");
        if (photo != null) message.setPhotoUrl(photo.getUrl());
        List<String> accessories = object.getList("accesories");
        if (accessories != null) message.setAccessories(accessories);
        message.setLive(true);
        return message;
    }

    /**
     * Stores the fetched messages not yet in the list (by token) and has the chat redrawn.
     */
    public static void storeMessages(List<ParseObject> received, Context context, String dialogueId, boolean refresh, Activity activity, BaseCallback listener, List<String> knownTokens) {
        List<ParseObject> fresh = new ArrayList<>();
        for (ParseObject object : received) {
            if (knownTokens == null || !knownTokens.contains(object.getObjectId())) fresh.add(object);
        }
        new SendMessageTask(fresh, context, dialogueId, refresh, false, activity, listener, 0).execute();
    }

    public static List<String> collectMessageTokens(List<Broadcast> messages) {
        List<String> tokens = new ArrayList<>();
        for (Broadcast message : messages) {
            if (message.getMessageId() != null) tokens.add(message.getMessageId());
        }
        return tokens;
    }

    /**
     * Oldest first.
     */
    public static List<Broadcast> sortMessages(List<Broadcast> messages) {
        List<Broadcast> sorted = new ArrayList<>(messages);
        Collections.sort(sorted, new Comparator<Broadcast>() {
            @Override
            public int compare(Broadcast a, Broadcast b) {
                return a.getDate().compareTo(b.getDate());
            }
        });
        return sorted;
    }

    /**
     * Drops the hidden entries (text "*****").
     */
    public static List<Broadcast> filterHidden(List<Broadcast> messages) {
        List<Broadcast> shown = new ArrayList<>();
        for (Broadcast message : messages) {
            if (!message.getTextOrEmpty().equals("*****")) shown.add(message);
        }
        return shown;
    }

    /**
     * Keeps the messages the server has (those with a token).
     */
    public static List<Broadcast> removeUnsentMessages(List<Broadcast> messages) {
        List<Broadcast> sent = new ArrayList<>();
        for (Broadcast message : messages) {
            if (message.getMessageId() != null) sent.add(message);
        }
        return sent;
    }

    private static Broadcast findShownMessage(List<Broadcast> messages, Broadcast wanted) {
        for (Broadcast message : messages) {
            if (wanted.getMessageId() != null ? wanted.getMessageId().equals(message.getMessageId())
                    : wanted.getDummyId() != null && wanted.getDummyId().equals(message.getDummyId())) {
                return message;
            }
        }
        return null;
    }

    /**
     * Changed loaded messages replace the shown ones, unchanged shown ones stay as they are (the rows
     * show these very objects); shown ones no longer stored are dropped (the store keeps a local
     * copy until the server has it, and a copy of one's own message from PubNub has no dummy id to
     * match the local copy by). The batch counts
     * the changed and dropped messages and the new ones: both 0 when nothing changed. The
     * user's own messages without accessories get the selected ones.
     */
    public static MessageBatch mergeMessages(List<String> accessories, List<Broadcast> current, List<Broadcast> loaded, Context context, Activity activity) {
        ParseUser user = ParseUser.getCurrentUser();
        String ownId = user != null ? user.getObjectId() : null;
        List<Broadcast> merged = new ArrayList<>();
        int changed = 0;
        int added = 0;
        for (Broadcast message : loaded) {
            Broadcast shown = findShownMessage(current, message);
            if (shown == null) {
                added++;
            } else if (!shown.getTextOrEmpty().equals(message.getTextOrEmpty()) || shown.getLikeCount() != message.getLikeCount()
                    || !TextUtils.equals(shown.getMessageId(), message.getMessageId())) {
                changed++;
            } else {
                message = shown;
            }
            if (message.getAccessories() == null && accessories != null && TextUtils.equals(ownId, message.getSenderId())) {
                message.setAccessories(accessories);
            }
            merged.add(message);
        }
        for (Broadcast message : current) {
            if (findShownMessage(loaded, message) == null) changed++;
        }
        return new MessageBatch(merged, changed, added);
    }

    /**
     * Own messages get the user's avatar and accessories; in a private chat the partner's
     * messages without an avatar get the one from the profile cache.
     */
    public static List<Broadcast> attachAvatars(List<Broadcast> messages, ParseUser user, boolean isPrivate, String partnerId, List<String> accessories, Activity activity, String dialogueId) {
        if (user == null) return messages;
        int partnerAvatar = 0;
        if (isPrivate && partnerId != null) {
            partnerAvatar = AntiChatDatabase.getInstance(activity).loadProfile(partnerId, user.getObjectId()).getAvatarId();
        }
        for (Broadcast message : messages) {
            if (user.getObjectId().equals(message.getSenderId())) {
                if (message.getAvatarId() == 0) message.setAvatarId(getAvatarId(user));
                if (message.getAccessories() == null && accessories != null) message.setAccessories(accessories);
            } else if (isPrivate && message.getAvatarId() == 0 && partnerId != null && partnerId.equals(message.getSenderId())) {
                message.setAvatarId(partnerAvatar);
            }
        }
        return messages;
    }

    public static boolean hasMessageFrom(List<Broadcast> messages, String senderId) {
        for (Broadcast message : messages) {
            if (senderId != null && senderId.equals(message.getSenderId())) return true;
        }
        return false;
    }

    /**
     * The newest date in the list; now for an empty list.
     */
    public static Date getLastMessageDate(List<Broadcast> messages) {
        Date last = null;
        for (Broadcast message : messages) {
            if (message.getDate() != null && (last == null || message.getDate().after(last))) last = message.getDate();
        }
        return last != null ? last : new Date();
    }

    public static List<Broadcast> getRecentSentMessages() {
        return recentSentMessages;
    }

    /**
     * Keeps the last five sent messages for the flood check.
     */
    public static void rememberSentMessage(Broadcast message) {
        recentSentMessages.add(message);
        if (recentSentMessages.size() > 5) recentSentMessages.remove(0);
    }

    public static void preloadAvatar(final int avatarId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AvatarCache.composeAvatar(avatarId, null, appContext, 1f, 0, null);
            }
        }).start();
    }

    /**
     * Downloads the photos of received photo messages, stores them with the message and has the
     * chat redrawn.
     */
    public static void downloadMessagePhotos(final List<Broadcast> photoMessages, final Context context, Activity activity, final String chatId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Broadcast> loaded = new ArrayList<>();
                for (Broadcast message : photoMessages) {
                    if (message.getPhotoUrl() == null || message.getPhotoUrl().length() <= 10) continue;
                    try {
                        InputStream in = new URL(message.getPhotoUrl()).openStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                        in.close();
                        message.setPhotoData(out.toByteArray());
                        loaded.add(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!loaded.isEmpty()) {
                    AntiChatDatabase.getInstance(context).saveMessages(loaded, true);
                    Intent intent = new Intent("chat.anti.CONV_UPDATE");
                    intent.putExtra("dialogueId", chatId);
                    context.sendBroadcast(intent);
                }
            }
        }).start();
    }

    /**
     * Drops the user's own messages (they are stored when sent).
     */
    public static List<Broadcast> removeOwnMessages(List<Broadcast> messages, String ownId) {
        List<Broadcast> others = new ArrayList<>();
        for (Broadcast message : messages) {
            if (!ownId.equals(message.getSenderId())) others.add(message);
        }
        return others;
    }

    public static boolean isContactSyncEnabled(Context context) {
        return contactsAllowed && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The secret-chat key of a dialogue: both sides derive it from the dialogue id.
     */
    public static String getDialogueKey(String dialogueId) {
        return dialogueId + storedValue;
    }

    /**
     * A message or push for the open chat only redraws it; otherwise it is shown as a notification
     * and the chat list is refreshed.
     */
    public static void showNotification(JsonObject data, Activity activity, String chatId, boolean fromForeground) {
        String dialogueId = pnString(data, "dialogue");
        if (dialogueId == null) dialogueId = "";
        if (conversationVisible && dialogueId.equals(activeDialogueId)) {
            Intent intent = new Intent("chat.anti.CONV_UPDATE");
            intent.putExtra("dialogueId", dialogueId);
            activity.sendBroadcast(intent);
            return;
        }
        String title = pnString(data, "title");
        if (title == null) title = pnString(data, "name");
        if (title == null) title = activity.getString(R.string.APP_NAME);
        String text = pnString(data, "alert");
        if (text == null) text = ChatActions.decryptIfEncrypted(pnString(data, "message"), dialogueId);
        // the notification settings: private or group chats switched off, muted chats (ignored_pushes)
        boolean isPrivate = data.has("private") && data.get("private").getAsBoolean();
        Object muted = loadMap(activity, "ignored_pushes").get("ignored_pushes");
        boolean wanted = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean(isPrivate ? "notif_private" : "notif_group", true)
                && !(muted instanceof List && ((List) muted).contains(dialogueId));
        if (!text.isEmpty() && wanted) {
            CustomReceiver.showNotification(activity, title, text, dialogueId, dialogueId.hashCode(), 0, null, !fromForeground);
        }
        activity.sendBroadcast(new Intent("chat.anti.DIAL_UPDATE"));
    }

    /**
     * Someone joined a chat: the chat list and that chat are refreshed.
     */
    public static void handleJoinNotification(JsonObject data, Context context, String chatId) {
        context.sendBroadcast(new Intent("chat.anti.DIAL_UPDATE"));
        Intent intent = new Intent("chat.anti.CONV_UPDATE");
        intent.putExtra("dialogueId", pnString(data, "dialogue"));
        context.sendBroadcast(intent);
    }

    /**
     * Names and previews are stored as they come; only secret chats are encrypted, per dialogue
     * (ChatActions).
     */
    public static boolean isEncryptionEnabled(Context context) {
        return false;
    }

    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith("[sEcr3T]");
    }

    /**
     * Text marked as encrypted under the app-wide key (the key of no particular dialogue).
     */
    public static String decrypt(String text) {
        return ChatActions.decryptIfEncrypted(text, "");
    }

    /**
     * Numbers keep their digits and a leading +; entries without a number or repeated ones drop.
     */
    public static ContactList normalizeContacts(ContactList contacts) {
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> numbers = new ArrayList<>();
        List<String> givenNames = contacts.getContactNames();
        List<String> givenNumbers = contacts.getContactNumbers();
        for (int i = 0; givenNames != null && givenNumbers != null && i < givenNames.size() && i < givenNumbers.size(); i++) {
            String number = givenNumbers.get(i) == null ? "" : givenNumbers.get(i).replaceAll("[^0-9+]", "");
            if (!number.isEmpty() && !numbers.contains(number)) {
                names.add(givenNames.get(i));
                numbers.add(number);
            }
        }
        return new ContactList(contacts.getOwner(), names, numbers);
    }

    public static List<String> toStringList(List<?> values) {
        List<String> strings = new ArrayList<>();
        if (values == null) return strings;
        for (Object value : values) {
            if (value != null) strings.add(value.toString());
        }
        return strings;
    }

    /**
     * Comma-separated, as ChatActions.splitCommaList reads it back.
     */
    public static String serializeAccounts(List<?> accounts) {
        return accounts == null ? "" : TextUtils.join(",", accounts);
    }

    public static List<String> normalizeAdmins(List<String> admins) {
        List<String> normalized = new ArrayList<>();
        for (String admin : admins) {
            String id = admin == null ? "" : admin.trim();
            if (!id.isEmpty() && !normalized.contains(id)) normalized.add(id);
        }
        return normalized;
    }

    public static boolean isPlaceholder(String key) {
        return key == null || key.isEmpty() || key.equals("none");
    }

    /**
     * A user as the user search returns it (the keys of checkOnline).
     */
    public static Person parsePerson(Map<String, Object> data) {
        Person person = new Person();
        if (data.get("profilename") instanceof String) person.setName((String) data.get("profilename"));
        if (data.get("userId") instanceof String) person.setUserId((String) data.get("userId"));
        if (data.get("age") instanceof Number) person.setAge(((Number) data.get("age")).intValue());
        if (data.get("avatar") instanceof Number) person.setAvatarId(((Number) data.get("avatar")).intValue());
        if (data.get("karma") instanceof Number) person.setKarma(((Number) data.get("karma")).intValue());
        person.setFemale(Boolean.TRUE.equals(data.get("female")));
        person.setAdmin(Boolean.TRUE.equals(data.get("isAdmin")) ? 1 : 0);
        person.setBlessed(Boolean.TRUE.equals(data.get("blessed")) ? 1 : 0);
        if (data.get("accessories") instanceof List) person.setAccessories(toStringList((List<?>) data.get("accessories")));
        return person;
    }

    /**
     * One row per user (by label, the user id).
     */
    public static Collection<ContactItem> toItems(List<ContactItem> profiles) {
        Map<String, ContactItem> items = new LinkedHashMap<>();
        for (ContactItem item : profiles) {
            if (!items.containsKey(item.getUserId())) items.put(item.getUserId(), item);
        }
        return items.values();
    }

    /**
     * The rows to show; address-book rows with a number already listed drop unless
     * keepDuplicates.
     */
    public static List<ContactItem> buildDisplayList(List<ContactItem> items, boolean keepDuplicates) {
        List<ContactItem> rows = new ArrayList<>();
        List<String> numbers = new ArrayList<>();
        for (ContactItem item : items) {
            if (item == null) continue;
            if ("NORMAL_CONTACT".equals(item.getType()) && !keepDuplicates) {
                if (numbers.contains(item.getDescription())) continue;
                numbers.add(item.getDescription());
            }
            rows.add(item);
        }
        return rows;
    }

    // Chats: opening, loading, leaving and refreshing.

    public static List<String> hatAccessories = Arrays.asList("acc_hat_1", "acc_hat_2", "acc_hat_3", "none");
    public static List<String> eyesAccessories = Arrays.asList("acc_eyes_1", "acc_eyes_2", "acc_eyes_3", "none");
    public static List<String> mouthAccessories = Arrays.asList("acc_mouth_1", "acc_mouth_2", "acc_mouth_3", "none");

    public static void openChat(Conversation chat, Activity activity) {
        openChat(chat, activity, false);
    }

    /**
     * Opens a stored dialogue; the extras carry its founder and guest, the private/public flags and
     * the secret flag.
     */
    public static void openChat(Conversation chat, Activity activity, boolean fromTopChats) {
        Intent intent = new Intent(activity, ConversationActivity.class);
        intent.putExtra("dialogueId", chat.getChatId());
        intent.putExtra("founderId", chat.getFounderId());
        intent.putExtra("guestId", chat.getGuestId());
        intent.putExtra("foundername", chat.getFounderName());
        intent.putExtra("guestname", chat.getGuestName());
        intent.putExtra("private", chat.getPrivateFlag());
        intent.putExtra("public", chat.getPublicFlag());
        intent.putExtra("acceptRandoms", chat.getAcceptRandoms());
        intent.putExtra("secret", chat.getSecret());
        intent.putExtra("from_top_chats", fromTopChats);
        activity.startActivity(intent);
    }

    /**
     * Opens a dialogue by id from the local store (loadChat puts it there); an unknown id opens the
     * conversation screen with the id alone.
     */
    public static void openChat(String chatId, Activity activity) {
        ParseUser user = getCurrentUser(activity);
        List<Conversation> chats = user == null ? null : AntiChatDatabase.getInstance(activity).loadDialogue(chatId, user.getObjectId());
        if (chats != null && !chats.isEmpty()) {
            openChat(chats.get(0), activity, false);
        } else {
            Intent intent = new Intent(activity, ConversationActivity.class);
            intent.putExtra("dialogueId", chatId);
            activity.startActivity(intent);
        }
    }

    /**
     * Fetches a dialogue by id from the server (cloud "getChat") and stores it; onStart gets the id,
     * onFinish the error.
     */
    public static void loadChat(final String chatId, final Activity activity, boolean showProgress, final BaseCallback callback) {
        final ParseUser user = getCurrentUser(activity);
        if (user == null) {
            callback.onFinish(null);
            return;
        }
        if (showProgress) showProgress(activity);
        Map<String, Object> params = new HashMap<>();
        params.put("dialogueId", chatId);
        params.put("v", String.valueOf(getVersionCode(activity)));
        params.put("androidFlavor", getFlavor());
        ParseCloud.callFunctionInBackground("getChat", params, new FunctionCallback<Object>() {
            @Override
            public void done(final Object o, final ParseException e) {
                hideProgress(activity);
                if (e == null && o instanceof ParseObject) {
                    saveDialogue((ParseObject) o, activity, false, new BaseCallback() {
                        @Override
                        public void onStart(Object object) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onStart(chatId);
                                }
                            });
                        }
                    });
                } else {
                    if (e != null) handleError(e, activity);
                    callback.onFinish(e);
                }
            }
        });
    }

    /**
     * Stores a dialogue object from the server for the current user on a worker thread; onStart gets
     * the stored conversations. With refresh the chat list reloads too.
     */
    public static void saveDialogue(final ParseObject dialogue, final Activity activity, final boolean refresh, final BaseCallback callback) {
        final ParseUser user = getCurrentUser(activity);
        if (user == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ParseObject> list = new ArrayList<>();
                list.add(dialogue);
                List<Conversation> saved = AntiChatDatabase.getInstance(activity).syncDialogues(null, list, user.getObjectId());
                if (refresh) refreshChatList(activity, false);
                if (callback != null) callback.onStart(saved);
            }
        }).start();
    }

    /**
     * Opens a private chat with a user (or, with sms, with an address-book number); the
     * conversation screen finds or creates the dialogue.
     */
    public static void startChat(String userId, String nick, Activity activity, boolean sms, boolean rated) {
        ParseUser user = getCurrentUser(activity);
        if (user == null) return;
        Intent intent = new Intent(activity, ConversationActivity.class);
        intent.putExtra("private", 1);
        intent.putExtra("public", 0);
        intent.putExtra("guestname", nick);
        intent.putExtra("username", userId);
        if (sms) {
            intent.putExtra("fromcontact", true);
            intent.putExtra("normalContact", true);
            intent.putExtra("contactName", nick);
        } else {
            intent.putExtra("founderId", user.getObjectId());
            intent.putExtra("guestId", userId);
            intent.putExtra("foundername", user.getString("profileName"));
        }
        activity.startActivity(intent);
    }

    /**
     * A user with more karma than one's own can only be written to with enough karma: shows what is
     * missing, else starts the chat.
     */
    public static void startChatWithRating(String userId, String nick, Activity activity, boolean sms, boolean rated, int rating) {
        ParseUser user = getCurrentUser(activity);
        int karma = user == null ? 0 : user.getInt("rating") - user.getInt("antiKarma");
        if (karma < rating) {
            showNotEnoughKarma(activity, rating, karma);
        } else {
            startChat(userId, nick, activity, sms, rated);
        }
    }

    /**
     * Asks the server (cloud "startRandomChat") for a private chat with a random user and opens it.
     */
    public static void startRandomChat(final Activity activity) {
        showProgress(activity);
        Map<String, Object> params = new HashMap<>();
        params.put("v", String.valueOf(getVersionCode(activity)));
        params.put("androidFlavor", getFlavor());
        ParseCloud.callFunctionInBackground("startRandomChat", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                hideProgress(activity);
                if (e == null && o instanceof ParseObject) {
                    final String chatId = ((ParseObject) o).getObjectId();
                    saveDialogue((ParseObject) o, activity, true, new BaseCallback() {
                        @Override
                        public void onStart(Object object) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    openChat(chatId, activity);
                                }
                            });
                        }
                    });
                } else if (e != null) {
                    handleError(e, activity);
                }
            }
        });
    }

    /**
     * After a confirmation, leaves a group chat on the server (cloud "exitGroupChat"), deletes it
     * locally and reloads the chat list (the given fragment, or the list by broadcast).
     */
    public static void exitGroupChat(String chatName, final String chatId, final Activity activity, final DialoguesFragment fragment) {
        final ParseUser user = getCurrentUser(activity);
        if (user == null || chatId == null) return;
        showConfirmDialog(activity.getString(R.string.EXIT_GROUP) + "?", chatName, activity, new BaseCallback() {
            @Override
            public void onStart(Object object) {
                showProgress(activity);
                Map<String, Object> params = new HashMap<>();
                params.put("chat", chatId);
                params.put("v", String.valueOf(getVersionCode(activity)));
                params.put("androidFlavor", getFlavor());
                ParseCloud.callFunctionInBackground("exitGroupChat", params, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object o, ParseException e) {
                        hideProgress(activity);
                        if (e == null) {
                            AntiChatDatabase.getInstance(activity).deleteDialogue(chatId, user.getObjectId());
                            if (fragment != null) {
                                fragment.reloadNeeded = true;
                                fragment.refresh();
                            } else {
                                refreshChatList(activity, false);
                            }
                        } else {
                            handleError(e, activity);
                        }
                    }
                });
            }
        });
    }

    /**
     * Tells an open conversation screen the id of a dialogue that was just created.
     */
    public static void setCurrentDialogue(String dialogueId, Activity activity) {
        Intent intent = new Intent("chat.anti.CONV_SET_ID");
        intent.putExtra("dialogueId", dialogueId);
        activity.sendBroadcast(intent);
    }

    /**
     * Reloads the chat list: from the server when forced, otherwise from the local store.
     */
    public static void refreshChatList(Activity activity, boolean force) {
        activity.sendBroadcast(new Intent(force ? "chat.anti.DIAL_UPDATE" : "chat.anti.DIAL_POP_LOCAL"));
    }

    /**
     * Re-syncs the open conversation with this id ("" for whichever is open) and reloads the chat
     * list from the local store.
     */
    public static void refreshChat(String dialogueId, Context context, boolean forceRecreate) {
        Intent intent = new Intent("chat.anti.CONV_UPDATE");
        intent.putExtra("dialogueId", dialogueId);
        intent.putExtra("forceRecreate", forceRecreate);
        context.sendBroadcast(intent);
        context.sendBroadcast(new Intent("chat.anti.DIAL_POP_LOCAL"));
    }

    /**
     * Rebuilds the local contact profiles from the current user's dialogues.
     */
    public static void refreshContacts(final Context context) {
        final ParseUser user = getCurrentUser(context);
        if (user == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                AntiChatDatabase.getInstance(context).saveDialogueProfiles(user.getObjectId());
            }
        }).start();
    }

    /**
     * A message for a chat arrived: the chat list shows it from the local store.
     */
    public static void notifyUserChange(Context context, String chatId) {
        context.sendBroadcast(new Intent("chat.anti.DIAL_POP_LOCAL"));
    }

    /**
     * Forgets the cached current dialogue and empties the cache folder.
     */
    public static void clearChatCache(Activity activity) {
        currentDialogue = null;
        AntiChatDatabase.clearCache(activity);
    }

    /**
     * Marks the dialogue as the open one; a cached current dialogue of another chat is dropped.
     */
    public static void markDialogueOpened(String dialogueId) {
        activeDialogueId = dialogueId;
        if (currentDialogue != null && !dialogueId.equals(currentDialogue.getChatId())) currentDialogue = null;
    }

    /**
     * Drops the cached current dialogue when it is this one (null: whatever it is).
     */
    public static void clearDialogueCache(String dialogueId) {
        if (currentDialogue != null && (dialogueId == null || dialogueId.equals(currentDialogue.getChatId()))) currentDialogue = null;
    }

    /**
     * Gives every chat without a guest name the name "Anonymous", so the rows can show it.
     */
    public static void checkChats(List<Conversation> chats, Activity activity, String userId) {
        if (chats == null) return;
        for (Conversation chat : chats) {
            chat.guestNameOrAnonymous();
        }
    }

    /**
     * Leaves out the chats the user has hidden (blocked_dialogues).
     */
    public static List<Conversation> mergeChats(List<Conversation> chats, String userId, Activity activity) {
        List<String> hidden = AntiChatDatabase.getInstance(activity).loadBlockedDialogues(userId);
        List<Conversation> result = new ArrayList<>();
        for (Conversation chat : chats) {
            if (!hidden.contains(chat.getChatId())) result.add(chat);
        }
        return result;
    }

    /**
     * Puts the favourite chats (favourite = 1) first, keeping the order within each part.
     */
    public static List<Conversation> decorateChats(List<Conversation> chats, String userId) {
        List<Conversation> result = new ArrayList<>();
        for (Conversation chat : chats) {
            if (chat.getFavourite() == 1) result.add(chat);
        }
        for (Conversation chat : chats) {
            if (chat.getFavourite() != 1) result.add(chat);
        }
        return result;
    }

    /**
     * Puts system dialogues (systemDialogue = 1) first; the sort is stable, so the rest keep their order.
     */
    public static List<Conversation> orderChats(List<Conversation> chats, String userId) {
        List<Conversation> result = new ArrayList<>(chats);
        Collections.sort(result, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                return b.getSystemDialogue() - a.getSystemDialogue();
            }
        });
        return result;
    }

    /**
     * Users under 18 see only porn-free top chats (visible holds pornfree); without a user the list
     * stays as it is.
     */
    public static List<Conversation> filterChats(List<Conversation> chats, ParseUser user) {
        if (chats == null || user == null || user.getInt("age") >= 18) return chats;
        List<Conversation> result = new ArrayList<>();
        for (Conversation chat : chats) {
            if (chat.getPornFree()) result.add(chat);
        }
        return result;
    }

    /**
     * After registration, offers to start a first chat with a random person.
     */
    public static void onJustRegistered(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showConfirmDialog(activity.getString(R.string.START_RANDOM_CHAT), activity.getString(R.string.EACH_PERSON_YOU_MEET), activity, new BaseCallback() {
                    @Override
                    public void onStart(Object object) {
                        startRandomChat(activity);
                    }
                });
            }
        });
    }

    /**
     * Runs a cloud function in the background with the usual version and flavor params; errors are
     * only logged.
     */
    public static void callFunction(Activity activity, final String name, HashMap<String, Object> params) {
        params.put("v", String.valueOf(getVersionCode(activity)));
        params.put("androidFlavor", getFlavor());
        ParseCloud.callFunctionInBackground(name, params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e != null) log(name + " failed: " + e.getMessage());
            }
        });
    }

    // Titles, text and dates.

    /**
     * The name a chat shows: in a private chat the other person's name (the guest's when I founded
     * it, else the founder's), in a group its name.
     */
    public static String buildConversationName(String founderId, String guestId, String founderName, int privateFlag, int publicFlag, String guestName, String myId) {
        if (privateFlag == 1 && founderId != null && !founderId.equals(myId)) {
            return founderName;
        }
        return guestName;
    }

    public static SpannableString toSpannable(String text, Context context) {
        if (text == null) return null;
        return new SpannableString(text);
    }

    /**
     * Message text with its web links marked when linkify is set.
     */
    public static SpannableString formatMessageText(String text, Context context, boolean linkify) {
        SpannableString spannable = new SpannableString(text == null ? "" : text);
        if (linkify) Linkify.addLinks(spannable, Linkify.WEB_URLS);
        return spannable;
    }

    /**
     * A colour per chat id, the same every time for the same chat.
     */
    public static int getChatColor(String chatId, Activity activity) {
        int[] colors = {R.color.light_blue, R.color.orange, R.color.purple, R.color.light_green, R.color.dark_pink, R.color.golden, R.color.light_red};
        if (chatId == null) return activity.getResources().getColor(R.color.gray);
        return activity.getResources().getColor(colors[(chatId.hashCode() & 0x7fffffff) % colors.length]);
    }

    /**
     * The first character of a title (a whole emoji when it starts with one), "" for none.
     */
    public static String getLeadingEmoji(String title) {
        if (title == null || title.trim().isEmpty()) return "";
        String trimmed = title.trim();
        return trimmed.substring(0, trimmed.offsetByCodePoints(0, 1));
    }

    /**
     * Calendar days between the date and today: 0 today, 1 yesterday.
     */
    public static int getDayOffset(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return (int) Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000d);
    }

    /**
     * Short month name for a month number 1-12.
     */
    public static String getMonthName(int month) {
        return new DateFormatSymbols().getShortMonths()[month - 1];
    }

    /**
     * A date in parts: day, month name, year, hours and minutes (both two-digit) and weekday name.
     */
    public static Profile2 getDateParts(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        Profile2 parts = new Profile2();
        parts.setDay(String.valueOf(c.get(Calendar.DAY_OF_MONTH)));
        parts.setMonth(getMonthName(c.get(Calendar.MONTH) + 1));
        parts.setYear(String.valueOf(c.get(Calendar.YEAR)));
        parts.setHours(String.format(Locale.US, "%02d", c.get(Calendar.HOUR_OF_DAY)));
        parts.setMinutes(String.format(Locale.US, "%02d", c.get(Calendar.MINUTE)));
        parts.setWeekday(new DateFormatSymbols().getShortWeekdays()[c.get(Calendar.DAY_OF_WEEK)]);
        return parts;
    }

    /**
     * The day of a date in Mountain time, as "yyyy-MM-dd".
     */
    public static String getMDTDateFormat(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("America/Denver"));
        return format.format(date);
    }

    // Maps stored in the prefs as JSON; list values come back as lists.

    public static HashMap loadMap(Context context, String name) {
        HashMap map = new HashMap();
        String stored = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(name, null);
        if (stored == null) return map;
        try {
            JSONObject json = new JSONObject(stored);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = json.get(key);
                if (value instanceof JSONArray) {
                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(((JSONArray) value).getString(i));
                    value = list;
                }
                map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    public static void saveMap(Context context, String name, HashMap map) {
        JSONObject json = new JSONObject();
        try {
            for (Object key : map.keySet()) {
                Object value = map.get(key);
                json.put(String.valueOf(key), value instanceof Collection ? new JSONArray((Collection) value) : value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString(name, json.toString()).apply();
    }

    // Media.

    /**
     * The picture to send: at most 800 pixels on its longer side.
     */
    public static Bitmap createThumbnail(Bitmap bitmap) {
        return Math.max(bitmap.getWidth(), bitmap.getHeight()) > 800 ? scaleBitmap(bitmap, 800) : bitmap;
    }

    /**
     * Scales a bitmap so its longer side is maxDim, keeping the aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxDim) {
        float ratio = (float) maxDim / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)), Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    /**
     * Scales a bitmap down to the given width, keeping the aspect ratio.
     */
    public static Bitmap shrinkBitmap(Bitmap bitmap, int width) {
        width = Math.max(1, width);
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * A copy with the contrast multiplied and the brightness shifted (-255..255).
     */
    public static Bitmap adjustBitmap(Bitmap bitmap, float contrast, float brightness) {
        ColorMatrix matrix = new ColorMatrix(new float[]{
                contrast, 0, 0, 0, brightness,
                0, contrast, 0, 0, brightness,
                0, 0, contrast, 0, brightness,
                0, 0, 0, 1, 0});
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    public static Bitmap loadBitmap(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the bitmap as a JPEG into the cache folder and returns its file address.
     */
    public static Uri saveTempBitmap(Bitmap bitmap, Activity activity) throws IOException {
        File file = new File(activity.getCacheDir(), "temp_" + generateFileId() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return Uri.fromFile(file);
    }

    public static void deleteLocalFile(String path) {
        if (path != null) new File(path).delete();
    }

    public static String generateFileId() {
        return UUID.randomUUID().toString();
    }

    /**
     * A folder of the app's own on external storage (created when missing), ending in "/".
     */
    public static String getStoragePath(String folder) {
        File dir = new File(Environment.getExternalStorageDirectory(), "chat.anti/" + folder);
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    /**
     * Records whether camera, storage and microphone are all granted.
     */
    public static void updatePermissions(Activity activity) {
        permissionsGranted = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Downloads a message's media (its address is held in language) on a worker thread; onStart gets
     * the bytes, onFinish the error.
     */
    public static void loadBroadcastPhoto(final Broadcast message, Activity activity, final BaseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(message.getPhotoUrl()).openStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                    in.close();
                    callback.onStart(out.toByteArray());
                } catch (IOException e) {
                    log("photo download failed: " + e.getMessage());
                    callback.onFinish(e);
                }
            }
        }).start();
    }

    /**
     * The default bubble colour: own messages light blue, others light gray.
     */
    public static int getUserColor(Context context, Broadcast message, String myId) {
        boolean own = myId != null && myId.equals(message.getSenderId());
        return context.getResources().getColor(own ? R.color.light_blue : R.color.light_gray);
    }

    /**
     * Chosen message colours are a super-power: without an active VIP own messages keep the default.
     */
    public static boolean shouldUseOwnColor(ParseUser user, Context context) {
        return user == null || !user.getBoolean("isVIP");
    }

    /**
     * The message colours; index 0 is the default, the user's "color" index is the enabled one.
     */
    public static List<Option> loadColorOptions(Context context) {
        String[] colors = {"#FFFFFF", "#FFCDD2", "#F8BBD0", "#E1BEE7", "#C5CAE9", "#BBDEFB", "#B2EBF2", "#C8E6C9", "#FFF9C4", "#FFE0B2"};
        ParseUser user = getCurrentUser(context);
        int selected = user == null ? 0 : user.getInt("color");
        List<Option> options = new ArrayList<>();
        for (int i = 0; i < colors.length; i++) {
            options.add(new Option(colors[i], i == selected));
        }
        return options;
    }

    // Accessories: short keys "h5", "e2", "c3" or long keys "acc_hat_5"; the user holds the worn ones
    // in "accesories" (short and long keys in turn) and the owned long keys in "accessories".

    /**
     * Re-reads the user after a purchase and stores the worn keys (entries 0, 2, 4 of "accesories")
     * in the own local profile; onStart comes once the user is fetched.
     */
    public static void saveAccessories(final Activity activity, final BaseCallback callback) {
        final ParseUser user = getCurrentUser(activity);
        if (user == null) return;
        user.fetchInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e != null) {
                    handleError(e, activity);
                    callback.onFinish(e);
                    return;
                }
                callback.onStart(user);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<String> worn = new ArrayList<>();
                        List<String> keys = user.getList("accesories");
                        for (int i = 0; keys != null && i < keys.size(); i += 2) worn.add(keys.get(i));
                        AntiChatDatabase store = AntiChatDatabase.getInstance(activity);
                        Person profile = store.loadProfile(user.getObjectId(), user.getObjectId());
                        profile.setUserId(user.getObjectId());
                        if (profile.getName() == null) profile.setName(user.getString("profileName"));
                        profile.setAccessories(worn);
                        store.saveProfile(profile, user.getObjectId());
                    }
                }).start();
            }
        });
    }

    /**
     * The accessories the user owns, as long keys ("acc_hat_5").
     */
    public static List<String> getUserAccessoryKeys(ParseUser user) {
        return user.getList("accessories");
    }

    public static boolean containsAccessory(List<Accessory> accessories, String resource) {
        for (Accessory accessory : accessories) {
            if ((accessory.getSlot() + "_" + accessory.getId()).equals(resource)) return true;
        }
        return false;
    }

    /**
     * Accessory keys to accessories; unknown keys are skipped.
     */
    public static List<Accessory> parseAccessoryKeys(List<String> keys) {
        List<Accessory> accessories = new ArrayList<>();
        if (keys == null) return accessories;
        for (String key : keys) {
            if (key == null || key.length() < 2) continue;
            if (key.startsWith("acc_")) {
                int split = key.lastIndexOf('_');
                accessories.add(new Accessory(null, key.substring(split + 1), key.substring(0, split)));
                continue;
            }
            String slot = key.charAt(0) == 'h' ? "acc_hat" : key.charAt(0) == 'e' ? "acc_eyes" : key.charAt(0) == 'c' ? "acc_mouth" : null;
            if (slot != null) accessories.add(new Accessory(null, key.substring(1), slot));
        }
        return accessories;
    }

    public static List<Accessory> toMutableAccessories(List<Accessory> accessories) {
        return new ArrayList<>(accessories);
    }

    /**
     * Reads a JSON file from the assets; null when it is missing or broken.
     */
    public static JSONObject readJsonAsset(String name, Context context) {
        try {
            InputStream in = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Billing and prices.

    /**
     * Reads the store prices of the gifts ("inapp") and super powers ("subs") from the billing
     * service on a worker thread and stores them for the shop screens.
     */
    public static void setBillingService(final Activity activity, final IInAppBillingService billingService) {
        if (billingService == null) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<UserEntry> prices = new ArrayList<>();
                String[][] products = {{"inapp", "rose", "teddy", "heart", "diamond", "diamond10"}, {"subs", "sp1week", "sp1month", "sp3months", "sp12months"}};
                try {
                    for (String[] group : products) {
                        Bundle query = new Bundle();
                        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(group).subList(1, group.length)));
                        Bundle details = billingService.getSkuDetails(3, activity.getPackageName(), group[0], query);
                        List<String> list = details.getStringArrayList("DETAILS_LIST");
                        if (details.getInt("RESPONSE_CODE") != 0 || list == null) continue;
                        for (String item : list) {
                            JSONObject json = new JSONObject(item);
                            UserEntry entry = new UserEntry(json.getString("productId"), json.getString("price"));
                            entry.setNote(group[0]);
                            entry.setTag(json.optString("price_currency_code"));
                            entry.setLastSeen(json.optLong("price_amount_micros"));
                            prices.add(entry);
                        }
                    }
                    AntiChatDatabase.getInstance(activity).savePrices(prices);
                } catch (RemoteException | JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends the super-power subscriptions the store reports as bought to the server (as Purchases
     * with their receipt) so it can renew them. Only store-confirmed purchases are sent, and the
     * server checks each receipt. onStart follows when something was restored, or always with
     * alwaysCallBack; showResult shows progress and the outcome.
     */
    public static void restorePurchases(final Activity activity, final IInAppBillingService billingService, final boolean showResult, final boolean alwaysCallBack, final BaseCallback callback) {
        if (showResult) showProgress(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int restored = 0;
                try {
                    Bundle owned = billingService.getPurchases(3, activity.getPackageName(), "subs", null);
                    List<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    if (owned.getInt("RESPONSE_CODE") == 0 && purchases != null) {
                        for (String purchaseData : purchases) {
                            ParseObject receipt = new ParseObject("Purchases");
                            receipt.put("product", new JSONObject(purchaseData).getString("productId").toUpperCase());
                            receipt.put("receiptData", Base64.encodeToString(purchaseData.getBytes(), Base64.NO_WRAP));
                            receipt.put("build", activity.getPackageName());
                            receipt.save();
                            restored++;
                        }
                    }
                } catch (Exception e) {
                    log("restore purchases failed: " + e.getMessage());
                }
                final int count = restored;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (showResult) {
                            hideProgress(activity);
                            showMessage(activity, activity.getString(count > 0 ? R.string.OK : R.string.NO_RESULTS), count > 0 ? 1 : 2);
                        }
                        if (count > 0 || alwaysCallBack) callback.onStart(count);
                    }
                });
            }
        }).start();
    }

    /**
     * A store price in micros as money, per week when weeks is above 0 (e.g. a month plan at 4).
     */
    public static String formatPrice(long micros, int weeks, String currency) {
        double amount = micros / 1000000d;
        if (weeks > 0) amount = amount / weeks;
        NumberFormat format = NumberFormat.getCurrencyInstance();
        try {
            format.setCurrency(Currency.getInstance(currency));
        } catch (Exception e) {
            return String.format(Locale.US, "%.2f", amount);
        }
        return format.format(amount);
    }

    public static BigDecimal parsePrice(String price) {
        return new BigDecimal(extractPriceNumber(price));
    }

    /**
     * A price text reduced to a plain number: "US$ 1,99" and "$1.99" give "1.99", "1,234.50" gives
     * "1234.50".
     */
    public static String extractPriceNumber(String price) {
        String number = price.replaceAll("[^0-9.,]", "");
        int decimal = Math.max(number.lastIndexOf('.'), number.lastIndexOf(','));
        if (decimal >= 0 && number.length() - decimal - 1 != 3) {
            number = number.substring(0, decimal).replaceAll("[.,]", "") + "." + number.substring(decimal + 1);
        } else {
            number = number.replaceAll("[.,]", "");
        }
        return number;
    }

    /**
     * A formatted amount without its currency sign: "$1,234" gives "1,234".
     */
    public static String stripCurrencySymbol(String amount) {
        return amount.replaceAll("[^0-9.,\\-]", "");
    }

    /**
     * The US dollar list price of a product, used when the store price is unknown.
     */
    public static BigDecimal getDefaultPrice(String product, String countryCode) {
        switch (product) {
            case "rose": return new BigDecimal("0.99");
            case "teddy": return new BigDecimal("2.99");
            case "heart": return new BigDecimal("4.99");
            case "diamond": return new BigDecimal("9.99");
            case "diamond10": return new BigDecimal("49.99");
            case "sp1week": return new BigDecimal("1.99");
            case "sp1month": return new BigDecimal("4.99");
            case "sp3months": return new BigDecimal("11.99");
            case "sp12months": return new BigDecimal("34.99");
        }
        return BigDecimal.ZERO;
    }

    public static UserEntry findProduct(List<UserEntry> products, String productId) {
        if (products == null) return null;
        for (UserEntry entry : products) {
            if (productId.equals(entry.getName())) return entry;
        }
        return null;
    }

    /**
     * The karma a gift costs (the server charges the same).
     */
    public static int getGiftKarmaPrice(String gift) {
        switch (gift) {
            case "rose": return 100;
            case "teddy": return 500;
            case "heart": return 1000;
            case "diamond": return 5000;
            case "diamond10": return 50000;
        }
        return 0;
    }

    /**
     * A JSON object stored in the prefs under the key; empty when there is none.
     */
    public static JSONObject getStoredJson(String key, Context context) {
        try {
            return new JSONObject(context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Tells the user that the price in karma is more than the karma they have.
     */
    public static void showNotEnoughKarma(Activity activity, int price, int karma) {
        String sign = activity.getString(R.string.KARMASIGN);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.KARMA))
                .setMessage(activity.getString(R.string.KARMA) + ": " + sign + karma + " / " + sign + price)
                .setPositiveButton(activity.getString(R.string.OK), null)
                .show();
    }

    // Gifts and reports.

    /**
     * Opens the gift shop for a gift to the receiver in this dialogue (request 503).
     */
    public static void openGifts(boolean fromPrivate, String dialogueId, String receiverId, Activity activity) {
        Intent intent = new Intent(activity, SendGiftActivity.class);
        intent.putExtra("dialogue", dialogueId);
        intent.putExtra("from_private", fromPrivate);
        intent.putExtra("receiversId", receiverId);
        activity.startActivityForResult(intent, 503);
    }

    /**
     * Reports a message to the moderators (cloud "reportMessage"); onStart follows success.
     */
    public static void reportMessage(String dialogueId, String messageId, String senderId, boolean privateChat, String reason, final Activity activity, final BaseCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put("dialogueId", dialogueId);
        params.put("messageId", messageId);
        params.put("senderId", senderId);
        params.put("private", privateChat);
        params.put("reason", reason);
        params.put("v", String.valueOf(getVersionCode(activity)));
        params.put("androidFlavor", getFlavor());
        ParseCloud.callFunctionInBackground("reportMessage", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                if (e != null) {
                    handleError(e, activity);
                } else if (callback != null) {
                    callback.onStart(o);
                }
            }
        });
    }

    /**
     * Asks why a message is reported; onStart gets the reason code.
     */
    public static void showComplainDialog(String messageText, Drawable icon, Activity activity, final BaseCallback callback) {
        final String[] reasons = {"genitals", "offense", "spam", "underage", "offense"};
        String[] labels = {activity.getString(R.string.REPORT_EXPLICIT), activity.getString(R.string.REPORT_BULLYING), activity.getString(R.string.REPORT_SPAM_FLOOD),
                activity.getString(R.string.REPORT_UNDERAGED), activity.getString(R.string.REPORT_HARRASMENT)};
        new AlertDialog.Builder(activity)
                .setIcon(icon)
                .setTitle(activity.getString(R.string.COMPLAIN) + ": " + messageText)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onStart(reasons[which]);
                    }
                })
                .setNegativeButton(activity.getString(R.string.CANCEL), null)
                .show();
    }

    /**
     * OK calls onStart, Cancel closes.
     */
    public static void showConfirmDialog(String title, String message, Activity activity, final BaseCallback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onStart(null);
                    }
                })
                .setNegativeButton(activity.getString(R.string.CANCEL), null)
                .show();
    }

    /**
     * Asks for a store rating: OK opens the store page and sets "rated", Cancel sets "rated_negative";
     * force shows it even when already answered.
     */
    public static void showRateDialog(boolean force, final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        if (!force && (prefs.getBoolean("rated", false) || prefs.getBoolean("rated_negative", false))) return;
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.APP_NAME))
                .setMessage("\u2605\u2605\u2605\u2605\u2605")
                .setPositiveButton(activity.getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("rated", true).apply();
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            log("no store app");
                        }
                    }
                })
                .setNegativeButton(activity.getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("rated_negative", true).apply();
                    }
                })
                .show();
    }

    /** Shared app state read by the screens; launchCount and startMode stay 0 unless set. */
    public static int launchCount;
    public static int startMode;
    public static boolean contactsPermissionAsked;
    public static boolean useFileRecycle;
    /** ParseConfig key prefix; the app version is appended (boolean "pf only" flag of top chats). */
    public static final String CONFIG_PREFIX = "pfOnly_android_";
    /** Name of the country picked or detected on the last phone screen (saved as pref "country"). */
    public static String selectedCountryName;

    private static ProgressDialog progressDialog;
    private static final String[] LANGUAGE_CODES = {"af", "ar", "bg", "bn", "ca", "cs", "da", "de", "el", "en", "es",
            "et", "fa", "fi", "fr", "he", "hi", "hr", "hu", "id", "it", "ja", "ko", "lt", "lv", "ms", "nl", "no", "pl",
            "pt", "ro", "ru", "sk", "sl", "sr", "sv", "sw", "th", "tl", "tr", "uk", "ur", "vi", "zh-hans", "zh-hant"};

    // ---- validation ----

    public static boolean isValidUsername(String username) {
        return username != null && username.matches("[a-z0-9_.]{4,30}");
    }

    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= 6;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** onStart(email) when the address is acceptable, onFinish(email) when it is not. */
    public static void validateEmail(String email, Activity activity, BaseCallback callback) {
        if (isValidEmail(email)) {
            callback.onStart(email);
        } else {
            callback.onFinish(email);
        }
    }

    /**
     * Asks for the password and checks it by logging in the current user again: onStart(user) when
     * it is right, onFinish(error) when it is wrong. Cancel calls neither.
     */
    public static void confirmPassword(final Activity activity, final BaseCallback callback) {
        final ParseUser user = getCurrentUser(activity);
        final EditText passwordField = new EditText(activity);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.ENTER_PASSWORD)
                .setView(passwordField)
                .setNegativeButton(R.string.CANCEL, null)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (user == null) {
                            callback.onFinish(null);
                            return;
                        }
                        String password = passwordField.getText().toString().trim();
                        ParseUser.logInInBackground(user.getUsername(), password, new LogInCallback() {
                            @Override
                            public void done(ParseUser loggedIn, ParseException e) {
                                if (e == null) {
                                    callback.onStart(loggedIn);
                                } else {
                                    callback.onFinish(e);
                                }
                            }
                        });
                    }
                })
                .show();
    }

    // ---- phone numbers and countries ----

    /** Keeps only the digits, e.g. "+1 (555) 010-99" gives "155501099". */
    public static String stripNonDigits(String text) {
        return text.replaceAll("[^0-9]", "");
    }

    /** Countries from the asset countries.json ([name, dial code, ISO] rows), in file order. */
    public static List<Country> loadCountries(Context context) {
        List<Country> countries = new ArrayList<>();
        try {
            InputStream in = context.getAssets().open("countries.json");
            JSONArray rows = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            in.close();
            for (int i = 0; i < rows.length(); i++) {
                JSONArray row = rows.getJSONArray(i);
                countries.add(new Country(row.getString(0), row.getString(1), row.getString(2)));
            }
        } catch (Exception e) {
            logError(e, context);
        }
        return countries;
    }

    /** Flag emoji of a two-letter ISO code ("US" gives the US flag); other codes give "". */
    public static String flagEmoji(String iso) {
        if (iso == null || iso.length() != 2) {
            return "";
        }
        String upper = iso.toUpperCase();
        return new String(Character.toChars(0x1F1E6 + upper.charAt(0) - 'A'))
                + new String(Character.toChars(0x1F1E6 + upper.charAt(1) - 'A'));
    }

    // ---- version and flavor ----

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** The version name, e.g. "2.1". */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getFlavor() {
        return chat.anti.lite.BuildConfig.FLAVOR;
    }

    // ---- languages ----

    public static List<String> getAllLanguageCodes() {
        return new ArrayList<>(Arrays.asList(LANGUAGE_CODES));
    }

    /** The user's stored codes in lower case; null gives an empty list. */
    public static List<String> parseLanguageList(List<String> langs) {
        List<String> codes = new ArrayList<>();
        if (langs != null) {
            for (String lang : langs) {
                if (lang != null && !lang.trim().isEmpty()) {
                    codes.add(lang.trim().toLowerCase());
                }
            }
        }
        return codes;
    }

    /** One unticked Language per code, named by its label. */
    public static List<Language> getLanguages(List<String> codes) {
        List<Language> languages = new ArrayList<>();
        for (String code : codes) {
            languages.add(new Language(getLanguageLabel(code), code, false));
        }
        return languages;
    }

    /** A copy sorted by name. */
    public static List<Language> sortLanguages(List<Language> languages) {
        List<Language> sorted = new ArrayList<>(languages);
        Collections.sort(sorted, new Comparator<Language>() {
            @Override
            public int compare(Language a, Language b) {
                return a.getName().compareTo(b.getName());
            }
        });
        return sorted;
    }

    /** Display name of a language code in the device language, e.g. "de" gives "German". */
    public static String getLanguageLabel(String code) {
        String label = Locale.forLanguageTag(code).getDisplayName();
        if (label.isEmpty()) {
            return code;
        }
        return label.substring(0, 1).toUpperCase() + label.substring(1);
    }

    // ---- UI feedback ----

    public static void showProgress(Context context) {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        try {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideProgress(Activity activity) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /** Toast on the UI thread. kind: 1 ok, 2 error, 3 serious error, negative a plain notice; 2 and 3 stay longer. */
    public static void showMessage(final Activity activity, final String message, final int kind) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, kind >= 2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showError(String message, Activity activity) {
        showMessage(activity, message, 3);
    }

    public static void showAlert(String title, String message, Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .show();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(EditText field, Activity activity) {
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    public static String truncate(String text, int maxLength) {
        return text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public static void configureToolbar(AppCompatActivity activity) {
        android.support.v7.app.ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setIcon(R.mipmap.logo);
        }
    }

    // ---- errors and logging ----

    /**
     * Logs the error; a server error also shows a message: no connection (100), an invalid session
     * (209) logs the user out, anything else asks to try later. Other exceptions are only logged.
     */
    public static void handleError(Exception e, Activity activity) {
        logError(e, activity);
        if (!(e instanceof ParseException) || activity == null) {
            return;
        }
        int code = ((ParseException) e).getCode();
        if (code == ParseException.CONNECTION_FAILED) {
            showMessage(activity, activity.getString(R.string.CONNECTION_FAILED), 2);
        } else if (code == ParseException.INVALID_SESSION_TOKEN) {
            showMessage(activity, activity.getString(R.string.PLEASE_TRY_LOGIN_AGAIN), 3);
            logout(activity);
        } else {
            showMessage(activity, activity.getString(R.string.ERROR_TRY_LATER), 2);
        }
    }

    public static void logError(String message, Context context) {
        Log.e("AppHelper", message);
    }

    public static void logError(String tag, String message, Context context) {
        Log.e(tag, message);
    }

    public static void logError(Exception e, Context context) {
        Log.e("AppHelper", String.valueOf(e.getMessage()), e);
    }

    public static void log(String message) {
        Log.d("AppHelper", message);
    }

    /** Screen or step of a flow, to the analytics SDK. */
    public static void trackScreen(String name, Activity activity) {
        com.analytics.events.EventLogger.logEvent(name);
    }

    /** Counts Parse requests in the pref "parse_requests". */
    public static void countParseRequest(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt("parse_requests", prefs.getInt("parse_requests", 0) + 1).apply();
    }

    /** Appends content to the app's private file fileName. */
    public static void writeLogFile(String content, String fileName, Context context) {
        try {
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_APPEND);
            out.write(content.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Time, app version and the stack trace of e. */
    public static String getErrorLog(Exception e, Context context) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        return new Date() + " v" + getAppVersion(context) + " (" + getVersionCode(context) + ")\n" + trace + "\n";
    }

    /** App version and flavor followed by the device log ("logcat -d", plus filter if given). */
    public static String getLogDump(Context context, Runtime runtime, String filter) {
        StringBuilder dump = new StringBuilder(getAppVersion(context) + " " + getFlavor() + "\n");
        try {
            Process process = runtime.exec(filter == null ? "logcat -d" : "logcat -d " + filter);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                dump.append(line).append('\n');
            }
            reader.close();
        } catch (IOException e) {
            dump.append(e).append('\n');
        }
        return dump.toString();
    }

    /** Sends the stored purchase receipts to the cloud function sendReceipts. */
    public static void sendReceipts(final Activity activity) {
        Map<String, Object> params = new HashMap<>();
        params.put("data", AntiChatDatabase.getInstance(activity).loadReceipts());
        showProgress(activity);
        ParseCloud.callFunctionInBackground("sendReceipts", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object result, ParseException e) {
                hideProgress(activity);
                showMessage(activity, e == null ? activity.getString(R.string.OK) : activity.getString(R.string.ERROR_TRY_LATER), 1);
            }
        });
    }

    // ---- links and sharing ----

    /** Opens url inside the app (WebViewActivity). */
    public static void openUrl(String url, Activity activity) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("link", url);
        activity.startActivity(intent);
    }

    /** Hands url to the system (browser, store). */
    public static void openExternalUrl(String url, Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The first web address in text, or null. */
    public static String findLink(String text) {
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /** Share sheet with text as subject and text plus link (once) as the message. */
    public static void shareLink(String link, String text, Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, text);
        share.putExtra(Intent.EXTRA_TEXT, text.contains(link) ? text : text + " " + link);
        activity.startActivity(Intent.createChooser(share, null));
    }

    // ---- notices and permissions ----

    /** Shown on lite builds where a tab of the full app would be. */
    public static void showLiteNotice(Activity activity) {
        showAlert(activity.getString(R.string.APP_NAME), activity.getString(R.string.LITE_NOTICE), activity);
    }

    public static void showWarranty(Activity activity) {
        showAlert(activity.getString(R.string.WARRANTY_TITLE), activity.getString(R.string.WARRANTY_TEXT), activity);
    }

    public static void showAnonymityInfo(Activity activity) {
        showAlert(activity.getString(R.string.ANONYMITY_TITLE), activity.getString(R.string.ANONYMITY_TEXT), activity);
    }

    /** Asks for the runtime permissions the app works with (storage, camera, microphone, contacts). */
    public static void requestPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS}, 1);
    }
}
