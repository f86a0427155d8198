/*
 * Checks the message colour picker end to end. A user picks a swatch in MessageColorActivity, the
 * grid index is saved as the user's "color" number on the server, and later messages carry it. The
 * first test makes the user VIP before opening the picker and taps swatch 4. It waits for the
 * server record to change, then sends a group message from a ConversationActivity and waits for
 * the bubble to take the matching colour. The second test shows that the colour on a sent message
 * follows the sender's VIP state at sending time: 0 without it, the chosen index while the expiry
 * lies ahead, and 0 again once it has passed.
 */
package chat.anti.gifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import chat.anti.AppTestBase;
import chat.anti.activities.ConversationActivity;
import chat.anti.activities.MessageColorActivity;
import chat.anti.adapters.ColorAdapter;
import chat.anti.lite.R;
import chat.anti.model.Broadcast;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class MessageColorActivityTest extends AppTestBase {

    /** A group chat with a first message, stored as the chat list stores it and opened as a tap opens it. */
    private static ConversationActivity openNewGroup() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("otherObject", "group");
        params.put("otherName", "group");
        params.put("message", "hello group");
        // The sendMessage cloud call with otherObject "group" returns a message object whose
        // "dialogue" string is the chat's id, and openFromTheList opens that chat.
        return openFromTheList(((ParseObject) ParseCloud.callFunction("sendMessage", params)).getString("dialogue"));
    }

    /** The bubble colour of the shown message with this text (-1 if none); own messages use the OWN bubble. */
    private static int bubble(ListView list, String text) {
        // The null check on the adapter sits in the loop condition, so a list without an adapter
        // yet ends the loop and yields -1; waitFor then keeps polling instead of throwing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (text.equals(((Broadcast) list.getAdapter().getItem(i)).getTextOrEmpty())) {
                // The matching row is inflated fresh with a null convertView, so the colour comes
                // from the adapter's current binding rather than from a recycled view.
                TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.userMessageOWN);
                return ((GradientDrawable) row.getBackground()).getColor().getDefaultColor();
            }
        }
        return -1;
    }

    @Test
    public void chosenColourShowsOnTheNextMessage() throws Exception {
        final ParseUser user = newUser("secret1");
        master("PUT", "users/" + user.getObjectId(), "{\"isVIP\":true,\"vipExpDate\":{\"__type\":\"Date\",\"iso\":\"2099-01-01T00:00:00.000Z\"}}");
        // The PUT changes only the server record; fetch pulls isVIP and the far-future expiry into
        // the cached current user before the picker is built.
        user.fetch();

        MessageColorActivity activity = Robolectric.buildActivity(MessageColorActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.color_grid);
        ColorAdapter colours = (ColorAdapter) grid.getAdapter();
        // Before any tap, index 0 is the selected colour.
        assertTrue(colours.colorAt(0).isSelected());
        assertEquals(10, grid.getChildCount()); // ten swatches to tap, each in its colour
        for (int i = 0; i < 10; i++) {
            ImageView swatch = (ImageView) grid.getChildAt(i).findViewById(R.id.color);
            // A zero height would mean the swatch laid out with nothing to tap; each swatch must
            // also be filled with the hex string of its ColorAdapter entry, parsed by
            // Color.parseColor.
            assertTrue(swatch.getHeight() > 0);
            assertEquals(Color.parseColor(colours.colorAt(i).getColor()),
                    ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor());
        }

        // Position 4 is clicked with a null view; the saved "color" is that grid index, so the
        // server record is polled until it reads 4.
        grid.performItemClick(null, 4, 0);
        waitFor(() -> new JSONObject(master("GET", "users/" + user.getObjectId(), null)).optInt("color") == 4);

        assertTrue(colours.colorAt(4).isSelected());
        assertFalse(colours.colorAt(0).isSelected());
        // The cached current user must hold the same index, not only the server.
        assertEquals(4, ParseUser.getCurrentUser().getInt("color"));

        ConversationActivity chat = openNewGroup();
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        // The send button can be disabled while the chat loads, so typing and sending wait until
        // it is enabled.
        waitFor(() -> chat.findViewById(R.id.sendMessageButton).isEnabled());
        ((EditText) chat.findViewById(R.id.messageInputField)).setText("in my colour");
        chat.findViewById(R.id.sendMessageButton).performClick();
        // Index 4 must render as #C5CAE9 in the own bubble; the wait covers the send and the list
        // refresh.
        waitFor(() -> bubble(list, "in my colour") == Color.parseColor("#C5CAE9"));
    }

    /** The colour of a message as others receive it, sent by the current user. */
    private static int sentColour(String dialogueId) throws Exception {
        // Sending into an existing chat by dialogueId returns the stored message, whose "color" is
        // read as the value other members get.
        Map<String, Object> params = new HashMap<>();
        params.put("dialogueId", dialogueId);
        params.put("message", "hi");
        return ((ParseObject) ParseCloud.callFunction("sendMessage", params)).getInt("color");
    }

    /** Others see the sender's colour only while the sender's super powers last. */
    @Test
    public void othersSeeTheColourOnlyWhileSuperPowersLast() throws Exception {
        final ParseUser user = newUser("secret1");
        // This user is not VIP, yet picking colour 5 is still saved to the server.
        MessageColorActivity activity = Robolectric.buildActivity(MessageColorActivity.class).setup().get();
        ((GridView) activity.findViewById(R.id.color_grid)).performItemClick(null, 5, 0);
        waitFor(() -> new JSONObject(master("GET", "users/" + user.getObjectId(), null)).optInt("color") == 5);
        Map<String, Object> params = new HashMap<>();
        params.put("otherObject", "group");
        params.put("otherName", "group");
        params.put("message", "hello group");
        String chat = ((ParseObject) ParseCloud.callFunction("sendMessage", params)).getString("dialogue");
        assertEquals(0, sentColour(chat)); // no super powers

        // Only the server record is changed, with no fetch, and the next message already carries
        // 5; the server record at sending time decides.
        master("PUT", "users/" + user.getObjectId(), "{\"isVIP\":true,\"vipExpDate\":{\"__type\":\"Date\",\"iso\":\"2099-01-01T00:00:00.000Z\"}}");
        assertEquals(5, sentColour(chat));
        // Only the expiry moves into the past and isVIP stays true, yet the colour drops back to
        // 0.
        master("PUT", "users/" + user.getObjectId(), "{\"vipExpDate\":{\"__type\":\"Date\",\"iso\":\"2020-01-01T00:00:00.000Z\"}}");
        assertEquals(0, sentColour(chat)); // ended
    }
}
