/*
 * Drives SendGiftActivity for a rose, paid either in karma or through the store. openGifts makes a
 * sender whose server "rating" is set to the given karma, then opens the gift screen with the
 * dialogue, from_private and receiversId extras. The tests check four cases. A paid gift moves
 * rating and a rose to the receiver, sets the sender's antiKarma and stores one gift message.
 * Short karma is refused with an alert. A store purchase ends with nothing changed. A send to a
 * deleted receiver fails with a toast.
 */
package chat.anti.gifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import chat.anti.AppTestBase;
import chat.anti.activities.SendGiftActivity;
import chat.anti.lite.R;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

public class SendGiftActivityTest extends AppTestBase {

    private static JSONObject user(String id) throws Exception {
        // The server record is read fresh on each call, so assertions see server state rather than
        // a cached ParseUser.
        return new JSONObject(master("GET", "users/" + id, null));
    }

    /** The current user (with the given karma) opens the gift page for a fresh chat with a new receiver. */
    private static SendGiftActivity openGifts(String receiverId, int karma) throws Exception {
        ParseUser sender = newUser("secret1");
        master("PUT", "users/" + sender.getObjectId(), "{\"rating\":" + karma + "}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendGiftActivity.class)
                .putExtra("dialogue", "freshDialogue").putExtra("from_private", true).putExtra("receiversId", receiverId);
        return Robolectric.buildActivity(SendGiftActivity.class, intent).setup().get();
    }

    @Test
    public void karmaGiftReachesTheOtherUser() throws Exception {
        String receiver = newUser("secret1").getObjectId();
        final SendGiftActivity activity = openGifts(receiver, 1000);
        Button rose = (Button) activity.findViewById(R.id.gift_send_rose);
        // The rose costs 100 karma, shown with the ₭ sign.
        assertEquals("Send for ₭100", rose.getText().toString());

        rose.performClick();
        // The activity finishes itself after a successful send, so isFinishing marks the end of
        // the round trip.
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // With a price of 100, the receiver's rating goes from 0 to 50 (half the price) and its
        // roses count goes to 1.
        assertEquals(50, user(receiver).getInt("rating"));
        assertEquals(1, user(receiver).getInt("roses"));
        // The sender is the current user; its antiKarma records the 100 spent.
        assertEquals(100, user(ParseUser.getCurrentUser().getObjectId()).getInt("antiKarma"));
        // Messages is queried by receiver and gift "rose"; the where clause is JSON and has to be
        // URL-encoded inside the query string.
        String gifts = master("GET", "classes/Messages?where=" + java.net.URLEncoder.encode(
                "{\"receiver\":\"" + receiver + "\",\"gift\":\"rose\"}", "UTF-8"), null);
        assertEquals(1, new JSONObject(gifts).getJSONArray("results").length());
    }

    @Test
    public void giftWithoutEnoughKarmaIsRefused() throws Exception {
        String receiver = newUser("secret1").getObjectId();
        // 60 karma is below the 100 price, so the click must bring up an alert instead of sending.
        final SendGiftActivity activity = openGifts(receiver, 60);

        activity.findViewById(R.id.gift_send_rose).performClick();
        waitFor(() -> latestAlert() != null);

        assertEquals("Karma", shadowOf(latestAlert()).getTitle().toString());
        // The alert shows available karma over the price, here ₭60 / ₭100.
        assertTrue(shadowOf(latestAlert()).getMessage().toString().contains("₭60 / ₭100"));
        assertFalse(activity.isFinishing());
        // The receiver's rating is still 0, so no gift went out.
        assertEquals(0, user(receiver).getInt("rating"));
    }

    @Test
    public void storePurchaseEndsUnpaid() throws Exception {
        String receiver = newUser("secret1").getObjectId();
        final SendGiftActivity activity = openGifts(receiver, 0);

        activity.findViewById(R.id.gift_buy_rose).performClick();
        // A run that changes nothing leaves no state to poll, so a fixed 1.5 s pause stands in for
        // a wait.
        pause(1500);

        // the store started no purchase: no store screen, no error, no gift
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());
        // A receiver never given a rose has no "roses" field at all.
        assertFalse(user(receiver).has("roses"));
    }

    /** The chat partner has deleted the account: the failed gift is told and the progress goes. */
    @Test
    public void failedKarmaGiftIsShown() throws Exception {
        String receiver = newUser("secret1").getObjectId();
        ParseUser sender = newUser("secret1");
        master("PUT", "users/" + sender.getObjectId(), "{\"rating\":1000}");
        Map<String, Object> params = new HashMap<>();
        params.put("friendId", receiver);
        // A real private chat is made first, so the failure comes from the deleted receiver and
        // not from a missing dialogue.
        String chat = ((ParseObject) ParseCloud.callFunction("createPrivateChat", params)).getObjectId();
        master("DELETE", "users/" + receiver, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendGiftActivity.class)
                .putExtra("dialogue", chat).putExtra("from_private", true).putExtra("receiversId", receiver);
        final SendGiftActivity activity = Robolectric.buildActivity(SendGiftActivity.class, intent).setup().get();

        activity.findViewById(R.id.gift_send_rose).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Something went wrong. Please try again later.", ShadowToast.getTextOfLatestToast());
        // The latest dialog, shown while sending, must be dismissed once the error toast appears.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
