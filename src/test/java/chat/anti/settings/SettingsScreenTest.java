/*
 * Checks the main settings list. A table maps each preference key to the activity its tap must
 * start, with extra checks on the profile's userId and the help page link. The test also checks
 * the warranty alert's title and that the theme toggle writes its light label to both the title
 * and "prefs". A second test counts taps on the version menu item to reach the secret menu.
 */
package chat.anti.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.Robolectric;

import chat.anti.AppTestBase;
import chat.anti.activities.Accesories;
import chat.anti.activities.MessageColorActivity;
import chat.anti.activities.MyLanguagesActivity;
import chat.anti.activities.Profile;
import chat.anti.activities.SuperPowersActivity;
import chat.anti.activities.WebViewActivity;
import chat.anti.lite.R;

import com.parse.ParseUser;

/** The main settings list: every entry opens its screen, the theme toggle, the secret menu. */
public class SettingsScreenTest extends AppTestBase {

    /**
     * Waits until the content container holds a fragment and returns it as the preference fragment
     * the tests click through.
     */
    private static PreferenceFragmentCompat settingsOf(SettingsActivity activity) throws Exception {
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        ParseUser user = newUser("secret1");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat settings = settingsOf(activity);
        // Each row pairs a preference key with the activity class its click must start; the three
        // web pages all share WebViewActivity.
        Object[][] entries = {
                {"my_profile", Profile.class}, {"my_super_powers", SuperPowersActivity.class},
                {"user_settings", UserSettings.class}, {"accesories", Accesories.class},
                {"my_link", SettingsMylinkActivity.class}, {"storage", SettingsStorageActivity.class},
                {"notifications", SettingsNotificationsActivity.class}, {"me_colors", MessageColorActivity.class},
                {"languages", MyLanguagesActivity.class}, {"privacy_security", SettingsSecurityActivity.class},
                {"questions", WebViewActivity.class}, {"rules_agreement", WebViewActivity.class},
                {"privacy_policy", WebViewActivity.class}};
        for (Object[] entry : entries) {
            settings.findPreference((String) entry[0]).performClick();
            // getNextStartedActivity removes the recorded intent, so each pass of the loop sees
            // only the intent its own click started.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // The key serves as the assertion message, so a failure names the entry that went
            // wrong.
            assertEquals((String) entry[0], ((Class<?>) entry[1]).getName(), next.getComponent().getClassName());
            // The profile entry must pass the current user's id under "userId".
            if (entry[0].equals("my_profile")) assertEquals(user.getObjectId(), next.getStringExtra("userId"));
            if (entry[0].equals("questions")) assertTrue(next.getStringExtra("link").endsWith("/tutorial.htm"));
        }

        settings.findPreference("warranty").performClick();
        assertEquals(activity.getString(R.string.WARRANTY_TITLE),
                shadowOf(latestAlert()).getTitle().toString());

        // One tap from the starting state must switch to the light label, both on screen and in
        // the stored "theme_toggle" value.
        settings.findPreference("theme_toggle").performClick();
        String light = activity.getString(R.string.theme_toggle_light);
        assertEquals(light, settings.findPreference("theme_toggle").getTitle().toString());
        assertEquals(light, activity.getSharedPreferences("prefs", 0).getString("theme_toggle", null));
    }

    @Test
    public void twentyFiveTapsOnTheVersionOpenTheSecretMenu() throws Exception {
        newUser("secret1");
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Twenty-four taps start nothing and the twenty-fifth starts SecretMenuActivity, so the
        // threshold is exactly 25.
        for (int i = 0; i < 24; i++) shadowOf(activity).clickMenuItem(R.id.version);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).clickMenuItem(R.id.version);
        assertEquals(SecretMenuActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
