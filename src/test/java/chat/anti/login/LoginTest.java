/*
 * Checks LoginActivity: login by username and by phone number, an empty and a wrong password, how
 * stored preferences fill the form, and the empty country code when no network country is known.
 * Each login test makes a user, logs out, types into the form with the base class's type helper
 * and clicks login. Success shows as a started MainSliderActivity, the current ParseUser and the
 * values written to the "prefs" shared preferences. The last two tests write "prefs" before
 * building the screen, because the screen reads them as it starts.
 */
package chat.anti.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import chat.anti.AppTestBase;
import chat.anti.activities.LoginActivity;
import chat.anti.activities.MainSliderActivity;
import chat.anti.lite.R;

public class LoginTest extends AppTestBase {

    @Test
    public void logInByUsername() throws Exception {
        ParseUser user = newUser("secret1");
        user.setEmail(user.getUsername() + "@example.com");
        // The user gets an e-mail and is saved before logging out; the login then goes by username
        // only.
        user.save();
        ParseUser.logOut();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The username is typed upper-cased, so the login has to match it regardless of case.
        type(login, R.id.usernamefield, user.getUsername().toUpperCase());
        type(login, R.id.passwordfield, "secret1");
        login.findViewById(R.id.loginbtn).performClick();

        // The started intent is kept and reused to build the main screen below.
        Intent main = nextStarted(login);
        assertEquals(MainSliderActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        SharedPreferences prefs = login.getSharedPreferences("prefs", 0);
        assertTrue(prefs.getBoolean("logged_in", false));
        assertTrue(prefs.getBoolean("autologin", false));
        assertEquals(user.getUsername(), prefs.getString("username", ""));
        // After one login, both the last username and the accounts list hold just this name.
        assertEquals(user.getUsername(), prefs.getString("accounts", ""));

        // the main screen keeps the user once it has fetched them from the server
        MainSliderActivity home = Robolectric.buildActivity(MainSliderActivity.class, main).setup().get();
        // A fixed pause lets the main screen's fetch of the user finish; had it dropped the user,
        // it would be finishing.
        pause(1500);
        assertFalse(home.isFinishing());
    }

    @Test
    public void logInByPhone() throws Exception {
        String local = localNumber();
        ParseUser user = newUser("secret2");
        // The stored phone is +1 followed by the national digits from localNumber, which the form
        // rebuilds from the picked country and the typed number.
        user.put("phone", "+1" + local);
        user.save();
        ParseUser.logOut();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // switchInput turns the form from username to phone input before the country is picked.
        login.findViewById(R.id.switchInput).performClick();
        pickUnitedStates(login);
        type(login, R.id.phonefield, local);
        type(login, R.id.passwordfield, "secret2");
        login.findViewById(R.id.loginbtn).performClick();

        assertEquals(MainSliderActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(user.getObjectId(), ParseUser.getCurrentUser().getObjectId());
        // The picked country is kept in prefs for later starts.
        assertEquals("United States", login.getSharedPreferences("prefs", 0).getString("country", ""));
    }

    /** A wrong password (101) shows its message and clears the field; an empty field sends nothing. */
    @Test
    public void wrongPasswordAndEmptyField() throws Exception {
        ParseUser user = newUser("secret3");
        ParseUser.logOut();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.usernamefield, user.getUsername());
        login.findViewById(R.id.loginbtn).performClick();
        // With the password field empty, the click must send nothing: once the main looper idles,
        // there is no toast and no started activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(login).getNextStartedActivity());

        type(login, R.id.passwordfield, "wrong");
        login.findViewById(R.id.loginbtn).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // The toast must be the WRONG_PASSWORD string, and the password field is emptied for a new
        // try.
        assertEquals(login.getString(R.string.WRONG_PASSWORD), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) login.findViewById(R.id.passwordfield)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
        // The failed attempt leaves nobody logged in.
        assertNull(ParseUser.getCurrentUser());
    }

    /** The remembered login fills the form: a phone login in phone mode; "stick to main account" the first account. */
    @Test
    public void rememberedAccounts() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
        // A stored username made only of digits, together with a stored country, makes the screen
        // start in phone mode.
        prefs.edit().putString("country", "United States").putString("username", "12025550143").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.number_layout).getVisibility());
        // The phone field is compared with every non-digit removed, since the screen may format
        // the number.
        assertEquals("2025550143", ((EditText) login.findViewById(R.id.phonefield)).getText().toString().replaceAll("[^0-9]", ""));

        // With the username removed and stick_to_mainacc set, the first entry of the
        // comma-separated accounts list fills the username field and a toast says so.
        prefs.edit().remove("username").putString("accounts", "firstacc,secondacc").commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
        intent.putExtra("stick_to_mainacc", true);
        login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("firstacc", ((EditText) login.findViewById(R.id.usernamefield)).getText().toString());
        assertEquals(login.getString(R.string.STICK_TO_ONE_ACCOUNT), ShadowToast.getTextOfLatestToast());
    }

    /**
     * No mobile network (empty network country) and no stored country: nothing is preselected, a remembered
     * username stays a username, the picker's top row selects nothing.
     */
    @Test
    public void noNetworkCountryPreselectsNothing() throws Exception {
        // Only a username is stored and no country, so the code field stays empty while the
        // username shows.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("username", "someone").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText code = (EditText) login.findViewById(R.id.country_code);
        assertEquals("", code.getText().toString());
        assertEquals("someone", ((EditText) login.findViewById(R.id.usernamefield)).getText().toString());
        code.performClick();
        // Clicking the code field opens the country picker as an alert; clicking its row 0 must
        // leave the code empty.
        ListView list = (ListView) latestAlert().findViewById(R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("", code.getText().toString());
    }
}
