package chat.anti.gifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import chat.anti.AppTestBase;
import chat.anti.activities.MessageColorActivity;
import chat.anti.adapters.ColorAdapter;
import chat.anti.lite.R;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MessageColorActivityTest extends AppTestBase {

    // The bubble of the next message (MessageAdapter, message_layout) cannot be drawn under
    // Robolectric yet: its ProgressBar fails to inflate (see the report). Until then this checks
    // what MessageAdapter reads: the chosen index on the user, here and on the server (which stamps
    // it on the user's messages).
    @Test
    public void chosenColourIsKeptForTheNextMessage() throws Exception {
        final ParseUser user = newUser("secret1");
        master("PUT", "users/" + user.getObjectId(), "{\"isVIP\":true,\"vipExpDate\":{\"__type\":\"Date\",\"iso\":\"2099-01-01T00:00:00.000Z\"}}");
        user.fetch();

        MessageColorActivity activity = Robolectric.buildActivity(MessageColorActivity.class).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.color_grid);
        ColorAdapter colours = (ColorAdapter) grid.getAdapter();
        assertTrue(colours.colorAt(0).isEnabled());

        grid.performItemClick(null, 4, 0);
        waitFor(() -> new JSONObject(master("GET", "users/" + user.getObjectId(), null)).optInt("color") == 4);

        assertTrue(colours.colorAt(4).isEnabled());
        assertFalse(colours.colorAt(0).isEnabled());
        assertEquals(4, ParseUser.getCurrentUser().getInt("color"));
    }
}
