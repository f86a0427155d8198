/*
 * Tests the user settings screen, which edits the username, e-mail and phone. open() waits until
 * the loaded username shows in its field, and finished() moves the looper clock so the delayed
 * close can run. Saves are checked against the server record and the local "prefs" values. The
 * tests also cover the refusal paths, the password confirmation needed when the user has an
 * e-mail, and a load that first fails and is then retried.
 */
package chat.anti.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import chat.anti.AppTestBase;
import chat.anti.lite.R;
import chat.anti.model.Country;

import com.parse.ParseUser;

import java.util.UUID;

/** Editing the username, e-mail and phone number. */
public class UserSettingsTest extends AppTestBase {

    /**
     * Returns "n" followed by the first ten hex characters of a random dashless UUID: eleven
     * lower-case characters that start with a letter, so a name made with it is unique on each
     * run.
     */
    private static String unique() {
        return "n" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /**
     * Seeing the user's name in the field shows the user has loaded; tests must not edit fields
     * before this.
     */
    private static UserSettings open(ParseUser user) throws Exception {
        ActivityController<UserSettings> controller = Robolectric.buildActivity(UserSettings.class).setup();
        UserSettings activity = controller.get();
        EditText username = (EditText) activity.findViewById(R.id.usernamefield);
        waitFor(() -> user.getUsername().equals(username.getText().toString()));
        return activity;
    }

    /** The screen closes through a 1 ms delayed post: the paused looper's clock must move on. */
    private static boolean finished(UserSettings activity) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        return activity.isFinishing();
    }

    /**
     * Returns the server's copy of the user as text, which the assertions search for exact key and
     * value pairs.
     */
    private static String serverUser(ParseUser user) throws Exception {
        return master("GET", "users/" + user.getObjectId(), null);
    }

    @Test
    public void changedUsernameEmailAndPhoneAreSavedOnTheServer() throws Exception {
        ParseUser user = newUser("secret1");
        // The accounts list holds two names; after a rename the test expects the second to be
        // replaced and the first kept.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putString("accounts", "someoneelse," + user.getUsername()).commit();
        UserSettings activity = open(user);
        String name = unique();

        activity.findViewById(R.id.country_code).performClick();
        ListView countries = (ListView) latestAlert().findViewById(R.id.list);
        // Scans the country dialog for the US entry and skips null rows; if none matches, nothing
        // is clicked.
        for (int i = 0; i < countries.getCount(); i++) {
            Country country = (Country) countries.getItemAtPosition(i);
            if (country != null && "US".equals(country.getIsoCode())) {
                shadowOf(countries).performItemClick(i);
                break;
            }
        }
        EditText phone = (EditText) activity.findViewById(R.id.phonefield);
        // Ten digits: "201", a digit from 2 to 9, then six zero-padded digits. For example 5 and
        // 4217 give "2015004217", which shows as "201-500-4217" and is saved as "+12015004217".
        String number = "201" + (2 + new java.util.Random().nextInt(8)) + String.format("%06d", new java.util.Random().nextInt(1000000));
        phone.setText(number);
        assertEquals(number.substring(0, 3) + "-" + number.substring(3, 6) + "-" + number.substring(6),
                phone.getText().toString().trim());

        ((EditText) activity.findViewById(R.id.usernamefield)).setText(name.toUpperCase());
        ((EditText) activity.findViewById(R.id.emailfield)).setText(name + "@mail.test");
        activity.findViewById(R.id.okbutton).performClick();
        // The screen closes only after a successful save, so the server is read only once it is
        // finishing.
        waitFor(() -> finished(activity));

        String saved = serverUser(user);
        assertTrue(saved, saved.contains("\"username\":\"" + name + "\""));
        assertTrue(saved, saved.contains("\"email\":\"" + name + "@mail.test\""));
        assertTrue(saved, saved.contains("\"phone\":\"+1" + number + "\""));
        assertEquals(name, activity.getSharedPreferences("prefs", 0).getString("username", null));
        assertEquals("someoneelse," + name, activity.getSharedPreferences("prefs", 0).getString("accounts", null));
    }

    @Test
    public void aSavedPhoneIsShownWithItsCountryWhenNoneIsDetected() throws Exception {
        ParseUser user = newUser("secret1");
        master("PUT", "users/" + user.getObjectId(), "{\"phone\":\"+12015550123\"}");
        UserSettings activity = open(user);
        // With a saved +1 number and no detected country, the country field must end with "+1".
        assertTrue(((EditText) activity.findViewById(R.id.country_code)).getText().toString().endsWith("+1"));
    }

    @Test
    public void aFailedUserLoadIsTriedAgainAfterAPause() throws Exception {
        ParseUser user = newUser("secret1");
        // Logging out before the screen opens makes its first user load fail; logging back in lets
        // a later attempt succeed.
        ParseUser.logOut();
        UserSettings activity = Robolectric.buildActivity(UserSettings.class).setup().get();
        ParseUser.logIn(user.getUsername(), "secret1");
        EditText username = (EditText) activity.findViewById(R.id.usernamefield);
        waitFor(() -> {
            // Each poll moves the paused looper on by one second, so a delayed retry gets a chance
            // to run.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            return user.getUsername().equals(username.getText().toString());
        });
    }

    @Test
    public void shortUsernameAndBadEmailAreRefused() throws Exception {
        ParseUser user = newUser("secret1");
        UserSettings activity = open(user);
        EditText username = (EditText) activity.findViewById(R.id.usernamefield);
        EditText email = (EditText) activity.findViewById(R.id.emailfield);

        // "abc" has three characters and is refused as too short, while the e-mail is valid, so
        // only the username check triggers.
        username.setText("abc");
        email.setText("abc@mail.test");
        activity.findViewById(R.id.okbutton).performClick();
        assertEquals(activity.getString(R.string.USERNAME_TOO_SHORT),
                shadowOf(latestAlert()).getMessage().toString());

        username.setText(unique());
        // With a valid unique name, the address without "@" hits the e-mail check.
        email.setText("not-an-address");
        activity.findViewById(R.id.okbutton).performClick();
        assertEquals(activity.getString(R.string.EMAIL_INVALID),
                shadowOf(latestAlert()).getMessage().toString());

        // Neither refusal may close the screen or change the server's username.
        assertFalse(activity.isFinishing());
        assertTrue(serverUser(user).contains("\"username\":\"" + user.getUsername() + "\""));
    }

    @Test
    public void aUserWithAnEmailMustConfirmThePassword() throws Exception {
        ParseUser user = newUser("secret1");
        String oldName = unique();
        // Saving an e-mail on the user is what makes the screen ask for the password before it
        // saves.
        user.setEmail(oldName + "@mail.test");
        user.save();
        UserSettings activity = open(user);
        String name = unique();
        ((EditText) activity.findViewById(R.id.usernamefield)).setText(name);

        activity.findViewById(R.id.okbutton).performClick();
        AlertDialog ask = latestAlert();
        ((EditText) shadowOf(ask).getView()).setText("wrong1");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.WRONG_PASSWORD).equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password shows WRONG_PASSWORD and leaves the server's username unchanged; a
        // second try with the right password saves the new name.
        assertTrue(serverUser(user).contains("\"username\":\"" + user.getUsername() + "\""));

        activity.findViewById(R.id.okbutton).performClick();
        ask = latestAlert();
        ((EditText) shadowOf(ask).getView()).setText("secret1");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> finished(activity));
        assertTrue(serverUser(user).contains("\"username\":\"" + name + "\""));
    }
}
