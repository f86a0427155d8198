/*
 * Checks the two ways to the login screen: the logout entry in SettingsSecurityActivity, and
 * MainSliderActivity opened with nobody logged in. The logout test first links the current
 * installation to the user, then clicks the preference. It checks the started LoginActivity, the
 * cleared current user and the login flags in "prefs", and polls the server until the installation
 * no longer has a user.
 */
package chat.anti.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import chat.anti.AppTestBase;
import chat.anti.activities.LoginActivity;
import chat.anti.activities.MainSliderActivity;
import chat.anti.settings.SettingsSecurityActivity;

public class LogoutTest extends AppTestBase {

    /**
     * Holds the intent caught inside the waitFor lambda; it is a field because a lambda cannot
     * assign a local variable.
     */
    private Intent next;

    /** "Log out" in the security settings: the user and the installation's link are gone, the login screen shows. */
    @Test
    public void logOutFromSettings() throws Exception {
        ParseUser user = newUser("secret5");
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // The installation is saved with its user pointer, so the server holds a link for the
        // logout to remove.
        installation.put("user", user);
        installation.save();
        final String installationId = installation.getObjectId();

        final SettingsSecurityActivity settings = Robolectric.buildActivity(SettingsSecurityActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The fragment is found in the content view and the click goes to its tree handler, as a
        // tap on the logout entry would.
        fragment.onPreferenceTreeClick(fragment.findPreference("logout"));

        waitFor(() -> (next = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        // A default of true means the check fails unless each flag was written as false.
        assertFalse(settings.getSharedPreferences("prefs", 0).getBoolean("logged_in", true));
        assertFalse(settings.getSharedPreferences("prefs", 0).getBoolean("autologin", true));
        // The raw installation JSON is polled until "user" no longer appears, since the unlink may
        // land after the screen change.
        waitFor(() -> !master("GET", "installations/" + installationId, null).contains("\"user\""));
    }

    /** Nobody logged in: the main screen sends to the login screen. */
    @Test
    public void mainScreenWithoutUserShowsLogin() throws Exception {
        MainSliderActivity home = Robolectric.buildActivity(MainSliderActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
