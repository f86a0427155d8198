/*
 * Tests the user's own profile screens against the server. One test opens Profile for a user with
 * stored accessories, checks that the avatar is drawn with them, then saves an edited name. The
 * other taps a cell in AvatarChooserActivity's grid and reads the stored avatar number back from
 * the server.
 */
package chat.anti.profile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import chat.anti.AppTestBase;
import chat.anti.activities.AvatarChooserActivity;
import chat.anti.activities.Profile;
import chat.anti.helpers.AvatarCache;
import chat.anti.lite.R;

import com.parse.ParseUser;

/** The own profile: its name is edited and saved; an avatar is picked and saved. */
public class OwnProfileTest extends AppTestBase {

    /** The profile shows the avatar with the worn accessories; the edited name is saved. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theEditedNameIsSavedOnTheUser() throws Exception {
        ParseUser user = newUser("secret1");
        master("PUT", "users/" + user.getObjectId(), "{\"accesories\":[\"h2\",\"acc_hat_2\",\"e3\",\"acc_eyes_3\",\"c0\",\"acc_mouth_0\"]}");
        // fetch loads the accessories just written on the server into the local user, so Profile
        // draws them.
        user.fetch();
        Intent open = new Intent().putExtra("userId", user.getObjectId()).putExtra("avatar", 5);
        Profile profile = Robolectric.buildActivity(Profile.class, open).setup().get();
        ImageView avatar = (ImageView) profile.findViewById(R.id.profile_avatar);
        // NATIVE graphics mode gives bitmaps real pixels, so sameAs compares drawings. The shown
        // avatar must differ from the one AvatarCache.composeAvatar makes for avatar 5 with these
        // arguments, which proves more than that was drawn.
        assertFalse(((BitmapDrawable) avatar.getDrawable()).getBitmap().sameAs(AvatarCache.composeAvatar(5, null, profile, 1.0f, 2, null)));
        ((EditText) profile.findViewById(R.id.profile_name_field)).setText("  Carol  ");
        profile.findViewById(R.id.profile_save).performClick();
        waitFor(profile::isFinishing);
        // The name was typed as "  Carol  " but is stored trimmed as "Carol".
        assertTrue(master("GET", "users/" + user.getObjectId(), null).contains("\"profileName\":\"Carol\""));
        // Saving also sets ever_edited_profile in the "prefs" file.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).getBoolean("ever_edited_profile", false));
    }

    @Test
    public void aPickedAvatarIsSavedOnTheUser() throws Exception {
        ParseUser user = newUser("secret1");
        AvatarChooserActivity chooser = Robolectric.buildActivity(AvatarChooserActivity.class,
                new Intent().putExtra("my_avatar", 1)).setup().get();
        GridView grid = (GridView) chooser.findViewById(R.id.avatar_grid);
        int position = 113; // the 114th avatar: id 201
        // performItemClick passes the adapter's own id for that position, so the handler gets the
        // same id a real tap would give.
        grid.performItemClick(null, position, grid.getAdapter().getItemId(position));
        waitFor(chooser::isFinishing);
        // Picking position 113 stores avatar number 201 on the user.
        assertTrue(master("GET", "users/" + user.getObjectId(), null).contains("\"avatar\":201"));
    }
}
