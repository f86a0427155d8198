/*
 * Checks app start. The package's launch intent points to NumberRegOne, and application start-up
 * has already run, which shows in the "prefs" values it writes and in AppHelper.sdkReady. The
 * launcher screen is then built from that intent and must show its phone field, continue button
 * and login button.
 */
package chat.anti.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import chat.anti.AppTestBase;
import chat.anti.activities.NumberRegOne;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.ChatActions;
import chat.anti.lite.R;

public class StartTest extends AppTestBase {

    /** MainApplication.onCreate has run whole before the launcher (the first registration screen) shows. */
    @Test
    public void startShowsLauncher() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(NumberRegOne.class.getName(), launch.getComponent().getClassName());

        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0);
        // After the test's single start, "launch" reads 1 and the saved language equals
        // ChatActions.getLocaleCode().
        assertEquals(1, prefs.getInt("launch", 0));
        assertEquals(ChatActions.getLocaleCode(), prefs.getString("language", null));
        assertTrue(prefs.getBoolean("lang_saved", false));
        assertTrue(AppHelper.sdkReady);

        Activity activity = Robolectric.buildActivity(NumberRegOne.class, launch).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.phonefield).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.continue_btn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginbtn).getVisibility());
    }
}
