package chat.anti;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseTestReset;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import chat.anti.activities.ConversationActivity;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;
import chat.anti.model.Country;

import com.parse.ParseUser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Runs the real application (MainApplication from the manifest) against the stand-in servers
 * that stubs/server/run.sh starts.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {

    @Before
    public void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void resetParse() {
        // the progress dialog is kept in a static field, which the next test's application shares
        AppHelper.hideProgress(null);
        ParseTestReset.reset();
    }

    /** The latest alert shown to the user; progress dialogs (AlertDialogs too) are passed over. */
    public static AlertDialog latestAlert() {
        AlertDialog latest = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) latest = (AlertDialog) dialog;
        }
        return latest;
    }

    /** Signs a new user up on the stand-in server through the SDK; it becomes the current user. */
    public static ParseUser newUser(String password) throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername("u" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        user.setPassword(password);
        user.signUp();
        return user;
    }

    /** Calls the stand-in Parse server's REST API with the master key; answers the body. */
    public static String master(String method, String path, String json) throws Exception {
        return rest(method, path, json, "X-Parse-Master-Key", "stub-master-key");
    }

    /** Calls a cloud function as the user with that session token (another client); answers the body. */
    public static String callAs(String sessionToken, String function, String json) throws Exception {
        return rest("POST", "functions/" + function, json, "X-Parse-Session-Token", sessionToken);
    }

    private static String rest(String method, String path, String json, String authHeader, String auth) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "Z1ZGbkl0RXJjczp3ODR0NUtDeTFEeEJPa0VLa3BOZEVHbXNIcmhaNg");
        c.setRequestProperty(authHeader, auth);
        c.setRequestProperty("Content-Type", "application/json");
        if (json != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : "";
        }
    }

    /** Opens a chat as a tap in the chat list does, once the chat list has stored it. */
    public static ConversationActivity openFromTheList(String dialogueId) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("dialogueId", dialogueId);
        String me = ParseUser.getCurrentUser().getObjectId();
        AntiChatDatabase db = AntiChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        db.syncDialogues(null, Collections.singletonList((ParseObject) ParseCloud.callFunction("getChat", params)), me);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppHelper.openChat(db.loadDialogue(dialogueId, me).get(0), host);
        return Robolectric.buildActivity(ConversationActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /** Waits for the screen the activity starts next. */
    public static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A local number of the United States that nobody has used yet. */
    public static String localNumber() {
        return "20" + (10000000 + new Random().nextInt(89999999));
    }

    /** Picks the United States in the screen's country dialog. */
    public static void pickUnitedStates(Activity activity) {
        pickCountry(activity, "US");
    }

    /** Picks the country with this ISO code in the screen's country dialog. */
    public static void pickCountry(Activity activity, String isoCode) {
        activity.findViewById(R.id.country_code).performClick();
        ListView list = (ListView) latestAlert().findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (isoCode.equals(((Country) list.getItemAtPosition(i)).getIsoCode())) {
                list.performItemClick(list.getChildAt(0), i, i);
                break;
            }
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Lets the main looper run for that long. */
    public static void pause(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Idles the main looper (where the SDK's callbacks arrive) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
