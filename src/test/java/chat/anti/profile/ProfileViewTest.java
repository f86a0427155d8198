package chat.anti.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import chat.anti.AppTestBase;
import chat.anti.activities.ProfileView;
import chat.anti.lite.R;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/** Another user's profile: opened from a chat with a complaint, block / unblock. */
public class ProfileViewTest extends AppTestBase {

    /** Signs up a user with a profile name and avatar; answers the user. */
    private static ParseUser namedUser(String name, int avatar) throws Exception {
        ParseUser user = newUser("secret1");
        user.put("profileName", name);
        user.put("avatar", avatar);
        user.save();
        return user;
    }

    private static String field(String userId, String key) throws Exception {
        return master("GET", "users/" + userId, null).replaceAll(".*\"" + key + "\":(\\[[^\\]]*\\]|\"[^\"]*\"|[^,}]*).*", "$1");
    }

    /** Opened from a chat (the extras ConversationActivity.openProfile gives for a tapped message). */
    @Test
    public void complaintFromAChatShowsTheProfileAndReturnsTheSender() throws Exception {
        ParseUser bob = namedUser("Bob", 3);
        String bobSession = bob.getSessionToken();
        ParseUser alice = namedUser("Alice", 7);
        Map<String, Object> params = new HashMap<>();
        params.put("message", "rude words");
        params.put("otherObject", bob.getObjectId());
        params.put("dialogueId", "freshDialogue");
        ParseObject message = ParseCloud.callFunction("sendMessage", params);
        String dialogueId = message.getString("dialogue");
        ParseUser.become(bobSession);

        Intent open = new Intent().putExtra("userId", alice.getObjectId()).putExtra("private", 1).putExtra("public", 0)
                .putExtra("dialogueId", dialogueId).putExtra("senderId", alice.getObjectId()).putExtra("avatar", 7)
                .putExtra("messageId", message.getObjectId()).putExtra("message", "rude words");
        ProfileView profile = Robolectric.buildActivity(ProfileView.class, open).setup().get();
        TextView name = (TextView) profile.findViewById(R.id.profile_view_name);
        waitFor(() -> "Alice".equals(name.getText().toString()));
        ImageView avatar = (ImageView) profile.findViewById(R.id.profile_view_avatar);
        assertNotNull(((BitmapDrawable) avatar.getDrawable()).getBitmap());

        profile.findViewById(R.id.profile_view_complain).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        waitFor(profile::isFinishing);
        Intent result = shadowOf(profile).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertTrue(result.getBooleanExtra("complained", false));
        assertEquals(alice.getObjectId(), result.getStringExtra("userId"));
        assertEquals("rude words", result.getStringExtra("msgtext"));
        String reports = master("GET", "classes/Reports?where=" + URLEncoder.encode("{\"dialogueId\":\"" + dialogueId + "\"}", "UTF-8"), null);
        assertTrue(reports, reports.contains("\"reason\":\"spam\"") && reports.contains(message.getObjectId()));
    }

    @Test
    public void blockThenUnblockFromTheProfile() throws Exception {
        ParseUser alice = namedUser("Alice", 7);
        ParseUser bob = namedUser("Bob", 3);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ProfileView.class).putExtra("userId", alice.getObjectId())
                .putExtra("private", 1).putExtra("public", 0);
        ProfileView profile = Robolectric.buildActivity(ProfileView.class, open).setup().get();
        View block = profile.findViewById(R.id.profile_view_block);
        View unblock = profile.findViewById(R.id.profile_view_unblock);

        block.performClick();
        waitFor(() -> unblock.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, block.getVisibility());
        assertTrue(field(alice.getObjectId(), "blockedBy").contains(bob.getObjectId()));

        unblock.performClick();
        waitFor(() -> block.getVisibility() == View.VISIBLE);
        assertTrue(!field(alice.getObjectId(), "blockedBy").contains(bob.getObjectId()));
    }
}
