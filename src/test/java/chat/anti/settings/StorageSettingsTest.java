/*
 * Covers the storage settings screen. The first test saves another person's profile in the local
 * database under the current user. It clears the cached contacts through the screen and expects
 * the stored name to be gone, then taps the permissions entry and expects a request that includes
 * the camera. The second test taps clear and destroys the screen while it holds the database's
 * lock. It checks that the OK toast still appears afterwards.
 */
package chat.anti.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import chat.anti.AppTestBase;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.lite.R;
import chat.anti.model.Person;

import com.parse.ParseUser;

import java.util.Arrays;

/** Storage: clearing cached profiles and asking for the permissions again. */
public class StorageSettingsTest extends AppTestBase {

    @Test
    public void cachedProfilesAreClearedAndPermissionsRequested() throws Exception {
        ParseUser me = newUser("secret1");
        String uid = me.getObjectId();
        AntiChatDatabase database = AntiChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The profile belongs to another user id but is stored with the current uid as owner,
        // which is the kind of cached contact the clear entry removes.
        Person other = new Person();
        other.setUserId("someoneElse");
        other.setName("Somebody");
        database.saveProfile(other, uid);
        assertEquals("Somebody", database.loadProfile("someoneElse", uid).getName());

        SettingsStorageActivity activity = Robolectric.buildActivity(SettingsStorageActivity.class).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
        PreferenceFragmentCompat settings =
                (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

        settings.findPreference("clear_antichat_contacts").performClick();
        // The clear runs asynchronously and reports through the OK toast, so the database is
        // checked only after it appears.
        waitFor(() -> activity.getString(R.string.OK).equals(ShadowToast.getTextOfLatestToast()));
        // After the clear, loadProfile still returns an object, but its name is null.
        assertNull(database.loadProfile("someoneElse", uid).getName());

        settings.findPreference("request_permissions").performClick();
        // Only membership is checked, so the request may list other permissions next to CAMERA.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
    }

    @Test
    public void clearingContactsEndsWellAfterTheScreenIsLeft() throws Exception {
        newUser("secret1");
        AntiChatDatabase database = AntiChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The controller is kept so the screen can be paused, stopped and destroyed while the
        // clear is still waiting.
        ActivityController<SettingsStorageActivity> controller = Robolectric.buildActivity(SettingsStorageActivity.class).setup();
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
        PreferenceFragmentCompat settings =
                (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        synchronized (database) { // the delete waits for the database until the screen is gone
            settings.findPreference("clear_antichat_contacts").performClick();
            controller.pause().stop().destroy();
        }
        // The OK toast must appear even though the activity was destroyed before the delete could
        // run.
        waitFor(() -> controller.get().getString(R.string.OK).equals(ShadowToast.getTextOfLatestToast()));
    }
}
