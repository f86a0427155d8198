/*
 * Tests RecoverPasswordActivity for recovery by phone and by e-mail, each guarded by a captcha.
 * captchaAnswer reads the private captcha field by reflection so a test can type the right answer,
 * and request fills the number and answer fields and clicks the button. The phone test tries a
 * wrong captcha, an unknown number and a known number; the e-mail test tries an unknown and a
 * known address. The last test starts with no country and submits a number that has no digits.
 */
package chat.anti.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Random;

import chat.anti.AppTestBase;
import chat.anti.activities.RecoverPasswordActivity;
import chat.anti.captcha.Captcha;
import chat.anti.lite.R;

public class RecoverPasswordTest extends AppTestBase {

    /** Reads the captcha the screen shows (what the user reads off the image). */
    private static String captchaAnswer(RecoverPasswordActivity activity) throws Exception {
        Field field = RecoverPasswordActivity.class.getDeclaredField("captcha");
        // The captcha lives in a private field, so setAccessible is needed to read its answer.
        field.setAccessible(true);
        return ((Captcha) field.get(activity)).answer;
    }

    private static void request(RecoverPasswordActivity activity, String local, String answer) {
        ((EditText) activity.findViewById(R.id.number_field)).setText(local);
        ((EditText) activity.findViewById(R.id.captchaAnswer)).setText(answer);
        activity.findViewById(R.id.button).performClick();
    }

    /** Phone recovery: wrong captcha, an unknown number and a known number (a user made by registration). */
    @Test
    public void recoverByPhone() throws Exception {
        // 10000000 plus nextInt(89999999) gives eight digits, so "20" makes a random ten-digit
        // number that a run is unlikely to share with an earlier one.
        String known = "20" + (10000000 + new Random().nextInt(89999999));
        String unknown = "20" + (10000000 + new Random().nextInt(89999999));
        ParseUser user = new ParseUser();
        // The user is registered with the username 1 followed by the number, and no phone field is
        // set.
        user.setUsername("1" + known);
        user.setPassword("secret4");
        user.signUp();
        ParseUser.logOut();
        // The stored country supplies the code the screen puts in front of the typed number.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit()
                .putString("country", "United States").commit();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecoverPasswordActivity.class);
        intent.putExtra("email_method", false);
        final RecoverPasswordActivity activity = Robolectric.buildActivity(RecoverPasswordActivity.class, intent).setup().get();

        // Appending x makes the answer wrong; the toast is checked at once, without waiting.
        request(activity, known, captchaAnswer(activity) + "x");
        assertEquals("wrong captcha", ShadowToast.getTextOfLatestToast());

        // The upper-cased right answer must still pass the captcha, so the error that follows
        // comes from the unknown number.
        request(activity, unknown, captchaAnswer(activity).toUpperCase());
        waitFor(() -> activity.getString(R.string.INCORRECT_NUMBER).equals(ShadowToast.getTextOfLatestToast()));

        request(activity, known, captchaAnswer(activity));
        waitFor(() -> latestAlert() != null);
        AlertDialog dialog = latestAlert();
        assertEquals(activity.getString(R.string.PASSWORD_SENT_ALERT), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.RECOVER_PW_SUCCESS), shadowOf(dialog).getMessage().toString());
        // The Passwords record saved for that username must hold the phone as +1 and the number.
        String saved = master("GET", "classes/Passwords?where=" + java.net.URLEncoder.encode(
                "{\"username\":\"1" + known + "\"}", "UTF-8"), null);
        assertEquals(true, saved.contains("\"phone\":\"+1" + known + "\""));
    }

    /** E-mail recovery: an unknown address gets its message, a known one the sent dialog. */
    @Test
    public void recoverByEmail() throws Exception {
        ParseUser user = newUser("secret6");
        final String email = user.getUsername() + "@example.com";
        user.setEmail(email);
        user.save();
        ParseUser.logOut();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecoverPasswordActivity.class);
        intent.putExtra("email_method", true);
        final RecoverPasswordActivity activity = Robolectric.buildActivity(RecoverPasswordActivity.class, intent).setup().get();
        EditText emailField = (EditText) activity.findViewById(R.id.email_field);
        EditText answerField = (EditText) activity.findViewById(R.id.captchaAnswer);

        // Prefixing the known address gives one that no user has; the screen answers it with
        // EMAIL_INVALID.
        emailField.setText("nobody." + email);
        answerField.setText(captchaAnswer(activity));
        activity.findViewById(R.id.button).performClick();
        waitFor(() -> activity.getString(R.string.EMAIL_INVALID).equals(ShadowToast.getTextOfLatestToast()));

        emailField.setText(email);
        answerField.setText(captchaAnswer(activity));
        activity.findViewById(R.id.button).performClick();
        waitFor(() -> latestAlert() != null);
        assertEquals(activity.getString(R.string.RECOVER_PW_SUCCESS),
                shadowOf(latestAlert()).getMessage().toString());
    }

    /**
     * No mobile network (empty network country) and no stored country: nothing is preselected, the picker's
     * top row selects nothing, and a number without digits is submitted without a crash.
     */
    @Test
    public void noNetworkCountryPreselectsNothing() throws Exception {
        RecoverPasswordActivity activity = Robolectric.buildActivity(RecoverPasswordActivity.class).setup().get();
        EditText code = (EditText) activity.findViewById(R.id.country_code);
        assertEquals("", code.getText().toString());
        code.performClick();
        ListView list = (ListView) latestAlert().findViewById(R.id.list);
        // Clicking the picker's row 0 must leave the code empty.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("", code.getText().toString());
        // A lone dash has no digits; the test passes if the click returns without throwing.
        type(activity, R.id.number_field, "-");
        activity.findViewById(R.id.button).performClick();
    }
}
