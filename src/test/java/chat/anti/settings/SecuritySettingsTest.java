/*
 * Exercises the privacy and security screen through a controller field that open() sets, so each
 * test calls open() before it uses controller. Server state is read back through serverUser and
 * searched as JSON text. Blocks are made with the BlockPrivate cloud function. The tests cover the
 * blocked-user list, unblocking everyone, the minimum karma rule for private chats, and the
 * random-chat and delete flags saved on pause. They also cover the password prompt and photo rule
 * stored locally, archiving and recovering chats, and the logged-out case, where tapping entries
 * must show no toast.
 */
package chat.anti.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import chat.anti.AppTestBase;
import chat.anti.helpers.AntiChatDatabase;
import chat.anti.lite.R;
import chat.anti.model.Conversation;

import com.parse.ParseCloud;
import com.parse.ParseUser;

import java.util.Collections;
import java.util.Date;

/** Privacy and security: password prompt, chats, blocks, who may write, account flags. */
public class SecuritySettingsTest extends AppTestBase {

    /**
     * Kept in a field so that later lifecycle calls such as pause and resume act on the same
     * activity open() created.
     */
    private ActivityController<SettingsSecurityActivity> controller;

    private PreferenceFragmentCompat open() throws Exception {
        controller = Robolectric.buildActivity(SettingsSecurityActivity.class).setup();
        waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
        // The fragment may not be attached right after setup, hence the wait before the cast.
        return (PreferenceFragmentCompat) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static String serverUser(ParseUser user) throws Exception {
        return master("GET", "users/" + user.getObjectId(), null);
    }

    /**
     * Builds the fragment for a blocked array holding exactly that one id, so the match fails if
     * the array is empty or holds other ids as well.
     */
    private static String blocked(ParseUser user) throws Exception {
        return "\"blocked\":[\"" + user.getObjectId() + "\"]";
    }

    @Test
    public void aBlockedUserShowsInTheListAndCanBeUnblocked() throws Exception {
        ParseUser other = newUser("secret1");
        // The block is checked on me, the later-created user, so the cloud call must run as that
        // user.
        ParseUser me = newUser("secret1");
        ParseCloud.callFunction("BlockPrivate", Collections.singletonMap("blockedId", other.getObjectId()));
        assertTrue(serverUser(me).contains(blocked(other)));

        open().findPreference("unblock_users").performClick();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(BlockedUsersActivity.class.getName(), next.getComponent().getClassName());
        // The list screen is built from the very intent the settings screen started, so any extras
        // it put there reach the activity.
        BlockedUsersActivity blockedList = Robolectric.buildActivity(BlockedUsersActivity.class, next).setup().get();
        ListView list = (ListView) blockedList.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // The row is built straight from the adapter, so its buttons can be clicked without laying
        // out the list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(other.getUsername(), ((TextView) row.findViewById(R.id.username)).getText().toString());

        row.findViewById(R.id.unblock).performClick();
        // After unblocking, the id must vanish from the record entirely; the same row then shows
        // its block button, and a tap on it brings back the one-entry array.
        waitFor(() -> !serverUser(me).contains(other.getObjectId()));
        assertEquals(View.VISIBLE, row.findViewById(R.id.block).getVisibility());

        row.findViewById(R.id.block).performClick();
        waitFor(() -> serverUser(me).contains(blocked(other)));
    }

    @Test
    public void unblockPrivatesClearsEveryBlock() throws Exception {
        ParseUser other = newUser("secret1");
        ParseUser me = newUser("secret1");
        ParseCloud.callFunction("BlockPrivate", Collections.singletonMap("blockedId", other.getObjectId()));

        open().findPreference("unblock_privates").performClick();
        // The toast text is the signal that the bulk unblock is done; only then is the server
        // record checked.
        waitFor(() -> controller.get().getString(R.string.UNBLOCKED_USERS).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(serverUser(me).contains(other.getObjectId()));
    }

    @Test
    public void aMinKarmaAboveTheUsersKarmaIsRefused() throws Exception {
        ParseUser me = newUser("secret1");
        // A rating of 50 makes the requested minimum of 100 too high.
        master("PUT", "users/" + me.getObjectId(), "{\"rating\":50}");
        PreferenceFragmentCompat settings = open();

        settings.findPreference("who_can_private").performClick();
        waitFor(() -> latestAlert() != null);
        AlertDialog ask = latestAlert();
        EditText minKarma = (EditText) ask.findViewById(R.id.minKarmaField);
        minKarma.setText("100");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A refused value leaves a new alert showing, resets the field to the user's rating of 50
        // and writes nothing to the server.
        assertTrue(latestAlert() != ask);
        assertEquals("50", minKarma.getText().toString());
        assertFalse(serverUser(me).contains("minKarma"));

        // A second try with 30, which is below the rating of 50, is accepted and stored as
        // minKarma 30.
        settings.findPreference("who_can_private").performClick();
        waitFor(() -> latestAlert().findViewById(R.id.minKarmaField) != null);
        ask = latestAlert();
        ((EditText) ask.findViewById(R.id.minKarmaField)).setText("30");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> serverUser(me).contains("\"minKarma\":30"));
    }

    @Test
    public void randomChatAndDeleteAccountFlagsAreSavedOnLeaving() throws Exception {
        ParseUser me = newUser("secret1");
        PreferenceFragmentCompat settings = open();
        settings.findPreference("allow_random_chats").performClick();
        settings.findPreference("delete_acc").performClick();
        // Both flags are written when the screen pauses, so the wait follows the pause; after
        // resume, a second tap on each must store false.
        controller.pause();
        waitFor(() -> serverUser(me).contains("\"getRandoms\":true") && serverUser(me).contains("\"delete\":true"));

        controller.resume();
        settings.findPreference("allow_random_chats").performClick();
        settings.findPreference("delete_acc").performClick();
        controller.pause();
        waitFor(() -> serverUser(me).contains("\"getRandoms\":false") && serverUser(me).contains("\"delete\":false"));
    }

    @Test
    public void entriesThatNeedTheUserDoNothingBeforeItLoads() throws Exception {
        // With no logged-in user, none of the three entries may show a toast, even after the
        // pause.
        ParseUser.logOut();
        PreferenceFragmentCompat settings = open();
        settings.findPreference("recover_chats").performClick();
        settings.findPreference("archive_all_chats").performClick();
        settings.findPreference("delete_acc").performClick();
        controller.pause();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordPromptAndPhotoRuleAreStored() throws Exception {
        newUser("secret1");
        PreferenceFragmentCompat settings = open();
        android.content.SharedPreferences prefs = controller.get().getSharedPreferences("prefs", 0);
        settings.findPreference("ask_password").performClick();
        assertTrue(prefs.getBoolean("ask_password", false));
        settings.findPreference("ask_password").performClick();
        assertFalse(prefs.getBoolean("ask_password", true));
        // Turning the password prompt off must leave autologin set to true.
        assertTrue(prefs.getBoolean("autologin", false));

        settings.findPreference("allow_photos").performClick();
        AlertDialog photos = latestAlert();
        photos.findViewById(R.id.la_allow).performClick();
        photos.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing the allow option and confirming stores only_allowed_photos as true.
        assertTrue(prefs.getBoolean("only_allowed_photos", false));
    }

    @Test
    public void archiveAndRecoverChats() throws Exception {
        ParseUser me = newUser("secret1");
        String uid = me.getObjectId();
        AntiChatDatabase database = AntiChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.saveDialogue(new Conversation("chatOne", uid, "", "hi", "chatOne", false, false,
                new Date(), me.getUsername(), new Date(), 1L), true, uid);
        // A blocked dialogue gives recover_chats something to clear.
        database.blockDialogue("chatTwo", uid);
        PreferenceFragmentCompat settings = open();

        settings.findPreference("recover_chats").performClick();
        // Recovering reports at once, so it needs no wait; archiving reports later, hence the wait
        // on the OK toast.
        assertEquals(controller.get().getString(R.string.CHATS_RESET), ShadowToast.getTextOfLatestToast());
        assertTrue(database.loadBlockedDialogues(uid).isEmpty());

        settings.findPreference("archive_all_chats").performClick();
        waitFor(() -> controller.get().getString(R.string.OK).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(database.loadUserDialogues(uid, false).isEmpty());
    }

    @Test
    public void archivingEndsWellAfterTheScreenIsLeft() throws Exception {
        newUser("secret1");
        AntiChatDatabase database = AntiChatDatabase.getInstance(RuntimeEnvironment.getApplication());
        PreferenceFragmentCompat settings = open();
        synchronized (database) { // the archive's delete waits for the database until the screen is gone
            settings.findPreference("archive_all_chats").performClick();
            controller.pause().stop().destroy();
        }
        // The OK toast must still appear after the activity is destroyed, once the lock is
        // released at the end of the block.
        waitFor(() -> controller.get().getString(R.string.OK).equals(ShadowToast.getTextOfLatestToast()));
    }
}
