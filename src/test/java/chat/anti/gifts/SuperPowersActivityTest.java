/*
 * Exercises SuperPowersActivity, the screen that grants super powers (isVIP with a vipExpDate) for
 * karma, sells them and shows their settings. open makes a user, writes the given fields to its
 * server record, fetches them into the cached user, and only then builds the screen, so each test
 * starts from a chosen server state. The tests cover four cases: a one-week trial bought for ₭10
 * 000 with its toggles saved on leaving, a trial refused for short karma, an expired user who can
 * neither subscribe nor restore, and priority support opening a support chat.
 */
package chat.anti.gifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import chat.anti.AppTestBase;
import chat.anti.activities.ConversationActivity;
import chat.anti.activities.SuperPowersActivity;
import chat.anti.lite.R;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;

public class SuperPowersActivityTest extends AppTestBase {

    private static JSONObject me() throws Exception {
        // The current user's server record is read on each call, so each assertion sees the latest
        // saved state.
        return new JSONObject(master("GET", "users/" + ParseUser.getCurrentUser().getObjectId(), null));
    }

    /** A new user whose server record gets the given fields, then the super powers screen. */
    private static SuperPowersActivity open(String fields) throws Exception {
        ParseUser user = newUser("secret1");
        master("PUT", "users/" + user.getObjectId(), fields);
        // fetch is needed because the screen built next reads these fields from the cached user.
        user.fetch();
        return Robolectric.buildActivity(SuperPowersActivity.class).setup().get();
    }

    private static String text(SuperPowersActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void trialForKarmaTurnsSuperPowersOnAndKeepsTheToggles() throws Exception {
        final SuperPowersActivity activity = open("{\"rating\":12000}");
        // The trial button's label ends with the price, written with a space as thousands
        // separator.
        assertTrue(text(activity, R.id.try_sp).endsWith("₭10 000"));

        activity.findViewById(R.id.try_sp).performClick();
        waitFor(() -> activity.findViewById(R.id.superpowers_settings).getVisibility() == View.VISIBLE);

        assertTrue(text(activity, R.id.sp_status_text).startsWith("Super powers are active until"));
        assertEquals(View.GONE, activity.findViewById(R.id.buySPbuttons).getVisibility());
        assertTrue(me().getBoolean("isVIP"));
        // antiKarma goes from 0 to 10000, the trial's price.
        assertEquals(10000, me().getInt("antiKarma"));
        // The expiry must fall between seven days less a minute and seven days from now; the
        // minute allows for the time between the purchase and this check.
        long week = Instant.parse(me().getJSONObject("vipExpDate").getString("iso")).toEpochMilli() - System.currentTimeMillis();
        assertTrue(week > 7 * 86400000L - 60000 && week <= 7 * 86400000L); // the week the screen offers

        ((CheckBox) activity.findViewById(R.id.sp_blessing_option)).performClick();
        ((CheckBox) activity.findViewById(R.id.sp_chathighlight)).performClick();
        // The blessing and chat highlight boxes were ticked; leaving with back saves the toggles,
        // so the test polls for blessed before reading the others.
        activity.onBackPressed();
        waitFor(() -> me().optBoolean("blessed"));
        assertTrue(me().getBoolean("highlightPrivates"));
        // doubleKarma was not touched and must stay off; optBoolean gives false when the field is
        // absent.
        assertFalse(me().optBoolean("doubleKarma"));
    }

    @Test
    public void trialWithoutEnoughKarmaIsRefused() throws Exception {
        // Available karma is rating minus antiKarma: 12000 − 3000 = 9000, below the 10000 price,
        // which the alert shows as ₭9000 / ₭10000.
        final SuperPowersActivity activity = open("{\"rating\":12000,\"antiKarma\":3000}");

        activity.findViewById(R.id.try_sp).performClick();
        waitFor(() -> latestAlert() != null);

        assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("₭9000 / ₭10000"));
        assertFalse(me().getBoolean("isVIP"));
        // No powers were granted, so the buy buttons stay shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buySPbuttons).getVisibility());
    }

    @Test
    public void expiredUserCannotSubscribeOrRestoreWithoutPaying() throws Exception {
        // isVIP is true but the expiry has passed, so the screen shows the user as expired.
        final SuperPowersActivity activity = open("{\"isVIP\":true,\"vipExpDate\":{\"__type\":\"Date\",\"iso\":\"2020-01-01T00:00:00.000Z\"}}");
        assertTrue(text(activity, R.id.sp_status_text).startsWith("Super powers expired on")); // and ended:
        assertEquals(View.GONE, activity.findViewById(R.id.superpowers_settings).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buySPbuttons).getVisibility());

        // The sp1m_layout plan and then restore are clicked; neither may open a store screen, and
        // restore ends with the "No results" toast.
        activity.findViewById(R.id.sp1m_layout).performClick();
        activity.findViewById(R.id.sp_restore_button).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("No results", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The server's isVIP, true at the start, now reads false.
        assertFalse(me().getBoolean("isVIP"));
    }

    @Test
    public void prioritySupportOpensTheSupportChat() throws Exception {
        final SuperPowersActivity activity = open("{\"isVIP\":true,\"vipExpDate\":{\"__type\":\"Date\",\"iso\":\"2099-01-01T00:00:00.000Z\"}}");
        // Settings show only for an active user, so waiting for them means the screen has read the
        // status.
        waitFor(() -> activity.findViewById(R.id.superpowers_settings).getVisibility() == View.VISIBLE);

        activity.findViewById(R.id.priority_support).performClick();
        // The support chat is set up before the activity starts, so the started intent is polled
        // for.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        // The dialogueId extra names a Dialogues record founded by the current user with "Support"
        // as guest name.
        JSONObject support = new JSONObject(master("GET", "classes/Dialogues/" + chat.getStringExtra("dialogueId"), null));
        assertEquals(ParseUser.getCurrentUser().getObjectId(), support.getString("founderId"));
        assertEquals("Support", support.getString("guestname"));
    }
}
