/*
 * Drives the my-link settings screen from start to finish. It creates a user, opens the screen,
 * waits for its preference fragment, and checks three things. The link preference's title must
 * carry the user's object id. Tapping it must put that same text on the clipboard. The send entry
 * must start a chooser whose wrapped share intent carries the invite text, one space and the link.
 */
package chat.anti.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.Robolectric;

import chat.anti.AppTestBase;
import chat.anti.lite.R;

import com.parse.ParseUser;

/** My link: shown with the user's id, copied on a tap, shared through the share sheet. */
public class MyLinkSettingsTest extends AppTestBase {

    @Test
    public void theLinkIsShownCopiedAndShared() throws Exception {
        ParseUser me = newUser("secret1");
        SettingsMylinkActivity activity = Robolectric.buildActivity(SettingsMylinkActivity.class).setup().get();
        // findFragmentById can return null until the fragment is added, so the test polls before
        // it casts.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content) != null);
        PreferenceFragmentCompat settings =
                (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        String link = "https://antichat.app.link?uid=" + me.getObjectId();
        assertEquals(link, settings.findPreference("mylink").getTitle().toString());

        settings.findPreference("mylink").performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        settings.findPreference("send_link").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser only wraps the share intent, so the text is read from the inner intent
        // stored under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.INVITE_FRIENDS_TEXT3) + " " + link, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
