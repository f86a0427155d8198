/*
 * Keeps the app's local SQLite cache of chat data behind one shared SQLiteOpenHelper: messages,
 * dialogues, profiles, contacts, blocks, favourites, muted ids, prices, notifications, receipts
 * and a few per-user flags. Server data arrives as Parse objects or model objects and becomes rows
 * through syncDialogues, insertParseMessage and the save methods, while the load methods turn rows
 * back into Broadcast, Conversation, Person, ContactList and similar models. Many writes replace a
 * row by deleting the matching key and inserting again, and one row per key depends on that
 * pattern rather than on unique constraints. Nearly every method first reassigns the shared
 * database field, including the work that runs on new threads, and a few use the field without
 * fetching it, so an earlier call must have set it. A schema version change drops and recreates
 * most tables, while adressbook, params, prices, receipts, blockedBy, deletes and canban keep
 * their rows.
 */
package chat.anti.helpers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import chat.anti.lite.R;
import chat.anti.model.Broadcast;
import chat.anti.model.ContactItem;
import chat.anti.model.ContactList;
import chat.anti.model.Conversation;
import chat.anti.model.KeyValue;
import chat.anti.model.NotificationInfo;
import chat.anti.model.Person;
import chat.anti.model.Session;
import chat.anti.model.UserEntry;
import chat.anti.tasks.CacheClearTask;
import chat.anti.tasks.ProfileSyncTask;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is private, so the one instance comes from getInstance; SQLiteOpenHelper opens
 * the file lazily on the first getWritableDatabase or getReadableDatabase call and runs onCreate
 * or onUpgrade at that point, not at construction.
 */
public class AntiChatDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily by getInstance and kept for the life of the process; every caller shares it
     * and therefore shares the database field below.
     */
    private static AntiChatDatabase instance;
    /**
     * Placeholder owner stored in dialogues.userId for a separate set of dialogue rows;
     * loadFavourites returns nothing for it, trimDialogues trims its dialogues like a user's, and
     * moveDialogueToTopChats hands its rows over to a real user id.
     */
    public final String topChatsOwner = "topchats";
    /**
     * Handle reassigned by most methods before use, both on the caller's thread and on the new
     * threads started here. moveDialogueToTopChats, addCanbanEntry and logDeletion use it without
     * fetching it, so another method must have run first; until then it is null.
     */
    private SQLiteDatabase database;
    /**
     * Application context from getInstance; used for the cache cleanup task, the string resources
     * in markChatsRead and the encryption check in decryptConversations.
     */
    private Context context;

    /**
     * File name and schema version passed to SQLiteOpenHelper; raising the version number makes
     * the next open call onUpgrade, which empties most tables.
     */
    private AntiChatDatabase(Context context) {
        super(context, "antichat.db", null, 85);
        this.context = context;
    }

    /**
     * Synchronized so two threads calling it for the first time still get one instance. Only the
     * application context is kept, so the singleton does not keep the caller's Activity alive, and
     * later calls ignore their context argument.
     */
    public static synchronized AntiChatDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new AntiChatDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Every CREATE uses IF NOT EXISTS, so this can run again on an open database without error. An
     * existing table keeps its old columns, so a column added here only appears after the table
     * has been dropped by onUpgrade or resetDatabase. Date columns hold epoch milliseconds as
     * integers.
     */
    public static void createTables(SQLiteDatabase db) {
        // ID is the autoincrement row id that loadMessagesSince passes on as the rank; photo holds
        // raw image bytes; messageId stays null for rows written by insertParseMessage, which is
        // what deleteMessagesWithoutId removes.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages" +
                "(likedby VARCHAR, likes INTEGER, sendersname VARCHAR, giftsenderacc VARCHAR, giftrecacc VARCHAR, suspicious INTEGER, live INTEGER, accesories VARCHAR, dataName VARCHAR, dataUrl VARCHAR, color INTEGER, senderId VARCHAR, blessed INTEGER, frompn INTEGER, receiver VARCHAR, message VARCHAR, dialogue VARCHAR, createdAt DATE, photo BLOB, dummyId VARCHAR, messageId VARCHAR, avatar INTEGER, ID INTEGER PRIMARY KEY AUTOINCREMENT);");

        // syncDialogues deletes by dialogueId and userId before inserting, saveDialogue by
        // dialogueId alone; boolean fields are stored as 0 or 1 and read back with != 0 or == 1.
        db.execSQL("CREATE TABLE IF NOT EXISTS dialogues" +
                "(guestAccs VARCHAR, founderAccs VARCHAR, systemDialogue INTEGER, secret INTEGER, acceptRandoms INTEGER, favourite INTEGER, guestAvatar INTEGER, founderAvatar INTEGER, spguest INTEGER, spfounder INTEGER, private INTEGER, public INTEGER, founderId VARCHAR, guestId VARCHAR, dialogueId VARCHAR, pornfree INTEGER, groupadmins VARCHAR, isread INTEGER, founder VARCHAR, guest VARCHAR, lastmessage VARCHAR, guestname VARCHAR, readbyguest INTEGER, readbyfounder INTEGER, updatedAtByClient DATE, foundername VARCHAR, messagecount INTEGER, userId VARCHAR, createdAt DATE);");

        db.execSQL("CREATE TABLE IF NOT EXISTS users" +
                "(userId VARCHAR)");

        // Pairs written by saveBlock and read by loadBlock; the delete before each insert keeps a
        // pair from repeating.
        db.execSQL("CREATE TABLE IF NOT EXISTS block" +
                "(userId VARCHAR, blockedId VARCHAR);");

        // loadContacts reads contactNames and contactPhones by positions 1 and 2, so this column
        // order has to stay as it is. Each of the two columns holds a JSON object wrapping one
        // array.
        db.execSQL("CREATE TABLE IF NOT EXISTS adressbook" +
                "(owner VARCHAR, contactNames VARCHAR, contactPhones VARCHAR);");

        // belongsTo is the account that stored the row and userId the account it describes;
        // accesories holds a JSON object with a uniqueArrays array.
        db.execSQL("CREATE TABLE IF NOT EXISTS profiles" +
                "(minKarma INTEGER, accesories VARCHAR, isVip INTEGER, likesMale INTEGER, likesFemale INTEGER, blessed INTEGER, teddies INTEGER, diamonds INTEGER, roses INTEGER, hearts INTEGER, isAdmin INTEGER, karma INTEGER, antikarma INTEGER, profileName VARCHAR, age INTEGER, female INTEGER, avatar INTEGER, belongsTo VARCHAR, userId VARCHAR);");

        db.execSQL("CREATE TABLE IF NOT EXISTS blocked_dialogues" +
                "(dialogueId VARCHAR, userId VARCHAR)");

        // Rows stay per dialogue until deleteNotifications removes them; date orders them in
        // loadNotifications.
        db.execSQL("CREATE TABLE IF NOT EXISTS notifications" +
                "(dialogueId VARCHAR, title VARCHAR, message VARCHAR, id INTEGER, date DATE)");

        db.execSQL("CREATE TABLE IF NOT EXISTS gifts" +
                "(userId VARCHAR, roses INTEGER, teddies INTEGER, hearts INTEGER, diamonds INTEGER)");

        // Generic per-user settings keyed by param_name; the EULA methods use the name eula_params
        // with two integers in param1 and param2.
        db.execSQL("CREATE TABLE IF NOT EXISTS params" +
                "(userId VARCHAR, param_name VARCHAR, param1 VARCHAR, param2 VARCHAR)");

        // savePrices keeps one row per product; micros holds the integer amount while price and
        // currency stay strings.
        db.execSQL("CREATE TABLE IF NOT EXISTS prices" +
                "(product VARCHAR, price VARCHAR, type VARCHAR, micros INTEGER, currency VARCHAR)");

        // Pairs of a muted id and its owner, managed by addSilent, removeSilent and isSilent.
        db.execSQL("CREATE TABLE IF NOT EXISTS silent" +
                "(silentId VARCHAR, belongsTo VARCHAR)");

        // Source of the favourite flag that syncDialogues and saveDialogue write into the dialogue
        // rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS favourite_dialogues" +
                "(dialogueId VARCHAR, belongsTo VARCHAR)");

        db.execSQL("CREATE TABLE IF NOT EXISTS allowed_photo" +
                "(userId VARCHAR, belongsTo VARCHAR)");

        db.execSQL("CREATE TABLE IF NOT EXISTS notification_queue" +
                "(title VARCHAR, message VARCHAR , dialogueId VARCHAR ,  avatar INTEGER,  isPrivate INTEGER,  groupName VARCHAR,  userChannel INTEGER,  timeAdded DATE)");

        // Each row is one receipt after the two Base64 passes and the letter swap done by
        // saveReceipt.
        db.execSQL("CREATE TABLE IF NOT EXISTS receipts" +
                "(receipt VARCHAR)");

        // saveBlockedBy rewrites this whole table on every call.
        db.execSQL("CREATE TABLE IF NOT EXISTS blockedBy" +
                "(blockedBy VARCHAR, belongsTo VARCHAR)");

        // logDeletion appends a row per call; getDeleteDate returns the date of the last row it
        // reads.
        db.execSQL("CREATE TABLE IF NOT EXISTS deletes" +
                "(dialogueId VARCHAR, date DATE)");

        db.execSQL("CREATE TABLE IF NOT EXISTS canban" +
                "(dialogueId VARCHAR, userId VARCHAR)");

    }

    /**
     * Deletes the app cache directory together with everything in it; any exception and a false
     * result from deleteRecursive are ignored.
     */
    public static void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteRecursive(dir);
        } catch (Exception e) {
        }
    }

    /**
     * Depth-first delete: children go first because File.delete does not remove a non-empty
     * directory. Returns false for null or a path that is neither file nor directory, and stops at
     * the first child that cannot be deleted, leaving later siblings and the parent in place.
     * Example: a directory holding a and b where a cannot be deleted returns false before b is
     * tried.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                File file = new File(fileOrDirectory, children[i]);
                if (!deleteRecursive(file)) {
                    return false;
                }
            }
            return fileOrDirectory.delete();
        } else if (fileOrDirectory != null && fileOrDirectory.isFile()) {
            return fileOrDirectory.delete();
        } else {
            return false;
        }

    }

    /**
     * Called by SQLiteOpenHelper only when the database file has no schema yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    /**
     * Called when the stored version is lower than the one given in the constructor. No data is
     * migrated: every table that dropOldTables removes comes back empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        SQLiteDatabase db = dropOldTables(sqLiteDatabase);
        createTables(db);
    }

    /**
     * Same wipe as onUpgrade, run on demand and without a version change; the writable handle ends
     * up in the shared field.
     */
    public void resetDatabase() {
        database = getWritableDatabase();
        final SQLiteDatabase db = dropOldTables(database);
        onCreate(db);
    }

    /**
     * Returns its argument so callers can chain into createTables. IF EXISTS turns each statement
     * into a no-op for an absent table, which covers avatars, a table createTables does not make.
     */
    private SQLiteDatabase dropOldTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS dialogues");
        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL("DROP TABLE IF EXISTS block");
        db.execSQL("DROP TABLE IF EXISTS avatars");
        db.execSQL("DROP TABLE IF EXISTS profiles");
        db.execSQL("DROP TABLE IF EXISTS blocked_dialogues");
        db.execSQL("DROP TABLE IF EXISTS gifts");
        db.execSQL("DROP TABLE IF EXISTS silent");
        db.execSQL("DROP TABLE IF EXISTS favourite_dialogues");
        db.execSQL("DROP TABLE IF EXISTS allowed_photo");
        db.execSQL("DROP TABLE IF EXISTS notification_queue");
        db.execSQL("DROP TABLE IF EXISTS notifications");
        return db;
    }

    /**
     * Fire-and-forget: the delete runs on a new thread and nothing reports when it has finished,
     * so a load right after this call can still see the rows.
     */
    public void deleteNotifications(final String dialogueId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                database = getWritableDatabase();
                database.delete("notifications", "dialogueId = ?", new String[]{dialogueId});
            }
        }).start();
    }

    /**
     * Saves the contact names and phones of an owner, merged with the given stored contacts.
     */

    public void saveContacts(String userEmail, ArrayList<String> names, ArrayList<String> numbers, ContactList serverContacts) {
        ArrayList<String> storedNames;
        ArrayList<String> storedNumbers;
        // With serverContacts null, as addContact passes it, the given lists are saved without any
        // merging.
        if (serverContacts != null) {
            storedNames = serverContacts.getContactNames();
            storedNumbers = serverContacts.getContactNumbers();
            // Stored contacts replace the new entries with the same number and are appended at the
            // end, each name with its number. This assumes names and numbers are not null when
            // serverContacts is given.
            for (int i = numbers.size() - 1; i >= 0; i--) {
                // Walking from the last index down keeps the indexes still to visit valid after
                // each remove. Example: numbers [111, 222, 333] with stored [222, 444] drop 222
                // and its name, leaving [111, 333].
                if (storedNumbers.contains(numbers.get(i))) {
                    names.remove(i);
                    numbers.remove(i);
                }
            }
            // Continuing the example, the saved numbers become [111, 333, 222, 444], each stored
            // name staying at the same position as its number.
            names.addAll(storedNames);
            numbers.addAll(storedNumbers);
        }
        // The JSON written below is built from this normalized copy, while the null check that
        // picks between JSON and null columns looks at the raw lists.
        ContactList contactList = new ContactList(userEmail, names, numbers);
        contactList = AppHelper.normalizeContacts(contactList);
        ArrayList<String> normalizedNames = contactList.getContactNames();
        ArrayList<String> normalizedNumbers = contactList.getContactNumbers();
        ContentValues cv = new ContentValues();
        cv.put("owner", userEmail);
        if (names != null && numbers != null) {
            // Each column gets its own wrapper object, {"contactNames":[...]} and
            // {"contactPhones":[...]}, which are the keys loadContacts looks for.
            JSONObject jsonNames = new JSONObject();
            JSONObject jsonNumbers = new JSONObject();
            try {
                jsonNames.put("contactNames", new JSONArray(normalizedNames));
                jsonNumbers.put("contactPhones", new JSONArray(normalizedNumbers));
            } catch (JSONException e) {
                // A JSONException leaves that wrapper without its array; loadContacts then finds
                // no array and returns empty lists.
                e.printStackTrace();
            }
            String contactNames = jsonNames.toString();
            String contactNumbers = jsonNumbers.toString();
            cv.put("contactNames", contactNames);
            cv.put("contactPhones", contactNumbers);
        } else {
            // Null columns read back in loadContacts as a ContactList whose name and number lists
            // are null.
            cv.putNull("contactNames");
            cv.putNull("contactPhones");
        }
        database = getWritableDatabase();
        // Delete then insert keeps one row per owner; the two steps are not wrapped in a
        // transaction.
        database.delete("adressbook", "owner = ?", new String[]{userEmail});
        database.insert("adressbook", null, cv);
    }

    /**
     * Adds a single contact to the stored contacts of an owner.
     */

    public void addContact(String owner, String name, String number) {
        // Nothing is saved when the owner has no stored row, because loadContacts returns null.
        // The lists are copied into fresh ArrayLists and saved with serverContacts null, so no
        // merge happens.
        ContactList newContacts = loadContacts(owner);
        if (newContacts != null) {
            newContacts.addContact(name, number);
            ArrayList<String> names = new ArrayList<>();
            ArrayList<String> numbers = new ArrayList<>();
            names.addAll(newContacts.getContactNames());
            numbers.addAll(newContacts.getContactNumbers());
            saveContacts(owner, names, numbers, null);
        }
    }

    /**
     * Loads the stored contacts of an owner.
     * The stored JSON strings are turned back into lists of names and phones.
     */
    public ContactList loadContacts(String owner) {
        // Returns null when the owner has no row; with several rows the last one read decides the
        // result.
        ContactList result = null;
        database = getWritableDatabase();
        Cursor cursor = database.rawQuery("Select * from adressbook where owner = ?", new String[]{owner});
        // A fresh cursor already sits before the first row; this call, repeated across the load
        // methods, only makes that explicit.
        cursor.moveToPosition(-1);
        ArrayList<String> names = null;
        ArrayList<String> numbers = null;
        while (cursor.moveToNext()) {
            // Positions 1 and 2 are contactNames and contactPhones in the CREATE order, with owner
            // at 0.
            String savedNames = cursor.getString(1);
            String savedNumbers = cursor.getString(2);
            if (savedNames != null && savedNumbers != null) {
                JSONObject namesJson = null;
                JSONObject numbersJson = null;
                try {
                    namesJson = new JSONObject(savedNames);
                    numbersJson = new JSONObject(savedNumbers);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Unparseable JSON ends the scan early and returns what earlier rows produced,
                // which is null when the first row is the bad one.
                if (namesJson == null || numbersJson == null) {
                    return result;
                }
                JSONArray nameArray = namesJson.optJSONArray("contactNames");
                JSONArray numberArray = numbersJson.optJSONArray("contactPhones");
                names = new ArrayList<>();
                numbers = new ArrayList<>();
                // When either array is absent or their lengths differ, the result holds empty
                // lists rather than null. Example: three names and two numbers give two empty
                // lists.
                if (nameArray != null && numberArray != null) {
                    try {
                        if (numberArray.length() == nameArray.length()) {
                            int length = nameArray.length();
                            for (int i = 0; i < length; i++) {
                                // toString turns any JSON value into text, so a number 5550100
                                // becomes "5550100" and a JSON null becomes the text null.
                                String name = nameArray.get(i).toString();
                                String number = numberArray.get(i).toString();
                                names.add(name);
                                numbers.add(number);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // A null column gives a ContactList with null lists, unlike the empty lists of the
                // branch above.
                names = null;
                numbers = null;
            }
            result = new ContactList(owner, names, numbers);
        }
        cursor.close();
        return result;
    }

    /**
     * Lists the profiles the owner stored for other accounts, excluding the owner's own row. Each
     * row becomes a ContactItem with null as the second constructor argument and the type tag
     * ANTICHAT_CONTACT.
     */
    public List<ContactItem> loadContactProfiles(String owner) {
        List<ContactItem> result = new ArrayList<>();
        database = getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from profiles where belongsTo = ? and userId != ?", new String[]{owner, owner});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String nickname = cursor.getString(cursor.getColumnIndex("profileName"));
            String userId = cursor.getString(cursor.getColumnIndex("userId"));
            int age = cursor.getInt(cursor.getColumnIndex("age"));
            boolean female = cursor.getInt(cursor.getColumnIndex("female")) == 1;
            int karma = cursor.getInt(cursor.getColumnIndex("karma"));
            int antiKarma = cursor.getInt(cursor.getColumnIndex("antikarma"));
            int avatar = cursor.getInt(cursor.getColumnIndex("avatar"));
            int minKarma = cursor.getInt(cursor.getColumnIndex("minKarma"));
            boolean blessed = cursor.getInt(cursor.getColumnIndex("blessed")) == 1;
            ContactItem item = new ContactItem(nickname, null, age, karma, antiKarma, female, "ANTICHAT_CONTACT");
            item.setUserId(userId);
            item.setAvatarId(avatar);
            item.setMinKarma(minKarma);
            item.setBlessed(blessed);
            // Accessory parsing has its own try, so bad JSON or an absent uniqueArrays key
            // (optJSONArray then returns null and the loop throws) only leaves the accessories
            // unset; the item is still added.
            try {
                String accessoriesText = cursor.getString(cursor.getColumnIndex("accesories"));
                if (accessoriesText != null) {
                    JSONObject json = new JSONObject(accessoriesText);
                    JSONArray accessoryArray = json.optJSONArray("uniqueArrays");
                    List<String> list = new ArrayList<>();
                    for (int i = 0; i < accessoryArray.length(); i++) {
                        String s = accessoryArray.optString(i);
                        list.add(s);
                    }
                    item.setAccessories(list);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            result.add(item);
        }
        cursor.close();
        return result;
    }

    /**
     * Stores a message given as a ParseObject and returns the generated key written to dummyId.
     * The messageId column is not set, so these rows are the ones deleteMessagesWithoutId matches.
     */
    public String insertParseMessage(ParseObject parseMessage, final List<Broadcast> messageList, final Activity chatActivity) {
        long time1 = new Date().getTime();
        // Random key with a dummy- prefix; it is replaced below by a flood- key when antiFlood is
        // false or absent, since getBoolean gives false for an absent key.
        String dummyId = "dummy-" + UUID.randomUUID().toString();
        String receiver = parseMessage.getString("receiver");
        String message = parseMessage.getString("message");
        String senderId = parseMessage.getString("senderId");
        String dialogueId = parseMessage.getString("dialogue");
        // Parse sets createdAt on the server, so an unsaved object has none; the fallback is one
        // millisecond after the date of the list's last element, or now for an empty or null list.
        // Example: a last element at 5000 ms gives 5001 ms.
        Date createdAt = parseMessage.getCreatedAt();
        ParseFile photo = parseMessage.getParseFile("photo");
        int avatar = parseMessage.getInt("avatar");
        boolean antiFlood = parseMessage.getBoolean("antiFlood");
        boolean pin = parseMessage.getBoolean("blessed");
        int blessed = pin ? 1 : 0;
        // Color defaults to 0 when the key is absent; suspicious is written as 0 for every row
        // made here.
        int color = parseMessage.has("color") ? parseMessage.getInt("color") : 0;
        ContentValues cv = new ContentValues();
        cv.put("receiver", receiver);
        cv.put("senderId", senderId);
        cv.put("message", message);
        cv.put("senderId", senderId);
        cv.put("dialogue", dialogueId);
        cv.put("blessed", blessed);
        cv.put("color", color);
        cv.put("suspicious", 0);
        if (createdAt == null) {
            if (messageList != null && !messageList.isEmpty()) {
                long time = messageList.get(messageList.size() - 1).getDate().getTime();
                createdAt = new Date(time + 1);
            } else {
                createdAt = new Date();
            }
        }
        // Stored as epoch milliseconds, the form loadMessagesSince compares and sorts on.
        cv.put("createdAt", createdAt.getTime());
        if (!antiFlood) {
            dummyId = "flood-" + UUID.randomUUID().toString();
        }
        cv.put("dummyId", dummyId);
        if (photo != null) {
            try {
                // ParseFile.getData blocks until the bytes are available, so this call can wait on
                // the network; on failure the row is stored with no photo value.
                byte[] bytes = photo.getData();
                cv.put("photo", bytes);
            } catch (ParseException e) {
                e.printStackTrace();
                AppHelper.logError(e, chatActivity);
                // The same exception is reported twice.
                AppHelper.logError(e, chatActivity);
            }
        } else {
            cv.putNull("photo");
        }
        cv.put("avatar", avatar);
        // Each call inserts a new row; nothing here removes an earlier row for the same message.
        database = getWritableDatabase();
        database.insert("messages", null, cv);
        return dummyId;

    }

    /**
     * The fixed lower bound and limit 0 select the dialogue's rows newer than that bound plus
     * those with null createdAt, with no row limit and without photo blobs.
     */
    public List<Broadcast> loadMessages(String dialogueId, int limit) {
        return loadMessagesSince(946684800000L, dialogueId, limit, false);
    }

    /**
     * Selects the messages of a dialogue (or of all dialogues for "all") created after
     * the given date, newest first.
     * If parseLimit=0, we don't use LIMIT clause and all current messages will be selected.
     */

    public List<Broadcast> loadMessagesSince(long lastDate, String dialogue, int parseLimit, boolean loadPhotos) {
        long startTime_ = new Date().getTime();
        List<Broadcast> messages = new ArrayList<>();
        String conditionSinceDate;
        // lastDate is a long, so concatenating it puts only digits and a sign into the SQL. The
        // comparison is strict, so a row created exactly at lastDate is left out, and rows with
        // null createdAt always pass.
        conditionSinceDate = "(createdAt > " + lastDate + " or createdAt is null)";
        String conditionSinceDateAll = conditionSinceDate;
        String conditionSinceDateOne = "dialogue = ? and " + conditionSinceDate;
        String[] params = new String[]{dialogue};
        // For "all" the dialogue filter is dropped and params becomes null, since rawQuery needs
        // exactly as many arguments as there are placeholders.
        if (dialogue.equals("all")) {
            conditionSinceDate = conditionSinceDateAll;
            params = null;
        } else {
            conditionSinceDate = conditionSinceDateOne;
        }
        // Newest first, so a LIMIT keeps the newest rows; SQLite sorts NULL as the smallest value,
        // so rows with null createdAt come last.
        String queryExpr = "select * from messages where " + conditionSinceDate + " order by createdAt desc";
        // One fixed dialogue id has its limit forced to 20, overriding 0 (no limit) and any larger
        // value the caller passed.
        if (dialogue.equals("HEZzuu2iAP")) {
            parseLimit = 20;
        }
        if (parseLimit != 0) {
            queryExpr += " limit " + parseLimit;
        }
        database = getWritableDatabase();
        Cursor cursor = database.rawQuery(queryExpr, params);
        cursor.moveToPosition(-1);
        // Each row has its own try, so a row that fails to convert is skipped and the others still
        // load.
        while (cursor.moveToNext()) {
            try {
                String receiver = cursor.getString(cursor.getColumnIndex("receiver"));
                String messageText = cursor.getString(cursor.getColumnIndex("message"));
                String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
                String dialogueId = cursor.getString(cursor.getColumnIndex("dialogue"));
                // SQLite's cursor returns 0 for a null long, so a null createdAt becomes Date(0).
                Date createdAt = new Date(cursor.getLong(cursor.getColumnIndex("createdAt")));
                int blessed = cursor.getInt(cursor.getColumnIndex("blessed"));
                int likes = cursor.getInt(cursor.getColumnIndex("likes"));
                byte[] imageData = null;
                // Photo blobs are read only when loadPhotos is set. Other callers get null image
                // data and load photos separately through loadPhoto.
                if (loadPhotos) {
                    try {
                        imageData = cursor.getBlob(cursor.getColumnIndex("photo"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                String dummyId = cursor.getString(cursor.getColumnIndex("dummyId"));
                String messageId = cursor.getString(cursor.getColumnIndex("messageId"));
                int avatar = cursor.getInt(cursor.getColumnIndex("avatar"));
                // The autoincrement ID column, passed on as the rank through setRowId.
                int rank = cursor.getInt(cursor.getColumnIndex("ID"));
                int fromPubNub = cursor.getInt(cursor.getColumnIndex("frompn"));
                int color = cursor.getInt(cursor.getColumnIndex("color"));
                String dataName = cursor.getString(cursor.getColumnIndex("dataName"));
                String dataUrl = cursor.getString(cursor.getColumnIndex("dataUrl"));
                int live = cursor.getInt(cursor.getColumnIndex("live"));
                int suspicious = cursor.getInt(cursor.getColumnIndex("suspicious"));
                String giftSenderAcc = cursor.getString(cursor.getColumnIndex("giftsenderacc"));
                String giftRecAcc = cursor.getString(cursor.getColumnIndex("giftrecacc"));
                String sendersName = cursor.getString(cursor.getColumnIndex("sendersname"));
                // The message keeps both its messageId and its dummyId; saveMessages writes each
                // back to its own column.
                Broadcast broadcast = new Broadcast(receiver, null, messageText, dialogueId, createdAt, imageData, messageId);
                broadcast.setDummyId(dummyId);
                broadcast.setAvatarId(avatar);
                broadcast.setRowId(rank);
                broadcast.setLikes(fromPubNub);
                broadcast.setBlessed(blessed);
                broadcast.setSenderId(senderId);
                broadcast.setColor(color);
                broadcast.setPhotoUrl(dataUrl);
                broadcast.setLive(live == 1);
                broadcast.setSuspicious(suspicious == 1);
                broadcast.setGiftSenderAcc(giftSenderAcc);
                broadcast.setGiftRecAcc(giftRecAcc);
                broadcast.setLikeCount(likes);
                broadcast.setSenderName(sendersName);
                try {
                    // Same uniqueArrays format that saveMessages writes; a parse failure only
                    // leaves the accessories unset.
                    String accessoriesText = cursor.getString(cursor.getColumnIndex("accesories"));
                    if (accessoriesText != null) {
                        JSONObject json = new JSONObject(accessoriesText);
                        JSONArray accessoryArray = json.optJSONArray("uniqueArrays");
                        List<String> list = new ArrayList<>();
                        for (int i = 0; i < accessoryArray.length(); i++) {
                            String s = accessoryArray.optString(i);
                            list.add(s);
                        }
                        broadcast.setAccessories(list);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                messages.add(broadcast);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return messages;
    }

    /**
     * Writes one dialogues row per server ParseObject for userEmail and returns Conversations
     * built from the same values. All rows go in one transaction, and each entry is converted in
     * its own try, so a bad entry is skipped while the others are still committed.
     */
    public List<Conversation> syncDialogues(final List<Conversation> dialogues, final List<ParseObject> dialogueObjectList, final String userEmail) {
        final List<Conversation> result = new ArrayList<>();
        // Favourites are read once before the loop and set the favourite flag, so that flag comes
        // from local storage and not from the server object.
        final List<String> favourites = loadFavourites(userEmail);
        database = getWritableDatabase();
        // One transaction makes the whole sync a single commit instead of one commit per delete
        // and per insert.
        database.beginTransaction();
        try {
            for (ParseObject dialogueEntry : dialogueObjectList) {
                try {
                    String dialogueId = dialogueEntry.getObjectId();
                    String lastMessage = dialogueEntry.getString("lastmessage");
                    // The guest field carries the chat type; below, group and public are
                    // recognised and any other value counts as private.
                    String role = dialogueEntry.has("guest") ? dialogueEntry.getString("guest") : null;

                    String accIdGuest = dialogueEntry.has("guestId") ? dialogueEntry.getString("guestId") : "none";
                    String accIdFounder = dialogueEntry.has("founderId") ? dialogueEntry.getString("founderId") : "none";

                    // The guest name falls back to Anonymous when absent, null or empty, but the
                    // founder name only when its key is absent, so a null founder name stays null.
                    String guestName = dialogueEntry.has("guestname") ? dialogueEntry.getString("guestname") : "Anonymous";
                    if (guestName == null) {
                        guestName = "Anonymous";
                    }
                    if (guestName.isEmpty()) {
                        guestName = "Anonymous";
                    }
                    String foundername = dialogueEntry.has("foundername") ? dialogueEntry.getString("foundername") : "Anonymous";
                    boolean readbyguest = dialogueEntry.has("readbyguest") ? dialogueEntry.getBoolean("readbyguest") : false;
                    int readByGuestInt = readbyguest ? 1 : 0;
                    boolean readbyfounder = dialogueEntry.has("readbyfounder") ? dialogueEntry.getBoolean("readbyfounder") : false;
                    int readByFounderInt = readbyfounder ? 1 : 0;
                    // getDate returns null when updatedAtByClient is absent, so getTime throws and
                    // the per-entry catch skips the entry.
                    Date updatedAtByClient = dialogueEntry.getDate("updatedAtByClient");
                    long updatedAtTime = updatedAtByClient.getTime();
                    // createdAt is null on objects the server has not saved; the current time is
                    // used then.
                    Date createdAt = dialogueEntry.getCreatedAt();
                    long createdAtTime = 0;
                    if (createdAt != null) {
                        createdAtTime = createdAt.getTime();
                    } else {
                        createdAtTime = new Date().getTime();
                    }
                    long messageCount = 0;
                    if (dialogueEntry.has("msgCount")) {
                        messageCount = dialogueEntry.getLong("msgCount");
                    }
                    boolean isPrivate = false;
                    if (dialogueEntry.has("private")) {
                        isPrivate = dialogueEntry.getBoolean("private");
                    }
                    int privateInt = isPrivate ? 1 : 0;
                    boolean isPublic = false;
                    if (dialogueEntry.has("public")) {
                        isPublic = dialogueEntry.getBoolean("public");
                    }
                    int publicInt = isPublic ? 1 : 0;
                    // Flags come from the private and public keys when both exist; if either is
                    // absent and a guest value exists, it overrides both. Example: public=true
                    // alone with guest group gives private 0 and public 0, while public=true alone
                    // without guest keeps private 0 and public 1.
                    if (!dialogueEntry.has("public") || !dialogueEntry.has("private")) {
                        if (dialogueEntry.has("guest")) {
                            String type = dialogueEntry.getString("guest");
                            if (type.equals("group")) {
                                privateInt = 0;
                                publicInt = 0;
                            } else if (type.equals("public")) {
                                privateInt = 0;
                                publicInt = 1;
                            } else {
                                privateInt = 1;
                                publicInt = 0;
                            }
                        }
                    }
                    // No guest and neither flag key: the dialogue counts as private.
                    if (!dialogueEntry.has("guest") && !dialogueEntry.has("public") && !dialogueEntry.has("private")) {
                        privateInt = 1;
                        publicInt = 0;
                    }
                    // pornfree defaults to true when absent.
                    boolean pornFree = true;
                    if (dialogueEntry.has("pornfree")) {
                        pornFree = dialogueEntry.getBoolean("pornfree");
                    }
                    int pornFreeInt = pornFree ? 1 : 0;
                    String lastSenderId = "none";
                    if (dialogueEntry.has("lastSenderId")) {
                        lastSenderId = dialogueEntry.getString("lastSenderId");
                    }
                    // The dialogue is marked read only when this user sent the last message; an
                    // absent lastSenderId stays "none" and marks it unread.
                    int isReadInt = userEmail.equals(lastSenderId) ? 1 : 0;
                    String groupAdmins = null;
                    List<String> groupAdminsList = null;
                    // Admins are stored joined by commas and split again by the load methods; the
                    // list itself goes on the returned Conversation.
                    if (dialogueEntry.has("groupAdmins")) {
                        List<Object> adminObjects = dialogueEntry.getList("groupAdmins");
                        List<String> adminIds = AppHelper.toStringList(adminObjects);
                        groupAdminsList = adminIds;
                        groupAdmins = TextUtils.join(",", adminIds);
                    }
                    // Parse getBoolean returns false for an absent key, so these flags default to
                    // 0.
                    int spguest = dialogueEntry.getBoolean("spGuest") ? 1 : 0;
                    int spfounder = dialogueEntry.getBoolean("spFounder") ? 1 : 0;
                    int founderAvatar = dialogueEntry.has("founderAvatar") ? dialogueEntry.getInt("founderAvatar") : 0;
                    int guestAvatar = dialogueEntry.has("guestAvatar") ? dialogueEntry.getInt("guestAvatar") : 0;
                    int favourite = favourites != null && !favourites.isEmpty() && favourites.contains(dialogueId) ? 1 : 0;
                    int acceptRandoms = 1;
                    // acceptRandoms stays 1 unless the server explicitly says false.
                    if (dialogueEntry.has("acceptRandoms") && !dialogueEntry.getBoolean("acceptRandoms")) {
                        acceptRandoms = 0;
                    }

                    // a private dialogue founded by this user keeps its locally stored acceptRandoms
                    if (privateInt == 1) {
                        if (acceptRandoms == 1) {
                            if (accIdFounder.equals(userEmail)) {
                                // This reads the stored row that the delete further down removes,
                                // so the lookup has to stay before that delete.
                                List<Conversation> dialogueList = loadDialogue(dialogueId, userEmail);
                                if (dialogueList.size() > 0) {
                                    acceptRandoms = dialogueList.get(0).getAcceptRandoms();
                                }
                            }
                        }
                    }

                    String guestAccsString = "";
                    if (dialogueEntry.has("guestAccs")) {
                        try {
                            // Accessory lists are serialized with AppHelper; an absent key or a
                            // failure leaves an empty string, which splitCommaList receives below.
                            guestAccsString = AppHelper.serializeAccounts((List) dialogueEntry.get("guestAccs"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String founderAccsString = "";
                    if (dialogueEntry.has("founderAccs")) {
                        try {
                            founderAccsString = AppHelper.serializeAccounts((List) dialogueEntry.get("founderAccs"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    ContentValues cv = new ContentValues();
                    cv.put("userId", userEmail);
                    cv.put("founderAccs", founderAccsString);
                    cv.put("guestAccs", guestAccsString);
                    cv.put("favourite", favourite);
                    cv.put("acceptRandoms", acceptRandoms);
                    cv.put("spguest", spguest);
                    cv.put("spfounder", spfounder);
                    cv.put("dialogueId", dialogueId);
                    // Parse getBoolean returns false when secret is absent.
                    boolean secret = dialogueEntry.getBoolean("secret");
                    cv.put("secret", secret ? 1 : 0);

                    // isEncryptionEnabled is called with a null context. Under encryption the last
                    // message is decrypted only when it looks encrypted, both names are passed to
                    // decrypt without that check, and a null last message becomes an empty string.
                    if (AppHelper.isEncryptionEnabled(null)) {
                        if (lastMessage != null) {
                            if (AppHelper.isEncrypted(lastMessage)) {
                                lastMessage = AppHelper.decrypt(lastMessage);
                            }
                        } else {
                            lastMessage = "";
                        }
                        if (guestName != null) {
                            guestName = AppHelper.decrypt(guestName);
                        }
                        if (foundername != null) {
                            foundername = AppHelper.decrypt(foundername);
                        }
                    }
                    // Whatever the branch above produced goes through ChatActions.encryptMessage
                    // with the dialogue id; that output is both stored and placed on the returned
                    // Conversation.
                    if (lastMessage != null) {
                        lastMessage = ChatActions.encryptMessage(lastMessage, dialogueId);
                    }
                    cv.put("lastmessage", lastMessage);
                    cv.put("guestname", guestName);
                    cv.put("guestId", accIdGuest);
                    cv.put("founderId", accIdFounder);
                    cv.put("readbyguest", readByGuestInt);
                    cv.put("readbyfounder", readByFounderInt);
                    cv.put("updatedAtByClient", updatedAtTime);
                    cv.put("createdAt", createdAtTime);
                    cv.put("messagecount", messageCount);
                    cv.put("isread", isReadInt);
                    if (groupAdmins != null) {
                        cv.put("groupadmins", groupAdmins);
                    } else {
                        cv.putNull("groupadmins");
                    }
                    if (foundername != null) {
                        cv.put("foundername", foundername);
                    } else {
                        cv.putNull("foundername");
                    }
                    cv.put("pornfree", pornFreeInt);
                    cv.put("private", privateInt);
                    cv.put("public", publicInt);
                    cv.put("guestAvatar", guestAvatar);
                    cv.put("founderAvatar", founderAvatar);
                    cv.put("systemDialogue", 0);
                    // The guest column is only set when the server had a value; otherwise the new
                    // row has null there.
                    if (role != null) {
                        cv.put("guest", role);
                    }
                    // Delete then insert keeps one row per dialogue and user, leaving other users'
                    // rows for the same dialogue untouched.
                    database.delete("dialogues", "dialogueId = ? and userId = ?", new String[]{dialogueId, userEmail});
                    database.insert("dialogues", null, cv);

                    Conversation conversation = new Conversation(dialogueId, accIdFounder, accIdGuest, lastMessage, guestName, readbyguest, readbyfounder, updatedAtByClient, foundername, createdAt, messageCount);
                    conversation.setGroupAdmins(groupAdminsList);
                    conversation.setPornFree(pornFree);
                    conversation.setPrivateFlag(privateInt);
                    conversation.setPublicFlag(publicInt);
                    conversation.setGuest(role);
                    conversation.setSpFounder(spfounder);
                    conversation.setSpGuest(spguest);
                    conversation.setFounderAvatar(founderAvatar);
                    conversation.setGuestAvatar(guestAvatar);
                    conversation.setFavourite(favourite);
                    conversation.setAcceptRandoms(acceptRandoms);
                    conversation.setGuestAccessories(ChatActions.splitCommaList(guestAccsString));
                    conversation.setFounderAccessories(ChatActions.splitCommaList(founderAccsString));
                    conversation.setSecret(secret);
                    result.add(conversation);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Lets other threads waiting on the database run before the commit; the call may end
            // and restart the transaction.
            database.yieldIfContendedSafely();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // An exception at this level rolls back every row written in the loop, yet the
            // Conversations already built are still returned.
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * Returns null, not an empty list, when dialogueId is null; otherwise a list of at most one
     * Conversation, the most recently updated matching row.
     */
    public List<Conversation> loadDialogue(String dialogueId, String userId) {
        boolean allowed = dialogueId != null;
        String sql = "Select * from dialogues where dialogueId = ? and userId = ? order by updatedAtByClient desc limit 1";
        String[] args = new String[]{dialogueId, userId};
        // A null userId switches to a query without the user filter, so any user's row for the
        // dialogue can match.
        if (userId == null) {
            sql = "Select * from dialogues where dialogueId = ? order by updatedAtByClient desc limit 1";
            args = new String[]{dialogueId};
        }
        List<Conversation> dialogues = null;
        if (allowed) {
            dialogues = new ArrayList<>();
            database = getWritableDatabase();
            Cursor cursor = database.rawQuery(sql, args);
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String dialogueId_ = cursor.getString(cursor.getColumnIndex("dialogueId"));
                String lastMessage = cursor.getString(cursor.getColumnIndex("lastmessage"));
                String founderId = cursor.getString(cursor.getColumnIndex("founderId"));
                String accIdGuest = cursor.getString(cursor.getColumnIndex("guestId"));
                String guest = cursor.getString(cursor.getColumnIndex("guest"));
                String guestName = cursor.getString(cursor.getColumnIndex("guestname"));
                int readByGuestInt = cursor.getInt(cursor.getColumnIndex("readbyguest"));
                int systemDialogueInt = cursor.getInt(cursor.getColumnIndex("systemDialogue"));
                boolean readByGuest = readByGuestInt != 0;
                int readByFounderInt = cursor.getInt(cursor.getColumnIndex("readbyfounder"));
                boolean readByFounder = readByFounderInt != 0;
                Date updatedAt = new Date(cursor.getLong(cursor.getColumnIndex("updatedAtByClient")));
                Date createdAt = new Date(cursor.getLong(cursor.getColumnIndex("createdAt")));
                String foundername = cursor.getString(cursor.getColumnIndex("foundername"));
                long messagecount = cursor.getLong(cursor.getColumnIndex("messagecount"));
                int isreadInt = cursor.getInt(cursor.getColumnIndex("isread"));
                // Null groupadmins gives null admins, while an empty string gives an empty list
                // because TextUtils.split returns no elements for it. Example: "a,b" becomes [a,
                // b] before normalizeAdmins.
                String groupadminNames = cursor.getString(cursor.getColumnIndex("groupadmins"));
                List<String> groupAdmins = null;
                if (groupadminNames != null) {
                    String[] groupAdminsArr = TextUtils.split(groupadminNames, ",");
                    List<String> admins = new ArrayList<>(Arrays.asList(groupAdminsArr));
                    admins = AppHelper.normalizeAdmins(admins);
                    groupAdmins = admins;
                }
                int pornfreeInt = cursor.getInt(cursor.getColumnIndex("pornfree"));
                boolean pornfree = pornfreeInt != 0;
                int spfounder = cursor.getInt(cursor.getColumnIndex("spfounder"));
                int spguest = cursor.getInt(cursor.getColumnIndex("spguest"));
                int isPublic = cursor.getInt(cursor.getColumnIndex("public"));
                int isPrivate = cursor.getInt(cursor.getColumnIndex("private"));
                int founderAvatar = cursor.getInt(cursor.getColumnIndex("founderAvatar"));
                int guestAvatar = cursor.getInt(cursor.getColumnIndex("guestAvatar"));
                int favourite = cursor.getInt(cursor.getColumnIndex("favourite"));
                int acceptRandoms = cursor.getInt(cursor.getColumnIndex("acceptRandoms"));
                String guestAccs = cursor.getString(cursor.getColumnIndex("guestAccs"));
                String founderAccs = cursor.getString(cursor.getColumnIndex("founderAccs"));

                Conversation dialogueObject = new Conversation(dialogueId_, founderId, accIdGuest, lastMessage, guestName, readByGuest, readByFounder, updatedAt, foundername, createdAt, messagecount);
                dialogueObject.setReadFlag(isreadInt);
                dialogueObject.setGroupAdmins(groupAdmins);
                dialogueObject.setPornFree(pornfree);
                dialogueObject.setGuest(guest);
                dialogueObject.setSpGuest(spguest);
                dialogueObject.setSpFounder(spfounder);
                dialogueObject.setPrivateFlag(isPrivate);
                dialogueObject.setPublicFlag(isPublic);
                dialogueObject.setFounderAvatar(founderAvatar);
                dialogueObject.setGuestAvatar(guestAvatar);
                dialogueObject.setFavourite(favourite);
                dialogueObject.setAcceptRandoms(acceptRandoms);
                dialogueObject.setSystemDialogue(systemDialogueInt);
                dialogueObject.setGuestAccessories(ChatActions.splitCommaList(guestAccs));
                dialogueObject.setFounderAccessories(ChatActions.splitCommaList(founderAccs));
                dialogues.add(dialogueObject);
            }
            cursor.close();
        }
        return dialogues;
    }

    /**
     * Starts ProfileSyncTask for every flavor except lite, using the context argument rather than
     * the stored one.
     */
    public void runSyncTask(Context context, String userEmail, Activity chatActivity) {
        boolean isAntiChat = !AppHelper.getFlavor().equals("lite");
        if (isAntiChat) {
            new ProfileSyncTask(userEmail, context, chatActivity).execute();
        }
    }

    /**
     * Returns the block entry of a user for another user, or null if there is none.
     */

    public KeyValue loadBlock(String userId, String blockedId) {
        // Returns the last matching row read, or null; saveBlock deletes before inserting, so a
        // pair it wrote appears once.
        database = getWritableDatabase();
        Cursor cursor = database.rawQuery("Select * from block where userId = ? and blockedId = ?", new String[]{userId, blockedId});
        cursor.moveToPosition(-1);
        KeyValue block = null;
        while (cursor.moveToNext()) {
            String from = cursor.getString(cursor.getColumnIndex("userId"));
            String to = cursor.getString(cursor.getColumnIndex("blockedId"));
            block = new KeyValue(from, to);
        }
        cursor.close();
        return block;
    }

    /**
     * Rows from insertParseMessage do not get a messageId, so this clears them along with any
     * other row saved without one.
     */
    public void deleteMessagesWithoutId() {
        database = getWritableDatabase();
        database.delete("messages", "messageId is null", null);
    }

    /**
     * Saves the id of a user.
     */

    public void insertUser(String userEmail) {
        // No duplicate check: inserting the same id twice gives two rows, and deleteUser removes
        // every copy.
        database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("userId", userEmail);
        database.insert("users", null, cv);
    }

    /**
     * Loads the dialogues of a user, newest first, optionally only the private ones.
     */

    public List<Conversation> loadUserDialogues(String userEmail, boolean loadPrivateOnly) {
        List<Conversation> dialogues = new ArrayList<>();
        database = getWritableDatabase();
        // Rows stored under topChatsOwner are not included, because userId must equal the given
        // user.
        String sql = "select * from dialogues where userId = ? order by updatedAtByClient desc";
        if (loadPrivateOnly) {
            sql = "select * from dialogues where userId = ? and private = 1 order by updatedAtByClient desc";
        }
        Cursor cursor = database.rawQuery(sql, new String[]{userEmail});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String dialogueId = cursor.getString(cursor.getColumnIndex("dialogueId"));
            String lastMessage = cursor.getString(cursor.getColumnIndex("lastmessage"));
            String guestName = cursor.getString(cursor.getColumnIndex("guestname"));
            String guest = cursor.getString(cursor.getColumnIndex("guest"));
            int readByGuestInt = cursor.getInt(cursor.getColumnIndex("readbyguest"));
            boolean readByGuest = readByGuestInt != 0;
            int readByFounderInt = cursor.getInt(cursor.getColumnIndex("readbyfounder"));
            boolean readByFounder = readByFounderInt != 0;
            Date updatedAt = new Date(cursor.getLong(cursor.getColumnIndex("updatedAtByClient")));
            String foundername = cursor.getString(cursor.getColumnIndex("foundername"));
            Date createdAt = new Date(cursor.getLong(cursor.getColumnIndex("createdAt")));
            long messagecount = cursor.getLong(cursor.getColumnIndex("messagecount"));
            final int isreadInt = cursor.getInt(cursor.getColumnIndex("isread"));
            int systemDialogueInt = cursor.getInt(cursor.getColumnIndex("systemDialogue"));
            String groupAdminNames = cursor.getString(cursor.getColumnIndex("groupadmins"));
            List<String> admins = null;
            if (groupAdminNames != null) {
                String[] groupAdminsArr = TextUtils.split(groupAdminNames, ",");
                admins = new ArrayList<>(Arrays.asList(groupAdminsArr));
                admins = AppHelper.normalizeAdmins(admins);
            }
            int pornfreeInt = cursor.getInt(cursor.getColumnIndex("pornfree"));
            boolean pornfree = pornfreeInt != 0;
            String guestId = cursor.getString(cursor.getColumnIndex("guestId"));
            String founderId = cursor.getString(cursor.getColumnIndex("founderId"));
            int isPublic = cursor.getInt(cursor.getColumnIndex("public"));
            int isPrivate = cursor.getInt(cursor.getColumnIndex("private"));
            int spfounder = cursor.getInt(cursor.getColumnIndex("spfounder"));
            int spguest = cursor.getInt(cursor.getColumnIndex("spguest"));
            int founderAvatar = cursor.getInt(cursor.getColumnIndex("founderAvatar"));
            int guestAvatar = cursor.getInt(cursor.getColumnIndex("guestAvatar"));
            int favourite = cursor.getInt(cursor.getColumnIndex("favourite"));
            int secretInt = cursor.getInt(cursor.getColumnIndex("secret"));
            int acceptRandoms = cursor.getInt(cursor.getColumnIndex("acceptRandoms"));
            String guestAccs = cursor.getString(cursor.getColumnIndex("guestAccs"));
            String founderAccs = cursor.getString(cursor.getColumnIndex("founderAccs"));

            Conversation dialogueObject = new Conversation(dialogueId, founderId, guestId, lastMessage, guestName, readByGuest, readByFounder, updatedAt, foundername, createdAt, messagecount);
            dialogueObject.setReadFlag(isreadInt);
            dialogueObject.setGroupAdmins(admins);
            dialogueObject.setPornFree(pornfree);
            dialogueObject.setPrivateFlag(isPrivate);
            dialogueObject.setPublicFlag(isPublic);
            dialogueObject.setGuest(guest);
            dialogueObject.setSpGuest(spguest);
            dialogueObject.setSpFounder(spfounder);
            dialogueObject.setFounderAvatar(founderAvatar);
            dialogueObject.setGuestAvatar(guestAvatar);
            dialogueObject.setFavourite(favourite);
            dialogueObject.setSystemDialogue(systemDialogueInt);
            dialogueObject.setAcceptRandoms(acceptRandoms);
            dialogueObject.setFounderAccessories(ChatActions.splitCommaList(founderAccs));
            dialogueObject.setGuestAccessories(ChatActions.splitCommaList(guestAccs));
            dialogueObject.setSecret(secretInt == 1);
            dialogues.add(dialogueObject);
        }
        cursor.close();
        return dialogues;
    }

    /**
     * Finds the newest dialogue founded by founderId whose guestId, or in walkie-talkie mode whose
     * guest type column, equals role. There is no userId filter, so any stored user's row can
     * match. The column name is one of two literals, so the concatenation adds no outside text to
     * the SQL.
     */
    public List<Conversation> loadDialogueWithGuest(String founderId, String role, boolean walkieTalkie) {
        List<Conversation> dialogues = new ArrayList<>();
        String guestColumn = "guestId";
        if (walkieTalkie) {
            guestColumn = "guest";
        }
        database = getWritableDatabase();
        Cursor cursor = database.rawQuery("Select * from dialogues where founderId = ? and " + guestColumn + " = ? order by updatedAtByClient desc limit 1", new String[]{founderId, role});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String dialogueId = cursor.getString(cursor.getColumnIndex("dialogueId"));
            String lastMessage = cursor.getString(cursor.getColumnIndex("lastmessage"));
            String guestName = cursor.getString(cursor.getColumnIndex("guestname"));
            int readByGuestInt = cursor.getInt(cursor.getColumnIndex("readbyguest"));
            boolean readByGuest = readByGuestInt != 0;
            int readByFounderInt = cursor.getInt(cursor.getColumnIndex("readbyfounder"));
            boolean readByFounder = readByFounderInt != 0;
            Date updatedAt = new Date(cursor.getLong(cursor.getColumnIndex("updatedAtByClient")));
            String foundername = cursor.getString(cursor.getColumnIndex("foundername"));
            Date createdAt = new Date(cursor.getLong(cursor.getColumnIndex("createdAt")));
            long messagecount = cursor.getLong(cursor.getColumnIndex("messagecount"));
            final int isreadInt = cursor.getInt(cursor.getColumnIndex("isread"));
            int systemDialogueInt = cursor.getInt(cursor.getColumnIndex("systemDialogue"));
            String groupAdminNames = cursor.getString(cursor.getColumnIndex("groupadmins"));
            String guest = cursor.getString(cursor.getColumnIndex("guest"));
            List<String> admins = null;
            if (groupAdminNames != null) {
                String[] groupAdminsArr = TextUtils.split(groupAdminNames, ",");
                admins = new ArrayList<>(Arrays.asList(groupAdminsArr));
                admins = AppHelper.normalizeAdmins(admins);
            }
            int pornfreeInt = cursor.getInt(cursor.getColumnIndex("pornfree"));
            boolean pornfree = pornfreeInt != 0;
            int spfounder = cursor.getInt(cursor.getColumnIndex("spfounder"));
            int spguest = cursor.getInt(cursor.getColumnIndex("spguest"));
            int isPublic = cursor.getInt(cursor.getColumnIndex("public"));
            int isPrivate = cursor.getInt(cursor.getColumnIndex("private"));
            int founderAvatar = cursor.getInt(cursor.getColumnIndex("founderAvatar"));
            int guestAvatar = cursor.getInt(cursor.getColumnIndex("guestAvatar"));
            int favourite = cursor.getInt(cursor.getColumnIndex("favourite"));
            int acceptRandoms = cursor.getInt(cursor.getColumnIndex("acceptRandoms"));
            String guestAccs = cursor.getString(cursor.getColumnIndex("guestAccs"));
            String founderAccs = cursor.getString(cursor.getColumnIndex("founderAccs"));

            // The Conversation gets role as its guest id, not the stored guestId, so in
            // walkie-talkie mode that field holds the type string.
            Conversation dialogueObject = new Conversation(dialogueId, founderId, role, lastMessage, guestName, readByGuest, readByFounder, updatedAt, foundername, createdAt, messagecount);
            dialogueObject.setReadFlag(isreadInt);
            dialogueObject.setGroupAdmins(admins);
            dialogueObject.setPornFree(pornfree);
            dialogueObject.setPublicFlag(isPublic);
            dialogueObject.setPrivateFlag(isPrivate);
            dialogueObject.setGuest(guest);
            dialogueObject.setSpFounder(spfounder);
            dialogueObject.setSpGuest(spguest);
            dialogueObject.setFounderAvatar(founderAvatar);
            dialogueObject.setGuestAvatar(guestAvatar);
            dialogueObject.setFavourite(favourite);
            dialogueObject.setAcceptRandoms(acceptRandoms);
            dialogueObject.setSystemDialogue(systemDialogueInt);
            dialogueObject.setGuestAccessories(ChatActions.splitCommaList(guestAccs));
            dialogueObject.setFounderAccessories(ChatActions.splitCommaList(founderAccs));
            dialogues.add(dialogueObject);
        }
        cursor.close();
        return dialogues;
    }

    /**
     * Load profile for specified person.
     * Field "belongsTo" is the user the stored profile belongs to.
     */

    public Person loadProfile(String userEmail, String accIdRecipient) {
        // With no row the empty Person is returned, and an exception leaves it as filled so far.
        // The first argument is matched against userId (the described account) and the second
        // against belongsTo (the account that stored it), the same pair saveProfile writes.
        Person theProfileItem = new Person();
        try {
            database = getWritableDatabase();
            Cursor cursor = database.rawQuery("select * from profiles where userId = ? and belongsTo = ?", new String[]{userEmail, accIdRecipient});
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                theProfileItem.setName(cursor.getString(cursor.getColumnIndex("profileName")));
                theProfileItem.setAge(cursor.getInt(cursor.getColumnIndex("age")));
                theProfileItem.setFemale(cursor.getInt(cursor.getColumnIndex("female")) == 1);
                theProfileItem.setAvatarId(cursor.getInt(cursor.getColumnIndex("avatar")));
                theProfileItem.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
                theProfileItem.setKarma(cursor.getInt(cursor.getColumnIndex("karma")));
                theProfileItem.setAdmin(cursor.getInt(cursor.getColumnIndex("isAdmin")));
                theProfileItem.setTeddies(cursor.getInt(cursor.getColumnIndex("teddies")));
                theProfileItem.setDiamonds(cursor.getInt(cursor.getColumnIndex("diamonds")));
                theProfileItem.setRoses(cursor.getInt(cursor.getColumnIndex("roses")));
                theProfileItem.setHearts(cursor.getInt(cursor.getColumnIndex("hearts")));
                theProfileItem.setBlessed(cursor.getInt(cursor.getColumnIndex("blessed")));
                theProfileItem.setLikesMale(cursor.getInt(cursor.getColumnIndex("likesMale")));
                theProfileItem.setLikesFemale(cursor.getInt(cursor.getColumnIndex("likesFemale")));
                theProfileItem.setVip(cursor.getInt(cursor.getColumnIndex("isVip")));
                theProfileItem.setMinKarma(cursor.getInt(cursor.getColumnIndex("minKarma")));
                try {
                    String accessories = cursor.getString(cursor.getColumnIndex("accesories"));
                    JSONObject jsonObject = new JSONObject(accessories);
                    List<String> list = new ArrayList<>();
                    JSONArray accessoriesArray = jsonObject.optJSONArray("uniqueArrays");
                    for (int i = 0; i < accessoriesArray.length(); i++) {
                        String value = accessoriesArray.optString(i);
                        list.add(value);
                    }
                    theProfileItem.setAccessories(list);
                } catch (JSONException e) {
                    // Only JSON errors are caught here; any other exception reaches the outer
                    // catch, which ends the whole load.
                    e.printStackTrace();
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return theProfileItem;
    }

    /**
     * Save profile for specified person in local database
     * Field "belongsTo" is the user the stored profile belongs to.
     */

    public void saveProfile(Person profile, String currentUserEmail) {
        database = getWritableDatabase();

        // The row key is the profile's own id together with currentUserEmail; the delete at the
        // end uses the same pair.
        String recipientUserEmail = profile.getUserId();
        ContentValues cv = new ContentValues();
        String name = profile.getName();
        int age = profile.getAge();
        int avatar = profile.getAvatarId();
        String email = profile.getUserId();
        int karma = profile.getKarma();

        cv.put("profileName", name);
        cv.put("age", age);
        cv.put("avatar", avatar);
        cv.put("userId", email);
        cv.put("karma", karma);
        cv.put("belongsTo", currentUserEmail);

        cv.put("isAdmin", profile.getAdmin());
        cv.put("teddies", profile.getTeddies());
        cv.put("diamonds", profile.getDiamonds());
        cv.put("roses", profile.getRoses());
        cv.put("hearts", profile.getHearts());
        cv.put("blessed", profile.getBlessed());
        cv.put("likesFemale", profile.getLikesFemale());
        cv.put("likesMale", profile.getLikesMale());
        cv.put("isVip", profile.getVip());
        cv.put("minKarma", profile.getMinKarma());
        try {
            List<String> tags = profile.getAccessories();
            JSONObject json = new JSONObject();
            // Same {"uniqueArrays":[...]} shape that the load methods parse.
            json.put("uniqueArrays", new JSONArray(tags));
            cv.put("accesories", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cv.put("female", profile.isFemale() ? 1 : 0);

        // Delete then insert keeps one row per described account and owner.
        database.delete("profiles", "userId = ? and belongsTo = ?", new String[]{recipientUserEmail, currentUserEmail});
        database.insert("profiles", null, cv);
    }

    /**
     * Delete before insert keeps the pair stored once, so loadBlock finds a single row.
     */
    public void saveBlock(KeyValue block) {

        String userId = block.getKey();
        String blockedId = block.getValue();

        database = getWritableDatabase();

        database.delete("block", "userId = ? and blockedId = ?",
                new String[]{userId, blockedId});

        ContentValues cv = new ContentValues();
        cv.put("userId", userId);
        cv.put("blockedId", blockedId);

        database.insert("block", null, cv);
    }

    public void deleteBlock(String userId, String blockedId) {
        database = getWritableDatabase();
        database.delete("block", "userId = ? and blockedId = ?", new String[]{userId, blockedId});
    }

    /**
     * The messages table has no owner column, so the dialogue's cached messages are removed for
     * every user, while only this user's dialogue row goes.
     */
    public void deleteDialogue(String dialogueId, String userId) {
        database = getWritableDatabase();
        database.delete("dialogues", "dialogueId = ? and userId = ?", new String[]{dialogueId, userId});
        database.delete("messages", "dialogue = ?", new String[]{dialogueId});
    }

    /**
     * If the delete throws SQLiteException, for example because the table is absent, all tables
     * are created again; the delete itself is not retried.
     */
    public void deleteUser(String userId) {
        try {
            database = getWritableDatabase();
            database.delete("users", "userId = ?", new String[]{userId});
        } catch (SQLiteException e) {
            e.printStackTrace();
            AntiChatDatabase.createTables(database);
        }
    }

    /**
     * Saves a list of messages, replacing stored ones with the same message id.
     */

    public void saveMessages(List<Broadcast> messages, boolean fromPubNub) {
        long startTime_ = new Date().getTime();
        database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (Broadcast message : messages) {
                String receiver = message.getReceiver();
                String text = message.getTextOrEmpty();
                String dialogueId = message.getDialogueId();
                Date createdAt = message.getDate();
                byte[] photo = message.getPhotoData();
                String messageId = message.getMessageId();
                int avatar = message.getAvatarId();
                String dummyId = message.getDummyId();
                int blessed = message.getBlessed();
                String senderId = message.getSenderId();
                int color = message.getColor();
                int suspicious = message.isSuspicious() ? 1 : 0;
                String dataUrl = message.getPhotoUrl();
                boolean isLive = message.isLive();
                int live = isLive ? 1 : 0;
                String giftSenderAcc = message.getGiftSenderAcc();
                String giftRecAcc = message.getGiftRecAcc();
                String sendersName = message.getSenderName();
                int likes = message.getLikes();

                ContentValues cv = new ContentValues();
                cv.put("dataUrl", dataUrl);
                cv.put("receiver", receiver);
                cv.put("message", text);
                cv.put("dialogue", dialogueId);
                cv.put("blessed", blessed);
                cv.put("senderId", senderId);
                cv.put("color", color);
                cv.put("live", live);
                cv.put("suspicious", suspicious);
                cv.put("likes", likes);
                cv.put("giftsenderacc", giftSenderAcc);
                cv.put("giftrecacc", giftRecAcc);
                // sendersname is only put when known; since the row is new, leaving it out stores
                // null.
                if (sendersName != null) {
                    cv.put("sendersname", sendersName);
                }
                if (dummyId != null) {
                    cv.put("dummyId", dummyId);
                } else {
                    cv.putNull("dummyId");
                }
                if (createdAt != null) {
                    cv.put("createdAt", createdAt.getTime());
                } else {
                    cv.putNull("createdAt");
                }
                if (photo != null) {
                    cv.put("photo", photo);
                } else {
                    cv.putNull("photo");
                }
                cv.put("messageId", messageId);
                cv.put("avatar", avatar);
                // frompn records the fromPubNub argument for every message in this batch.
                cv.put("frompn", fromPubNub ? 1 : 0);
                List<String> tags = message.getAccessories();
                // Accessories are stored as {"uniqueArrays":[...]} only when the message has a
                // list.
                if (tags != null) {
                    JSONObject json = new JSONObject();
                    json.put("uniqueArrays", new JSONArray(tags));
                    cv.put("accesories", json.toString());
                }
                // The delete drops the whole old row with this messageId, so columns not put
                // above, such as likedby, start empty in the new one.
                database.delete("messages", "messageId = ?", new String[]{messageId});
                database.insert("messages", null, cv);
            }
            database.yieldIfContendedSafely();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Any exception rolls back the whole batch, not only the failing message.
            e.printStackTrace();
            Log.i("AC_ERROR", "persistStealthyMessages " + e.getMessage());
        } finally {
            // Errors from endTransaction are swallowed so this method does not throw.
            try {
                database.endTransaction();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs on a new thread and keeps about the 51 newest messages of a dialogue. Example: 60
     * messages with distinct dates, sorted newest first, put the 51st newest at index 50, and the
     * 9 strictly older rows are deleted. Rows sharing that date or with null dates stay, and 51 or
     * fewer messages leave the table as it is.
     */
    public void trimMessages(final String dialogueId) {
        if (dialogueId != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long startTime_ = new Date().getTime();
                    // Limit 0 loads the whole dialogue, except for the one id that
                    // loadMessagesSince caps at 20, which therefore never exceeds 51 here.
                    List<Broadcast> messages = loadMessages(dialogueId, 0);
                    // More than 51 means at least 52 rows, so index 50 exists and at least one
                    // older row can go.
                    if (messages.size() > 51) {
                        Broadcast cutoff = messages.get(50);
                        long time = cutoff.getDate().getTime();
                        // Bound as text; the DATE column has numeric affinity, so SQLite converts
                        // the value and compares numerically.
                        String where = String.valueOf(time);
                        database = getWritableDatabase();
                        database.delete("messages", "dialogue = ? and createdAt < ?", new String[]{dialogueId, where});
                    }
                }
            }).start();
        }
    }

    public void deleteBlocksForUser(String currentUserEmail) {
        database = getWritableDatabase();
        database.delete("block", "userId = ?", new String[]{currentUserEmail});
    }

    /**
     * Records the block with no duplicate check and removes the dialogue's cached messages for all
     * users, even if it was already blocked.
     */
    public void blockDialogue(String dialogueId, String userId) {
        database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("dialogueId", dialogueId);
        cv.put("userId", userId);
        database.insert("blocked_dialogues", null, cv);
        database.delete("messages", "dialogue = ?", new String[]{dialogueId});
    }

    public List<String> loadBlockedDialogues(String userId) {
        List<String> dialogues = new ArrayList<>();
        database = getWritableDatabase();
        Cursor cursor = database.rawQuery("select dialogueId from blocked_dialogues where userId = ?", new String[]{userId});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String dialogueId = cursor.getString(cursor.getColumnIndex("dialogueId"));
            dialogues.add(dialogueId);
        }
        cursor.close();
        return dialogues;
    }

    public void deleteBlockedDialogues(String userId) {
        database = getWritableDatabase();
        database.delete("blocked_dialogues", "userId = ?", new String[]{userId});
    }

    /**
     * Removes the user's own row for the dialogue, then reassigns the topChatsOwner row to the
     * user, so the user ends with the top-chats copy; if no such row exists the user has none.
     * Uses the database field as last set elsewhere.
     */
    public void moveDialogueToTopChats(String dialogueId, String userId) {
        ContentValues vals = new ContentValues();
        vals.put("userId", userId);
        database.delete("dialogues", "dialogueId = ? and userId = ?", new String[]{dialogueId, userId});
        database.update("dialogues", vals, "dialogueId = ? and userId = ?", new String[]{dialogueId, topChatsOwner});
    }

    /**
     * Matches the account in any owner's profiles; the last row read wins and 0 comes back when
     * none exists.
     */
    public int getProfileAge(String userEmail) {
        int age = 0;
        database = getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from profiles where userId = ?", new String[]{userEmail});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            age = cursor.getInt(cursor.getColumnIndex("age"));
        }
        cursor.close();
        return age;
    }

    public void deleteMessage(final String messageId) {
        database = getWritableDatabase();
        database.delete("messages", "messageId = ?", new String[]{messageId});
    }

    /**
     * Sets the last message of every stored row of the dialogue, for all users, and marks them
     * read. The text is decrypted if it looks encrypted, placeholders are replaced and the result
     * goes through ChatActions.encryptMessage, as syncDialogues does before storing.
     */
    public void updateLastMessage(final Broadcast messageObject, Context context) {
        final String dialogueId = messageObject.getDialogueId();
        String lastMessage = messageObject.getTextOrEmpty();
        if (AppHelper.isEncryptionEnabled(null)) {
            if (AppHelper.isEncrypted(lastMessage)) {
                lastMessage = AppHelper.decrypt(lastMessage);
            }
        }
        // Only exact placeholders are mapped: "[photo]" becomes New Photo and "[video]" New Video.
        if (lastMessage.equals("[photo]")) {
            lastMessage = "New Photo";
        }
        if (lastMessage.equals("[video]")) {
            lastMessage = "New Video";
        }
        lastMessage = ChatActions.encryptMessage(lastMessage, dialogueId);
        database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("lastmessage", lastMessage);
        values.put("isread", 1);
        database.update("dialogues", values, "dialogueId = ?", new String[]{dialogueId});
    }

    /**
     * Fire-and-forget on a new thread; marks the dialogue read on every user's row, and errors are
     * only printed.
     */
    public void markDialogueRead(final String dialogueId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    database = getWritableDatabase();
                    ContentValues values = new ContentValues();
                    values.put("isread", 1);
                    database.update("dialogues", values, "dialogueId = ?", new String[]{dialogueId});
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Marks the dialogue unread and stores the message text when someone else sent it. With
     * encryption on, suspicious messages and photo placeholders (compared case-insensitively)
     * return before any write. The text is stored without going through
     * ChatActions.encryptMessage.
     */
    public void updateDialogueLastMessage(Broadcast messageObject, Context context) {
        boolean encryptionEnabled = AppHelper.isEncryptionEnabled(context);
        if (encryptionEnabled && (messageObject.isSuspicious() || messageObject.getTextOrEmpty().toLowerCase().equals("[photo]".toLowerCase()))) {
            return;
        }
        try {
            database = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("isread", 0);
            String lastMessage = messageObject.getTextOrEmpty();
            boolean suspicious = messageObject.isSuspicious();
            final String dialogueId = messageObject.getDialogueId();
            if (lastMessage != null) {
                if (encryptionEnabled && suspicious) {
                    lastMessage = AppHelper.decrypt(lastMessage);
                }
                if (lastMessage.equals("[photo]")) {
                    lastMessage = "New Photo";
                }
                if (lastMessage.equals("[video]")) {
                    lastMessage = "New Video";
                }
                values.put("lastmessage", lastMessage);
            }
            String senderId = messageObject.getSenderId();
            // A message from the current user leaves the rows unchanged; with no current user
            // every message updates them.
            if (null == AppHelper.getCurrentUser(context) || !senderId.equals(AppHelper.getCurrentUser(context).getObjectId())) {
                database.update("dialogues", values, "dialogueId = ?", new String[]{dialogueId});
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the text of every cached message from the sender, in all dialogues; photos and
     * other columns are kept.
     */
    public void censorMessagesBySender(String senderId) {
        database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("message", "*****");
        database.update("messages", values, "senderId = ?", new String[]{senderId});
    }

    /**
     * Only messages whose text equals the given text exactly are replaced.
     */
    public void censorMessage(String senderId, String text) {
        database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("message", "*****");
        database.update("messages", values, "senderId = ? and message = ?", new String[]{senderId, text});
    }

    /**
     * Writes a single row for the dialogue from a Conversation. The delete at the end matches
     * dialogueId alone, so rows of every other user for this dialogue, the topChatsOwner copy
     * included, are removed as well.
     */
    public void saveDialogue(final Conversation dialogueObject, final boolean isRead, final String userEmail) {
        database = getWritableDatabase();
        String id = dialogueObject.getChatId();
        String lastMessage = dialogueObject.getLastMessage();
        String guestName = dialogueObject.getGuestName();
        String foundername = dialogueObject.getFounderName();
        // getLastActive and getCreatedAt must be non-null; their times become updatedAtByClient
        // and createdAt.
        long updActiveTime = dialogueObject.getLastActive().getTime();
        long createdAt = dialogueObject.getCreatedAt().getTime();
        long messageCount = dialogueObject.getMsgCount();
        String accIdGuest = dialogueObject.getGuestId();
        String accIdFounder = dialogueObject.getFounderId();

        int isPublic = dialogueObject.getPublicFlag();
        int isPrivate = dialogueObject.getPrivateFlag();
        int pornfreeInt = dialogueObject.getPornFree() ? 1 : 0;
        String guest = dialogueObject.getGuest();
        int spguest = dialogueObject.getSpGuest();
        int spfounder = dialogueObject.getSpFounder();
        List<String> admins = dialogueObject.getGroupAdmins();
        String adminsList = null;
        // An empty admin list is stored as null, the same as no list.
        if (admins != null && !admins.isEmpty()) {
            List<String> adminIds = AppHelper.toStringList(admins);
            adminsList = TextUtils.join(",", adminIds);
        }
        int isreadInt = dialogueObject.getReadFlag();
        int founderAvatar = dialogueObject.getFounderAvatar();
        int guestAvatar = dialogueObject.getGuestAvatar();
        int acceptRandoms = dialogueObject.getAcceptRandoms();
        int systemDialogueInt = dialogueObject.getSystemDialogue();

        ContentValues cv = new ContentValues();
        cv.put("userId", userEmail);
        cv.put("spguest", spguest);
        cv.put("spfounder", spfounder);
        cv.put("pornfree", pornfreeInt);
        cv.put("dialogueId", id);
        // Accessories are serialized with the same AppHelper call that syncDialogues uses.
        cv.put("founderAccs", AppHelper.serializeAccounts(dialogueObject.getFounderAccessories()));
        cv.put("guestAccs", AppHelper.serializeAccounts(dialogueObject.getGuestAccessories()));

        // Both values go through decrypt without the isEncrypted check that syncDialogues uses for
        // the last message.
        if (AppHelper.isEncryptionEnabled(null)) {
            lastMessage = AppHelper.decrypt(lastMessage);
            guestName = AppHelper.decrypt(guestName);
        }

        cv.put("lastmessage", lastMessage);
        cv.put("guestname", guestName);
        // The read-by flags are fixed values here, guest 0 and founder 1, whatever the
        // Conversation holds.
        cv.put("readbyguest", 0);
        cv.put("readbyfounder", 1);
        cv.put("updatedAtByClient", updActiveTime);
        cv.put("createdAt", createdAt);
        cv.put("messagecount", messageCount);
        cv.put("isread", isreadInt);
        cv.put("foundername", foundername);
        cv.put("founderId", accIdFounder);
        cv.put("guestId", accIdGuest);
        cv.put("public", isPublic);
        cv.put("private", isPrivate);
        cv.put("founderAvatar", founderAvatar);
        cv.put("guestAvatar", guestAvatar);
        cv.put("acceptRandoms", acceptRandoms);
        cv.put("systemDialogue", systemDialogueInt);
        if (adminsList != null) {
            cv.put("groupadmins", adminsList);
        } else {
            cv.putNull("groupadmins");
        }

        if (guest != null) {
            cv.put("guest", guest);
        }

        // The favourite flag is taken from the favourite_dialogues table, not from the
        // Conversation.
        List<String> favourites = loadFavourites(userEmail);
        int favourite = favourites != null && !favourites.isEmpty() && favourites.contains(id) ? 1 : 0;
        cv.put("favourite", favourite);
        database.delete("dialogues", "dialogueId = ?", new String[]{id});
        database.insert("dialogues", null, cv);
    }

    /**
     * Returns the blob of the last matching row, or null when no row or no photo exists.
     */
    public byte[] loadPhoto(String dialogueId, String messageId) {
        long startTime = new Date().getTime();
        byte[] photo = null;
        database = getWritableDatabase();
        Cursor cursor = database.rawQuery("select photo from messages where dialogue = ? and messageId = ?", new String[]{dialogueId, messageId});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            photo = cursor.getBlob(cursor.getColumnIndex("photo"));
        }
        cursor.close();
        return photo;
    }

    /**
     * The work is handed to CacheClearTask with the stored context.
     */
    public void startCleanupTask(String currentUserEmail) {
        new CacheClearTask(context, currentUserEmail).execute();
    }

    /**
     * Deletes cached messages of every dialogue beyond the 25 most recently updated, once over the
     * user's rows and once over the topChatsOwner rows. SQLite only accepts OFFSET after LIMIT, so
     * the large limit stands for all remaining rows. Example: 30 dialogues lose the messages of
     * the 5 oldest, while the dialogue rows stay.
     */
    public void trimDialogues(String email) {
        long startTime = new Date().getTime();
        database = getWritableDatabase();
        final String sql1 = "delete from messages where dialogue in "
                + "(select dialogueId from dialogues where userId = ? order by updatedAtByClient desc limit 1000000 offset 25)";
        final String sql2 = "delete from messages where dialogue in "
                + "(select dialogueId from dialogues where userId = '" + topChatsOwner + "' order by updatedAtByClient desc limit 1000000 offset 25)";
        // Messages have no owner, so a dialogue within the first 25 of one list still loses its
        // messages when it falls beyond 25 in the other list.
        database.execSQL(sql1, new Object[]{email});
        database.execSQL(sql2);
    }

    /**
     * Decrypts names and last messages of the Conversations in place and returns the same list;
     * nothing is written to the database. needToSave only decides whether the computed last
     * message is put back on the object.
     */
    public List<Conversation> decryptConversations(List<Conversation> dialogueList, String currentUserId) {
        long startTime = new Date().getTime();
        final boolean encryptionEnabled = AppHelper.isEncryptionEnabled(context);
        if (dialogueList != null && !dialogueList.isEmpty()) {
            for (Conversation dialogueObject : dialogueList) {
                String idDecrypted = dialogueObject.getChatId();
                String founderNameDecrypted = dialogueObject.getFounderName();
                String guestNameDecrypted = dialogueObject.getGuestName();
                String lastMessage = dialogueObject.getLastMessage();
                String accIdFounder = dialogueObject.getFounderId();
                long time = dialogueObject.getLastActive().getTime();
                int privateFlag = dialogueObject.getPrivateFlag();
                boolean needToSave = false;
                if (lastMessage == null) {
                    lastMessage = "";
                }
                // With encryption on, needToSave is set at once, so the last message is written
                // back for every dialogue.
                if (encryptionEnabled) {
                    needToSave = true;
                    // In a private chat only one field is decrypted: the guest name when
                    // this user founded the dialogue, otherwise the founder name.
                    if (privateFlag == 1) {
                        // accIdFounder must be non-null for private dialogues, since equals is
                        // called on it.
                        if (accIdFounder.equals(currentUserId)) {
                            if (AppHelper.isEncrypted(guestNameDecrypted)) {
                                guestNameDecrypted = AppHelper.decrypt(guestNameDecrypted);
                            }
                        } else {
                            if (AppHelper.isEncrypted(founderNameDecrypted)) {
                                founderNameDecrypted = AppHelper.decrypt(founderNameDecrypted);
                            }
                        }
                    } else {
                        if (AppHelper.isEncrypted(guestNameDecrypted)) {
                            guestNameDecrypted = AppHelper.decrypt(guestNameDecrypted);
                        }
                        if (AppHelper.isEncrypted(accIdFounder)) {
                            founderNameDecrypted = AppHelper.decrypt(founderNameDecrypted);
                        }
                    }
                    if (AppHelper.isEncrypted(lastMessage)) {
                        lastMessage = AppHelper.decrypt(lastMessage);
                        needToSave = true;
                    }
                }
                // "[none]" is treated like an empty message.
                if (lastMessage == null || lastMessage.equals("[none]")) {
                    lastMessage = "";
                    needToSave = true;
                }
                if (lastMessage.equals("[photo]")) {
                    lastMessage = "New Photo";
                }
                if (lastMessage.equals("[video]")) {
                    lastMessage = "New Video";
                }
                dialogueObject.setGuestName(guestNameDecrypted);
                dialogueObject.setFounderName(founderNameDecrypted);
                // With encryption off, the message is only written back when it was "[none]" or
                // the last-active time is negative; a photo or video placeholder otherwise stays
                // as stored on the object.
                if (0 > time || needToSave) {
                    dialogueObject.setLastMessage(lastMessage);
                }
            }
        }
        long elapsed = new Date().getTime() - startTime;
        return dialogueList;
    }

    /**
     * Collects the ids of messages whose text starts with "[photo]" or "[video]" but have no blob
     * stored for this dialogue. The transaction only groups the reads; loadPhoto reassigns the
     * shared field to the same handle inside it.
     */
    public List<String> findMessagesWithoutPhoto(List<Broadcast> dialogueMessages, String dialogueId) {
        List<String> messages = new ArrayList<>();
        database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (Broadcast message : dialogueMessages) {
                String messageId = message.getMessageId();
                String messageBody = message.getTextOrEmpty();
                boolean isPhotoExpected = messageBody.startsWith("[photo]") || messageBody.startsWith("[video]");
                // The placeholder test comes first, so loadPhoto only queries for messages that
                // should carry a photo.
                if (isPhotoExpected && loadPhoto(dialogueId, messageId) == null) {
                    messages.add(messageId);
                }
            }
            database.yieldIfContendedSafely();
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            database.endTransaction();
        }
        return messages;
    }

    /**
     * Sets the text to ***** for each listed message id of the dialogue in one transaction; an
     * exception rolls all of them back.
     */
    public void censorMessages(String dialogueId, List<String> messagesWithoutPhoto) {
        database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("message", "*****");
        database.beginTransaction();
        try {
            for (String messageWithoutPhoto : messagesWithoutPhoto) {
                database.update("messages", values, "dialogue = ? and messageId = ?", new String[]{dialogueId, messageWithoutPhoto});
            }
            database.yieldIfContendedSafely();
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes the profiles the user stored of other accounts and keeps the user's own row.
     */
    public void deleteProfiles(String userEmail) {
        database = getWritableDatabase();
        database.delete("profiles", "belongsTo = ? and userId != ?", new String[]{userEmail, userEmail});
    }

    /**
     * Returns null unless both ids are given and a row matches; the last matching row wins. Unlike
     * loadMessagesSince this reads the photo blob, and it does not set the dummy id or row id.
     */
    public Broadcast loadMessage(String dialogueId_, String messageId) {
        Broadcast resultObject = null;
        if (dialogueId_ != null && messageId != null) {
            database = getWritableDatabase();
            Cursor cursor = database.rawQuery("select * from messages where dialogue = ? and messageId = ?", new String[]{dialogueId_, messageId});
            if (dialogueId_ == null) {
                cursor = database.rawQuery("select * from messages where messageId = ?", new String[]{messageId});
            }
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String receiver = cursor.getString(cursor.getColumnIndex("receiver"));
                String messageText = cursor.getString(cursor.getColumnIndex("message"));
                String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
                String dialogueId = cursor.getString(cursor.getColumnIndex("dialogue"));
                Date createdAt = new Date(cursor.getLong(cursor.getColumnIndex("createdAt")));
                byte[] imageData = cursor.getBlob(cursor.getColumnIndex("photo"));
                int avatar = cursor.getInt(cursor.getColumnIndex("avatar"));
                int fromPubNub = cursor.getInt(cursor.getColumnIndex("frompn"));
                int blessed = cursor.getInt(cursor.getColumnIndex("blessed"));
                int color = cursor.getInt(cursor.getColumnIndex("color"));
                String dataUrl = cursor.getString(cursor.getColumnIndex("dataUrl"));
                int live = cursor.getInt(cursor.getColumnIndex("live"));
                int likes = cursor.getInt(cursor.getColumnIndex("likes"));
                int suspicious = cursor.getInt(cursor.getColumnIndex("suspicious"));
                String giftRecAcc = cursor.getString(cursor.getColumnIndex("giftrecacc"));
                String giftSenderAcc = cursor.getString(cursor.getColumnIndex("giftsenderacc"));
                String sendersName = cursor.getString(cursor.getColumnIndex("sendersname"));
                resultObject = new Broadcast(receiver, null, messageText, dialogueId, createdAt, imageData, messageId);
                resultObject.setBlessed(blessed);
                resultObject.setAvatarId(avatar);
                resultObject.setLikes(fromPubNub);
                resultObject.setSenderId(senderId);
                resultObject.setColor(color);
                resultObject.setPhotoUrl(dataUrl);
                resultObject.setLive(live == 1);
                resultObject.setSuspicious(suspicious == 1);
                resultObject.setGiftRecAcc(giftRecAcc);
                resultObject.setGiftSenderAcc(giftSenderAcc);
                resultObject.setSenderName(sendersName);
                resultObject.setLikeCount(likes);
                try {
                    String accessoriesText = cursor.getString(cursor.getColumnIndex("accesories"));
                    if (accessoriesText != null) {
                        JSONObject json = new JSONObject(accessoriesText);
                        JSONArray accessoryArray = json.optJSONArray("uniqueArrays");
                        List<String> list = new ArrayList<>();
                        for (int i = 0; i < accessoryArray.length(); i++) {
                            String s = accessoryArray.optString(i);
                            list.add(s);
                        }
                        resultObject.setAccessories(list);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
        return resultObject;
    }

    public List<String> loadRecentDialogueIds(String currentUserId, int maxDialogueCount) {
        List<String> dialogueIds = new ArrayList<>();
        database = getWritableDatabase();
        // Looks at every stored row regardless of owner, so a dialogue stored for two owners can
        // appear twice. The limit is bound as a string parameter.
        Cursor cursor = database.rawQuery("select dialogueId from dialogues where founderId = ? or guestId = ? " +
                "order by updatedAtByClient desc limit ?", new String[]{currentUserId, currentUserId, String.valueOf(maxDialogueCount)});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String dialogueId = cursor.getString(cursor.getColumnIndex("dialogueId"));
            dialogueIds.add(dialogueId);
        }
        cursor.close();
        return dialogueIds;
    }

    public void markChatsRead(String chatType, String currentUserId) {
        String where = null;
        String[] params = null;
        String groupChats = context.getString(R.string.CHATS_GROUP);
        String privateChats = context.getString(R.string.CHATS_PRIVATE);
        // chatType is compared with localized resource strings. Group mode marks every non-private
        // row of the user read, public ones included, and private mode only rows with private 1
        // and public 0. Any other value leaves where null, which makes update mark every dialogue
        // row of every user read.
        if (chatType.equals(groupChats)) {
            where = "private = ? and userId = ?";
            params = new String[]{"0", currentUserId};
        } else if (chatType.equals(privateChats)) {
            where = "public = ? and private = ? and userId = ?";
            params = new String[]{"0", "1", currentUserId};
        }
        database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("isread", 1);
        database.update("dialogues", cv, where, params);
    }

    public void deleteDialogues(String currentUserEmail) {
        database = getWritableDatabase();
        database.delete("dialogues", "userId = ?", new String[]{currentUserEmail});
    }

    /**
     * Returns a Session holding only the user id when no row exists. param1 becomes the message
     * count and param2 the score; a value that is not an integer makes Integer.valueOf throw
     * NumberFormatException to the caller.
     */
    public Session loadEula(String currentUserId) {
        Session session = new Session(currentUserId);
        database = getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from params where userId = ? and param_name = ?", new String[]{currentUserId, "eula_params"});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String partA_Cursor = cursor.getString(cursor.getColumnIndex("param1"));
            String partB_Cursor = cursor.getString(cursor.getColumnIndex("param2"));
            int partA = Integer.valueOf(partA_Cursor);
            int partB = Integer.valueOf(partB_Cursor);
            session.setMessageCount(partA);
            session.setScore(partB);
        }
        cursor.close();
        return session;
    }

    /**
     * eula_global sets param1 to 1 and eula_temp sets param2 to 1, while other values keep the
     * session's numbers; remember must be non-null. Once both are 1, a per-user flag named eulas
     * followed by the id is committed to the prefs file. Example: stored (0, 1) with eula_global
     * gives (1, 1) and sets the flag.
     */
    public void saveEula(Session session, String remember, Context context) {
        String currentUserId = session.getUserId();
        int partA = session.getMessageCount();
        int partB = session.getScore();
        if (remember.equals("eula_global")) {
            partA = 1;
        } else if (remember.equals("eula_temp")) {
            partB = 1;
        }
        ContentValues cv = new ContentValues();
        cv.put("userId", currentUserId);
        cv.put("param1", partA);
        cv.put("param2", partB);
        cv.put("param_name", "eula_params");
        database = getWritableDatabase();
        database.delete("params", "userId = ? and param_name = ?", new String[]{currentUserId, "eula_params"});
        database.insert("params", null, cv);
        // commit writes the flag synchronously before this method returns.
        if (partA == 1 && partB == 1) {
            SharedPreferences sharedPreferences2 = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editorPrefs = sharedPreferences2.edit();
            editorPrefs.putBoolean("eulas" + currentUserId, true);
            editorPrefs.commit();
        }
    }

    /**
     * UserEntry fields are reused: name is the product, status the price text, note the type, tag
     * the currency and lastSeen the micros. Everything runs in one transaction, with one row per
     * product through delete and insert.
     */
    public void savePrices(List<UserEntry> entries) {
        database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (UserEntry entry : entries) {
                ContentValues cv = new ContentValues();
                String product = entry.getName();
                String price = entry.getStatus();
                String type = entry.getNote();
                String currency = entry.getTag();
                final long priceMicros = entry.getLastSeen();
                cv.put("product", product);
                cv.put("price", price);
                cv.put("type", type);
                cv.put("currency", currency);
                cv.put("micros", priceMicros);
                database.delete("prices", "product = ?", new String[]{product});
                database.insert("prices", null, cv);
            }
            database.yieldIfContendedSafely();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Rebuilds UserEntry objects with the same field mapping that savePrices uses.
     */
    public List<UserEntry> loadPrices(String productType) {
        List<UserEntry> entries = new ArrayList<>();
        database = getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from prices where type = ?", new String[]{productType});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String product = cursor.getString(cursor.getColumnIndex("product"));
            String price = cursor.getString(cursor.getColumnIndex("price"));
            String type = cursor.getString(cursor.getColumnIndex("type"));
            String currency = cursor.getString(cursor.getColumnIndex("currency"));
            final long micros = cursor.getLong(cursor.getColumnIndex("micros"));
            UserEntry entry = new UserEntry(product, price);
            entry.setNote(type);
            entry.setLastSeen(micros);
            entry.setTag(currency);
            entries.add(entry);
        }
        cursor.close();
        return entries;
    }

    /**
     * Delete then insert keeps each id and owner pair once.
     */
    public void addSilent(String silentId, String belongsTo) {
        database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("silentId", silentId);
        cv.put("belongsTo", belongsTo);
        database.delete("silent", "silentId = ? and belongsTo = ?", new String[]{silentId, belongsTo});
        database.insert("silent", null, cv);
    }

    public List<String> loadSilent(String belongsTo) {
        List<String> result = new ArrayList<>();
        database = getWritableDatabase();
        Cursor cursor = database.rawQuery("select silentId from silent where belongsTo = ?", new String[]{belongsTo});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("silentId"));
            result.add(id);
        }
        cursor.close();
        return result;
    }

    public void removeSilent(String currentUserId, String belongsTo) {
        database = getWritableDatabase();
        database.delete("silent", "silentId = ? and belongsTo = ?", new String[]{currentUserId, belongsTo});
    }

    /**
     * True when at least one row matches.
     */
    public boolean isSilent(String currentUserId, String belongsTo) {
        boolean result = false;
        database = getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from silent where silentId = ? and belongsTo = ?", new String[]{currentUserId, belongsTo});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            result = true;
        }
        cursor.close();
        return result;
    }

    /**
     * Has to be followed by endBatch on the same thread, since Android ties a transaction to the
     * thread that began it. Errors are printed, not thrown.
     */
    public void beginBatch() {
        try {
            database = getWritableDatabase();
            database.beginTransaction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Commits what ran since beginBatch and always calls endTransaction, which throws when no
     * transaction is open on this thread, for example after beginBatch failed.
     */
    public void endBatch() {
        try {
            database = getWritableDatabase();
            database.yieldIfContendedSafely();
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Avatar of a message in the dialogue from someone other than the user; with no ORDER BY,
     * whichever row the cursor returns last decides, and 0 means no such message.
     */
    public int getDialogueAvatar(String dialogueId, String currentUserId) {
        int result = 0;
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select avatar from messages where dialogue = ? and senderId != ?", new String[]{dialogueId, currentUserId});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            int avatar = cursor.getInt(cursor.getColumnIndex("avatar"));
            result = avatar;
        }
        cursor.close();
        return result;
    }

    /**
     * Any owner's copy of the profile may decide the value; 0 when none is stored.
     */
    public int getProfileAvatar(String email) {
        int result = 0;
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select avatar from profiles where userId = ?", new String[]{email});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            int avatar = cursor.getInt(cursor.getColumnIndex("avatar"));
            result = avatar;
        }
        cursor.close();
        return result;
    }

    /**
     * Records the favourite and sets the flag on every stored row of the dialogue, whatever its
     * owner.
     */
    public void addFavourite(String dialogueId, String belongsTo) {
        ContentValues cv = new ContentValues();
        cv.put("dialogueId", dialogueId);
        cv.put("belongsTo", belongsTo);
        database = getWritableDatabase();
        database.delete("favourite_dialogues", "dialogueId = ? and belongsTo = ? ", new String[]{dialogueId, belongsTo});
        database.insert("favourite_dialogues", null, cv);

        ContentValues cv2 = new ContentValues();
        cv2.put("favourite", 1);
        database.update("dialogues", cv2, "dialogueId = ?", new String[]{dialogueId});
    }

    /**
     * Always empty for topChatsOwner, so syncDialogues and saveDialogue write favourite 0 for rows
     * stored under it.
     */
    public List<String> loadFavourites(String belongsTo) {
        database = getWritableDatabase();
        List<String> result = new ArrayList<>();
        if (!belongsTo.equals(topChatsOwner)) {
            Cursor cursor = database.rawQuery("select * from favourite_dialogues where belongsTo = ?", new String[]{belongsTo});
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String dialogueId = cursor.getString(cursor.getColumnIndex("dialogueId"));
                result.add(dialogueId);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Clears the flag on every stored row of the dialogue, for all owners.
     */
    public void removeFavourite(String dialogueId, String belongsTo) {
        ContentValues cv = new ContentValues();
        cv.put("dialogueId", dialogueId);
        cv.put("belongsTo", belongsTo);
        database = getWritableDatabase();
        database.delete("favourite_dialogues", "dialogueId = ? and belongsTo = ? ", new String[]{dialogueId, belongsTo});

        ContentValues cv2 = new ContentValues();
        cv2.put("favourite", 0);
        database.update("dialogues", cv2, "dialogueId = ?", new String[]{dialogueId});
    }

    /**
     * Removes the owner's favourites but resets the flag on every dialogue row in the table, other
     * owners included.
     */
    public void clearFavourites(String belongsTo) {
        ContentValues cv = new ContentValues();
        cv.put("belongsTo", belongsTo);
        database = getWritableDatabase();
        database.delete("favourite_dialogues", " belongsTo = ? ", new String[]{belongsTo});

        ContentValues cv2 = new ContentValues();
        cv2.put("favourite", 0);
        database.update("dialogues", cv2, null, null);
    }

    /**
     * Delete then insert keeps each pair once.
     */
    public void allowPhoto(String userId, String belongsTo) {
        ContentValues cv = new ContentValues();
        cv.put("userId", userId);
        cv.put("belongsTo", belongsTo);
        database = getWritableDatabase();
        database.delete("allowed_photo", "userId = ? and belongsTo = ? ", new String[]{userId, belongsTo});
        database.insert("allowed_photo", null, cv);
    }

    public void clearAllowedPhotos(String belongsTo) {
        ContentValues cv = new ContentValues();
        cv.put("belongsTo", belongsTo);
        database = getWritableDatabase();
        database.delete("allowed_photo", "belongsTo = ? ", new String[]{belongsTo});
    }

    /**
     * Null or empty ids are skipped.
     */
    public List<String> loadAllowedPhotoUsers(String belongsTo) {
        List<String> result = new ArrayList<>();
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from allowed_photo where belongsTo = ?", new String[]{belongsTo});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String userId = cursor.getString(cursor.getColumnIndex("userId"));
            if (userId != null && !userId.isEmpty()) {
                result.add(userId);
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Runs on a new thread. The receipt is Base64-encoded twice without line breaks and then
     * passed through disguise before insertion; each call adds a row.
     */
    public void saveReceipt(final String encodedReceipt) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                database = getWritableDatabase();
                ContentValues cv = new ContentValues();
                // getBytes uses the platform default charset, which is UTF-8 on Android.
                String ok = Base64.encodeToString(encodedReceipt.getBytes(), Base64.NO_WRAP);
                ok = Base64.encodeToString(ok.getBytes(), Base64.NO_WRAP);
                ok = disguise(ok);
                cv.put("receipt", ok);
                database.insert("receipts", null, cv);
            }
        }).start();
    }

    // Replaces Latin "a" and "c" with the look-alike Cyrillic letters
    private String disguise(String encodedReceipt) {
        String result = encodedReceipt.replace("a", "\u0430");
        result = result.replace("c", "\u0441");
        return result;
    }

    /**
     * Undoes disguise by mapping the two Cyrillic letters back to Latin a and c.
     */
    private String reveal(String encodedReceipt) {
        String result = encodedReceipt.replace("\u0430", "a");
        result = result.replace("\u0441", "c");
        return result;
    }

    /**
     * Concatenates every stored receipt, each after a blank line and a receipt: heading, and
     * returns an empty string when none is stored. reveal has to run before Base64.decode because
     * the swapped letters are not in the Base64 alphabet.
     */
    public String loadReceipts() {
        String result = "";
        database = getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from receipts", null);
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String receipt = cursor.getString(cursor.getColumnIndex("receipt"));
            if (receipt != null && !receipt.isEmpty()) {
                receipt = reveal(receipt);
                byte[] okBytes = Base64.decode(receipt.getBytes(), Base64.NO_WRAP);
                // new String uses the same default charset as getBytes in saveReceipt.
                String ok = new String(okBytes);
                result += "\n\nreceipt:\n";
                result += ok;
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Returns the newest updatedAtByClient among the user's private dialogues, or 0 when there are
     * none.
     */
    public long getLastPrivateUpdate(String currentUserId) {
        long result = 0;
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select updatedAtByClient from dialogues where private = 1 and userId = ? " +
                "order by updatedAtByClient desc limit 1", new String[]{currentUserId});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            long date = cursor.getLong(cursor.getColumnIndex("updatedAtByClient"));
            result = date;
        }
        cursor.close();
        return result;
    }

    /**
     * Oldest first by date.
     */
    public List<NotificationInfo> loadNotifications(String dialogueId) {
        List<NotificationInfo> result = new ArrayList<>();
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from notifications where dialogueId = ? order by date asc", new String[]{dialogueId});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String title = cursor.getString(cursor.getColumnIndex("title"));
            String message = cursor.getString(cursor.getColumnIndex("message"));
            int notifyId = cursor.getInt(cursor.getColumnIndex("id"));
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            result.add(new NotificationInfo(title, message, dialogueId, notifyId, date));
        }
        cursor.close();
        return result;
    }

    /**
     * Appends without a duplicate check; deleteNotifications removes all rows of a dialogue at
     * once.
     */
    public void saveNotification(NotificationInfo info) {
        database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("title", info.getTitle());
        values.put("message", info.getMessage());
        values.put("dialogueId", info.getDialogueId());
        values.put("id", info.getNotificationId());
        values.put("date", info.getDate());
        database.insert("notifications", null, values);
    }

    /**
     * Writes a profile for each private dialogue of the user from data on the dialogue row, with
     * age and karma 0. All dialogues are converted first and saved afterwards through saveProfile.
     */
    public void saveDialogueProfiles(String userEmail) {
        List<Conversation> dialogues = loadUserDialogues(userEmail, true);
        List<Person> profiles = new ArrayList<>();
        for (Conversation dialogue : dialogues) {
            Person profile = new Person();
            String accIdFounder = dialogue.getFounderId();
            String guestId = dialogue.getGuestId();
            String founderNickname = dialogue.getFounderName();
            int publicFlag = dialogue.getPublicFlag();
            int privateFlag = dialogue.getPrivateFlag();
            String guestName = dialogue.getGuestName();

            // A null founder id becomes an empty string, so the equals check below does not throw.
            String founderAccId = accIdFounder != null ? accIdFounder : "";
            boolean dialogueCreator = founderAccId.equals(userEmail);
            int avatar = dialogue.getFounderAvatar();
            List<String> tags = dialogue.getFounderAccessories();

            String name = AppHelper.buildConversationName(founderAccId, guestId, founderNickname, privateFlag, publicFlag, guestName, userEmail);

            String accIdRecipient = userEmail;

            // When the user founded the dialogue, the profile is keyed by the guest id and takes
            // the guest's avatar and accessories; otherwise it keeps the user's id with the
            // founder's avatar and accessories.
            if (dialogueCreator) {
                avatar = dialogue.getGuestAvatar();
                accIdRecipient = dialogue.getGuestId();
                tags = dialogue.getGuestAccessories();
            }

            if (name == null) {
                name = "Anonymous";
            }
            if (tags == null) {
                tags = new ArrayList<>();
            }

            // The female flag is set from whether the built name contains one fixed emoji
            // sequence.
            boolean isGroup = name.contains("\ud83d\udeba");

            profile.setName(name);
            profile.setAge(0);
            profile.setAvatarId(avatar);
            profile.setUserId(accIdRecipient);
            profile.setKarma(0);
            profile.setAccessories(tags);
            profile.setFemale(isGroup);
            profiles.add(profile);
        }
        for (Person profile : profiles) {
            saveProfile(profile, userEmail);
        }
    }

    /**
     * Replaces the whole blockedBy table with the given keys, all under belongsTo. A null list or
     * owner returns before any change.
     */
    public void saveBlockedBy(List<String> keys, String belongsTo) {
        List<String> keysExcluded = new ArrayList<>();
        if (keys == null || belongsTo == null) {
            return;
        }
        for (String key : keys) {
            // Keys for which isPlaceholder returns true are left out.
            boolean toBeSaved = AppHelper.isPlaceholder(key);
            if (!toBeSaved) {
                keysExcluded.add(key);
            }
        }
        database = getWritableDatabase();
        beginBatch();
        // An empty where clause deletes every row, including those of other owners; the delete and
        // the inserts share one batch, so they commit together.
        database.delete("blockedBy", "", null);
        for (String key : keysExcluded) {
            ContentValues cv = new ContentValues();
            cv.put("blockedBy", key);
            cv.put("belongsTo", belongsTo);
            database.insert("blockedBy", null, cv);
        }
        endBatch();
    }

    public List<String> loadBlockedBy(String belongsTo) {
        List<String> result = new ArrayList<>();
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from blockedBy where belongsTo = ?", new String[]{belongsTo});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String key = cursor.getString(cursor.getColumnIndex("blockedBy"));
            result.add(key);
        }
        cursor.close();
        return result;
    }

    public void removeBlockedBy(String value, String belongsTo) {
        database = getWritableDatabase();
        database.delete("blockedBy", "blockedBy = ? and belongsTo = ?", new String[]{value, belongsTo});
    }

    /**
     * No duplicate check; uses the database field without fetching it.
     */
    public void addCanbanEntry(String dialogueId, String belongsTo) {
        ContentValues cv = new ContentValues();
        cv.put("dialogueId", dialogueId);
        cv.put("userId", belongsTo);
        database.insert("canban", null, cv);
    }

    public List<String> loadCanban(String belongsTo) {
        List<String> result = new ArrayList<>();
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from canban where userId = ?", new String[]{belongsTo});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            String dialogueId = cursor.getString(cursor.getColumnIndex("dialogueId"));
            result.add(dialogueId);
        }
        cursor.close();
        return result;
    }

    /**
     * Runs on a new thread and uses the database field as last set elsewhere; every call adds a
     * row stamped with the current time.
     */
    public void logDeletion(final String deletedId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("dialogueId", deletedId);
                cv.put("date", new Date().getTime());
                database.insert("deletes", null, cv);
            }
        }).start();
    }

    /**
     * Returns the date of the last row read for the id, or null when none exists.
     */
    public Date getDeleteDate(String dialogueId) {
        Date result = null;
        database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from deletes where dialogueId = ?", new String[]{dialogueId});
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            long date = cursor.getLong(cursor.getColumnIndex("date"));
            result = new Date(date);
        }
        cursor.close();
        return result;
    }

    /**
     * Adds one like from accId to a cached message, at most once per account. Nothing changes when
     * the message is not cached or the account already liked it. Example: likes 2 with likedby
     * holding a and b, liked by c, stores 3 and the list a, b, c joined by
     * ChatActions.joinWithComma.
     */
    public void addLike(String messageId, String dialogueId, String accId) {
        database = getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from messages where messageId = ?", new String[]{messageId});
        cursor.moveToPosition(-1);
        int likes = 0;
        boolean messageFound = false;
        boolean messageLiked = false;
        List<String> likedBy = null;
        while (cursor.moveToNext()) {
            messageFound = true;
            likes = cursor.getInt(cursor.getColumnIndex("likes"));
            String likedByText = cursor.getString(cursor.getColumnIndex("likedby"));
            // likedby text is parsed with ChatActions.parseQuotedList, and the account is then
            // looked up with contains.
            likedBy = ChatActions.parseQuotedList(likedByText);
            if (likedBy.contains(accId)) {
                messageLiked = true;
            }
        }
        cursor.close();
        if (messageFound && !messageLiked) {
            likedBy.add(accId);
            String likedByNew = ChatActions.joinWithComma(likedBy);
            ContentValues cv = new ContentValues();
            cv.put("likes", ++likes);
            if (!likedByNew.isEmpty()) {
                cv.put("likedby", likedByNew);
            }
            // The read matched messageId alone, but the write also requires the dialogue id to
            // match.
            database.update("messages", cv, "messageId = ? and dialogue = ?", new String[]{messageId, dialogueId});
        }
    }
}
