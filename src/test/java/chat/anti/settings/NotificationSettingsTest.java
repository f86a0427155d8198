/*
 * Covers the notification settings screen, with a shared helper that waits for its preference
 * fragment. One test flips the group-push and sound check boxes. After a pause it expects the
 * server's installation record and the local "prefs" store to hold both as false. The other test
 * seeds three chats in the local database and picks one entry in the group ignore dialog and one
 * in the private one. It expects the stored "ignored_pushes" list to grow across both dialogs, not
 * to be replaced.
 */
package chat.anti.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import chat.anti.AppTestBase;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;
import chat.anti.model.Conversation;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Push flags on the installation, sound and vibration, and the per-chat ignore list. */
public class NotificationSettingsTest extends AppTestBase {

    /**
     * Polls until the activity's content container holds a fragment, then returns it cast to a
     * preference fragment; both tests go through this before touching any preference.
     */
    private static PreferenceFragmentCompat settingsOf(ActivityController<SettingsNotificationsActivity> controller) throws Exception {
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void aSwitchedOffFlagLandsOnTheInstallation() throws Exception {
        newUser("secret1");
        ActivityController<SettingsNotificationsActivity> controller =
                Robolectric.buildActivity(SettingsNotificationsActivity.class).setup();
        PreferenceFragmentCompat settings = settingsOf(controller);

        // Each click toggles a check box; the assertions below expect both to end up false, so
        // both must start checked.
        settings.findPreference("notifications_group_enabled").performClick();
        settings.findPreference("notifications_sound_enabled").performClick();
        assertFalse(((CheckBoxPreference) settings.findPreference("notifications_group_enabled")).isChecked());
        // Pausing is the step the test relies on to write the flags out; the server and local
        // checks only come after it.
        controller.pause();

        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // The installation has no object id until it has been saved, so the id is checked before
        // it is used in the request path.
        waitFor(() -> installation.getObjectId() != null
                && master("GET", "installations/" + installation.getObjectId(), null).contains("\"groupPushes\":false"));
        // The default is true, so a missing key fails the check just as a stored true would.
        assertFalse(controller.get().getSharedPreferences("prefs", 0).getBoolean("notif_group", true));
        assertFalse(controller.get().getSharedPreferences("prefs", 0).getBoolean("notif_sound", true));
    }

    @Test
    public void chatsMutedInEitherListStayIgnored() throws Exception {
        ParseUser user = newUser("secret1");
        AntiChatDatabase database = AntiChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Ids starting with "private" get private flag 1 and the rest get 0, so the group dialog
        // should list two chats and the private dialog one.
        for (String id : Arrays.asList("groupOne", "groupTwo", "privateOne")) {
            Conversation chat = new Conversation(id, user.getObjectId(), "", "hi", id, false, false,
                    new Date(), user.getUsername(), new Date(), 1L);
            chat.setPrivateFlag(id.startsWith("private") ? 1 : 0);
            database.saveDialogue(chat, true, user.getObjectId());
        }
        ActivityController<SettingsNotificationsActivity> controller =
                Robolectric.buildActivity(SettingsNotificationsActivity.class).setup();
        PreferenceFragmentCompat settings = settingsOf(controller);

        settings.findPreference("group_select").performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        // The test does not rely on the dialog's row order: if row 0 holds groupTwo it clicks row
        // 0, otherwise row 1.
        int row = ((Conversation) list.getItemAtPosition(0)).getChatId().equals("groupTwo") ? 0 : 1;
        list.performItemClick(null, row, 0);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the positive button before the stored map
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<?> ignored = (List<?>) AppHelper.loadMap(controller.get(), "ignored_pushes").get("ignored_pushes");
        assertEquals(Arrays.asList("groupTwo"), ignored);

        settings.findPreference("private_select").performClick();
        // A dialog object different from the first one means the private dialog has opened.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        Dialog privateDialog = ShadowDialog.getLatestDialog();
        ListView privateList = (ListView) privateDialog.findViewById(R.id.list);
        assertEquals(1, privateList.getCount());
        privateList.performItemClick(null, 0, 0);
        ((AlertDialog) privateDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ignored = (List<?>) AppHelper.loadMap(controller.get(), "ignored_pushes").get("ignored_pushes");
        // The private pick is appended after the earlier group pick, giving groupTwo then
        // privateOne.
        assertEquals(Arrays.asList("groupTwo", "privateOne"), ignored);

        settings.findPreference("group_select").performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != privateDialog);
        ListView again = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The reopened group dialog must report getSelected() false for the row at the index
        // clicked earlier.
        assertFalse(((Conversation) again.getItemAtPosition(row)).getSelected());
    }
}
