/*
 * Tests another user's profile screen, ProfileView. One test opens it from a chat: a message is
 * sent to Bob, the session switches to Bob, the sender's avatar is tapped, and the profile's
 * complaint is forwarded back to the chat. The other opens the profile directly and toggles block
 * and unblock. Helpers create named users, pull one field out of a raw user record, and find a
 * chat row by its text.
 */
package chat.anti.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import chat.anti.AppTestBase;
import chat.anti.activities.ConversationActivity;
import chat.anti.activities.ProfileView;
import chat.anti.helpers.AvatarCache;
import chat.anti.lite.R;
import chat.anti.model.Broadcast;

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
        // The greedy leading .* makes the last occurrence of the key win. The value is a bracketed
        // array without nested brackets, a quoted string, or a bare token up to a comma or brace.
        // For {"blockedBy":["a","b"],"n":1} and blockedBy it gives ["a","b"]. If the key is
        // absent, nothing matches and the whole response comes back.
        return master("GET", "users/" + userId, null).replaceAll(".*\"" + key + "\":(\\[[^\\]]*\\]|\"[^\"]*\"|[^,}]*).*", "$1");
    }

    private static int row(ListView list, String text) {
        // The adapter is checked on every pass, so a list with no adapter yet gives -1 rather than
        // failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (text.equals(((Broadcast) list.getAdapter().getItem(i)).getTextOrEmpty())) return i;
        }
        return -1;
    }

    /** A tap on a sender's avatar in a chat opens the profile with her accessories; a complaint there masks the message. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void complaintFromAChatShowsTheProfileAndMasksTheMessage() throws Exception {
        ParseUser bob = namedUser("Bob", 3);
        String bobSession = bob.getSessionToken();
        ParseUser alice = namedUser("Alice", 7);
        master("PUT", "users/" + alice.getObjectId(), "{\"accesories\":[\"h2\",\"acc_hat_2\",\"e3\",\"acc_eyes_3\",\"c0\",\"acc_mouth_0\"]}"); // wears hat 2 and eyes 3
        Map<String, Object> params = new HashMap<>();
        params.put("message", "rude words");
        params.put("otherObject", bob.getObjectId());
        params.put("dialogueId", "freshDialogue");
        // Bob is the recipient, and freshDialogue is sent as the dialogueId. The dialogue id used
        // from here on is read back from the returned message.
        ParseObject message = ParseCloud.callFunction("sendMessage", params);
        String dialogueId = message.getString("dialogue");
        // Bob's session token was saved before Alice signed up. ParseUser.become switches the
        // current user to Bob, so the chat is opened from his side.
        ParseUser.become(bobSession);

        ConversationActivity chat = openFromTheList(dialogueId);
        ListView list = (ListView) chat.findViewById(android.R.id.list);
        waitFor(() -> row(list, "rude words") >= 0);
        // The row view for the message is built straight from the adapter and its avatar clicked,
        // like a tap on the sender in the list.
        list.getAdapter().getView(row(list, "rude words"), null, list).findViewById(R.id.avatarImageView).performClick();
        // The one-element array lets the lambda keep the intent it polled. Intents for other
        // activities are skipped until ProfileView's appears.
        ShadowActivity.IntentForResult[] open = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (open[0] = shadowOf(chat).getNextStartedActivityForResult()) != null // on a worker thread
                && ProfileView.class.getName().equals(open[0].intent.getComponent().getClassName()));
        ProfileView profile = Robolectric.buildActivity(ProfileView.class, open[0].intent).setup().get();
        TextView name = (TextView) profile.findViewById(R.id.profile_view_name);
        // The name is filled in asynchronously, so the test waits for "Alice" before checking the
        // avatar.
        waitFor(() -> "Alice".equals(name.getText().toString()));
        ImageView avatar = (ImageView) profile.findViewById(R.id.profile_view_avatar);
        // The avatar must differ from the plain composition for avatar 7, so Alice's worn hat and
        // eyes are drawn.
        assertFalse(((BitmapDrawable) avatar.getDrawable()).getBitmap().sameAs(AvatarCache.composeAvatar(7, null, profile, 1.0f, 2, null)));

        profile.findViewById(R.id.profile_view_complain).performClick();
        // Choice 2 in the complaint list is the one whose report is stored below with reason spam.
        shadowOf(latestAlert()).clickOnItem(2);
        waitFor(profile::isFinishing);
        // Reports are looked up by dialogue id, with the where clause URL-encoded.
        String reports = master("GET", "classes/Reports?where=" + URLEncoder.encode("{\"dialogueId\":\"" + dialogueId + "\"}", "UTF-8"), null);
        assertTrue(reports, reports.contains("\"reason\":\"spam\"") && reports.contains(message.getObjectId()));

        // The profile's result code and intent are forwarded to the chat, which masks the reported
        // message.
        shadowOf(chat).receiveResult(open[0].intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        waitFor(() -> row(list, "*****") >= 0);
        // The original text no longer appears in any row.
        assertEquals(-1, row(list, "rude words"));
    }

    @Test
    public void blockThenUnblockFromTheProfile() throws Exception {
        ParseUser alice = namedUser("Alice", 7);
        ParseUser bob = namedUser("Bob", 3);
        // The intent names ProfileView explicitly and carries Alice's id. Bob, signed up last,
        // does the blocking, so his id must appear in Alice's blockedBy.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ProfileView.class).putExtra("userId", alice.getObjectId())
                .putExtra("private", 1).putExtra("public", 0);
        ProfileView profile = Robolectric.buildActivity(ProfileView.class, open).setup().get();
        View block = profile.findViewById(R.id.profile_view_block);
        View unblock = profile.findViewById(R.id.profile_view_unblock);

        block.performClick();
        // After the server answers, the two buttons swap: unblock shows and block is gone.
        waitFor(() -> unblock.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, block.getVisibility());
        assertTrue(field(alice.getObjectId(), "blockedBy").contains(bob.getObjectId()));

        unblock.performClick();
        waitFor(() -> block.getVisibility() == View.VISIBLE);
        // Unblocking removes Bob's id from Alice's blockedBy again.
        assertTrue(!field(alice.getObjectId(), "blockedBy").contains(bob.getObjectId()));
    }
}
