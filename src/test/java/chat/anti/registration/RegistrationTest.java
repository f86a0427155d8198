/*
 * Walks the registration screens one activity at a time. Each step builds an activity, fills its
 * fields, clicks continue, takes the started intent and builds the next activity from it. Along
 * the way the test checks shared prefs and, at the end, the user record on the server. The other
 * tests stop a single step on bad input: a taken number, the account limit, a short password or
 * taken name, under age, a bad or used e-mail, no preselected country, and a stale availability
 * reply.
 */
package chat.anti.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;

import chat.anti.AppTestBase;
import chat.anti.activities.LoginActivity;
import chat.anti.activities.MainSliderActivity;
import chat.anti.activities.MyLanguagesActivity;
import chat.anti.activities.NumberRegOne;
import chat.anti.activities.RegFive;
import chat.anti.activities.RegFour;
import chat.anti.activities.RegSix;
import chat.anti.activities.RegThree;
import chat.anti.activities.RegTwo;
import chat.anti.lite.R;
import chat.anti.model.Language;

/** Registration: NumberRegOne, RegTwo .. RegSix and the language picker, against the stand-in servers. */
public class RegistrationTest extends AppTestBase {

    private static String text(Activity activity, int id) {
        // Reads a TextView's text as a String. Used for status labels, counters and country codes.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Step one: picks the United States, types the number and lets the one-second pause pass. */
    private static NumberRegOne enterNumber(String local) throws Exception {
        NumberRegOne one = Robolectric.buildActivity(NumberRegOne.class).setup().get();
        pickUnitedStates(one);
        type(one, R.id.phonefield, local);
        // A real second passes, and then 1010 ms of main-looper time, so the one-second pause is
        // over on either clock before the availability check is awaited.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1010));
        return one;
    }

    private static JSONObject serverUser(String username) throws Exception {
        String where = URLEncoder.encode("{\"username\":\"" + username + "\"}", "UTF-8");
        // Takes the first user whose username matches. If there is no such user, getJSONObject(0)
        // throws.
        return new JSONObject(master("GET", "users?where=" + where, null)).getJSONArray("results").getJSONObject(0);
    }

    @Test
    public void newNumberGoesThroughEveryStepToMainScreen() throws Exception {
        String local = localNumber();
        // The username is the United States dialling code 1 followed by the local number.
        String username = "1" + local;

        // step one: the number is free
        final NumberRegOne one = enterNumber(local);
        // Continue is clicked only after the status shows the number as available.
        waitFor(() -> text(one, R.id.username_available_status).equals(one.getString(R.string.USERNAME_AVAILABLE)));
        one.findViewById(R.id.continue_btn).performClick();
        Intent toTwo = shadowOf(one).getNextStartedActivity();
        assertEquals(RegTwo.class.getName(), toTwo.getComponent().getClassName());
        assertEquals(username, toTwo.getStringExtra("username"));

        // password and sign-up
        RegTwo two = Robolectric.buildActivity(RegTwo.class, toTwo).setup().get();
        type(two, R.id.password_field, "secret1");
        two.findViewById(R.id.continue_btn).performClick();
        Intent toThree = nextStarted(two);
        assertEquals(RegThree.class.getName(), toThree.getComponent().getClassName());
        SharedPreferences prefs = two.getSharedPreferences("prefs", 0);
        // After sign-up, "accounts" holds only the new username and "country" holds the name of
        // the country picked in step one.
        assertEquals(username, prefs.getString("accounts", ""));
        assertEquals("United States", prefs.getString("country", ""));

        // gender and age (18, the preset)
        RegThree three = Robolectric.buildActivity(RegThree.class, toThree).setup().get();
        three.findViewById(R.id.gender_male).performClick();
        // Only the gender is set; the age is left at its preset, which the server record later
        // shows as 18.
        three.findViewById(R.id.continue_btn).performClick();
        Intent toFour = nextStarted(three);
        assertEquals(RegFour.class.getName(), toFour.getComponent().getClassName());

        // interests (both, the preset) and languages: the device's one plus Dutch from the picker
        RegFour four = Robolectric.buildActivity(RegFour.class, toFour).setup().get();
        four.findViewById(R.id.lang_twelve).performClick();
        Intent toPicker = shadowOf(four).getNextStartedActivity();
        MyLanguagesActivity picker = Robolectric.buildActivity(MyLanguagesActivity.class, toPicker).setup().get();
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        // Every row whose language name is nl gets a click. Child 0 stands in as the clicked view,
        // and the position doubles as the id.
        for (int i = 0; i < list.getCount(); i++) {
            if ("nl".equals(((Language) list.getItemAtPosition(i)).getName())) {
                list.performItemClick(list.getChildAt(0), i, i);
            }
        }
        picker.onBackPressed();
        // After the back press, the picker's result code and intent are forwarded to RegFour.
        shadowOf(four).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The label ending in "(1)" shows one language was added through the picker.
        assertTrue(text(four, R.id.lang_twelve).endsWith("(1)"));
        four.findViewById(R.id.continue_btn).performClick();
        Intent toFive = nextStarted(four);
        assertEquals(RegFive.class.getName(), toFive.getComponent().getClassName());

        // e-mail
        String email = username + "@example.com";
        RegFive five = Robolectric.buildActivity(RegFive.class, toFive).setup().get();
        type(five, R.id.emailfield, email);
        five.findViewById(R.id.continue_btn).performClick();
        Intent toSix = nextStarted(five);
        assertEquals(RegSix.class.getName(), toSix.getComponent().getClassName());

        // profile name, then the main screen keeps the new user
        RegSix six = Robolectric.buildActivity(RegSix.class, toSix).setup().get();
        type(six, R.id.reg_six_name, "Newbie");
        six.findViewById(R.id.reg_six_continue).performClick();
        Intent toMain = nextStarted(six);
        assertEquals(MainSliderActivity.class.getName(), toMain.getComponent().getClassName());
        // Finishing RegSix sets both passedregsix and ever_edited_profile.
        assertTrue(prefs.getBoolean("passedregsix", false));
        assertTrue(prefs.getBoolean("ever_edited_profile", false));
        MainSliderActivity main = Robolectric.buildActivity(MainSliderActivity.class, toMain).setup().get();
        assertFalse(main.isFinishing());

        // ips is the last field awaited, so the test waits for it before reading the full record.
        waitFor(() -> serverUser(username).has("ips"));
        JSONObject user = serverUser(username);
        assertEquals("us", user.getString("country"));
        assertEquals("en", user.getString("lang"));
        // Only the android_v prefix of the device id is fixed, so only the prefix is checked.
        assertTrue(user.getString("androidDeviceiId").startsWith("android_v"));
        assertEquals(18, user.getInt("age"));
        assertFalse(user.getBoolean("female"));
        // The device language en comes first, then nl from the picker.
        assertEquals("[\"en\",\"nl\"]", user.getJSONArray("userLangs").toString());
        assertTrue(user.getBoolean("likesFemale") && user.getBoolean("likesMale"));
        assertEquals(email, user.getString("email"));
        assertEquals("Newbie", user.getString("profileName"));
        // The sign-up address is recorded as the loopback address.
        assertEquals("[\"127.0.0.1\"]", user.getJSONArray("ips").toString());
    }

    /** A taken number disables Continue; a fourth account on the device is sent to the login screen. */
    @Test
    public void takenNumberAndAccountLimitStopStepOne() throws Exception {
        String taken = localNumber();
        // The user 1 plus this number exists before step one checks it.
        master("POST", "users", "{\"username\":\"1" + taken + "\",\"password\":\"secret1\"}");
        final NumberRegOne one = enterNumber(taken);
        waitFor(() -> text(one, R.id.username_available_status).equals(one.getString(R.string.USERNAME_TAKEN)));
        // A taken number leaves Continue disabled.
        assertFalse(one.findViewById(R.id.continue_btn).isEnabled());

        // Three comma-separated accounts are already stored, so the next number would be a fourth.
        one.getSharedPreferences("prefs", 0).edit().putString("accounts", "111111111,122222222,133333333").commit();
        final NumberRegOne again = enterNumber(localNumber());
        waitFor(() -> again.findViewById(R.id.continue_btn).isEnabled());
        again.findViewById(R.id.continue_btn).performClick();
        Intent login = shadowOf(again).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Instead of RegTwo, the fourth account leads to LoginActivity with stick_to_mainacc set.
        assertTrue(login.getBooleanExtra("stick_to_mainacc", false));
    }

    /** A too short password keeps Continue off and shows the rule; a taken name fails the sign-up. */
    @Test
    public void shortPasswordAndTakenNameStopStepTwo() throws Exception {
        ParseUser other = newUser("secret1");
        // Logging out lets RegTwo try a fresh sign-up with the other user's username.
        ParseUser.logOut();
        RegTwo two = Robolectric.buildActivity(RegTwo.class,
                new Intent().putExtra("username", other.getUsername())).setup().get();
        type(two, R.id.password_field, "abc");
        // "abc" is too short, so the password rule is shown and Continue stays disabled.
        assertEquals(View.VISIBLE, two.findViewById(R.id.password_status).getVisibility());
        assertFalse(two.findViewById(R.id.continue_btn).isEnabled());
        two.findViewById(R.id.continue_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once the looper is idle, the click on the disabled button has shown no toast and started
        // nothing.
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(two).getNextStartedActivity());

        type(two, R.id.password_field, "secret1");
        // A valid password hides the rule again.
        assertEquals(View.GONE, two.findViewById(R.id.password_status).getVisibility());
        two.findViewById(R.id.continue_btn).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // The sign-up with the taken username fails with the USERNAME_TAKEN toast and no next
        // screen.
        assertEquals(two.getString(R.string.USERNAME_TAKEN), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(two).getNextStartedActivity());
    }

    /** Under age (16 where 17 is required): the dialog, then back to step one, logged out. */
    @Test
    public void underAgeGoesBackToStepOne() throws Exception {
        ParseUser user = newUser("secret1");
        RegThree three = Robolectric.buildActivity(RegThree.class).setup().get();
        three.findViewById(R.id.gender_female).performClick();
        // a tap on the bar's left end: 16
        View bar = three.findViewById(R.id.ageBar);
        // A touch down and up at x 0, half way down the bar, sets the lowest age, 16.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, bar.getHeight() / 2f, 0));
        assertEquals("16", text(three, R.id.ageTextView));
        three.findViewById(R.id.continue_btn).performClick();

        AlertDialog dialog = latestAlert();
        assertEquals(three.getString(R.string.NOT_ELIGIBLE), shadowOf(dialog).getMessage().toString());
        // The neutral button closes the dialog and restarts at NumberRegOne.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent start = nextStarted(three);
        assertEquals(NumberRegOne.class.getName(), start.getComponent().getClassName());
        assertTrue(three.isFinishing());
        // The default "x" tells an emptied username apart from a missing key: the stored value
        // must be the empty string.
        assertEquals("", three.getSharedPreferences("prefs", 0).getString("username", "x"));
        // the account is locked: its password is no longer the one chosen
        String login = "login?username=" + user.getUsername() + "&password=secret1";
        // Logging in with the chosen password now returns code 101.
        waitFor(() -> master("GET", login, null).contains("\"code\":101"));
    }

    /** A malformed address shows the warning and sends nothing; an address in use says so. */
    @Test
    public void malformedOrTakenEmailStopsStepFive() throws Exception {
        String used = "u" + localNumber() + "@example.com";
        // Another user, named by a number with x appended, already holds this address.
        master("POST", "users", "{\"username\":\"" + localNumber() + "x\",\"password\":\"p\",\"email\":\"" + used + "\"}");
        newUser("secret1");
        RegFive five = Robolectric.buildActivity(RegFive.class).setup().get();
        type(five, R.id.emailfield, "not-an-email");
        assertEquals(View.VISIBLE, five.findViewById(R.id.emailstatus).getVisibility());
        // The warning text is EMAIL_INVALID, and Continue is disabled.
        assertEquals(five.getString(R.string.EMAIL_INVALID), text(five, R.id.emailstatus));
        assertFalse(five.findViewById(R.id.continue_btn).isEnabled());
        five.findViewById(R.id.continue_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With the looper idle, the click on the disabled Continue has started nothing.
        assertNull(shadowOf(five).getNextStartedActivity());

        type(five, R.id.emailfield, used);
        five.findViewById(R.id.continue_btn).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // The used address gives the EMAIL_TAKEN toast and no next screen.
        assertEquals(five.getString(R.string.EMAIL_TAKEN), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(five).getNextStartedActivity());
    }

    /**
     * No mobile network (empty network country) and no stored country: nothing is preselected, the picker's
     * top row selects nothing.
     */
    @Test
    public void noNetworkCountryPreselectsNothing() throws Exception {
        NumberRegOne one = Robolectric.buildActivity(NumberRegOne.class).setup().get();
        // With no country known, the code field starts empty.
        assertEquals("", text(one, R.id.country_code));
        one.findViewById(R.id.country_code).performClick();
        ListView list = (ListView) latestAlert().findViewById(R.id.list);
        // The picker's first row is clicked, and the code stays empty.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("", text(one, R.id.country_code));
    }

    /** The reply for a number that was edited while it was being checked does not turn Continue on. */
    @Test
    public void lateReplyForAnEditedNumberKeepsContinueOff() throws Exception {
        NumberRegOne one = enterNumber(localNumber());
        // The number is changed while the first check is still pending.
        type(one, R.id.phonefield, localNumber());
        // Three seconds leave time for the reply to the first number to arrive; Continue must
        // still be off.
        pause(3000);
        assertFalse(one.findViewById(R.id.continue_btn).isEnabled());
    }

    /** Another country picked after "available" turns Continue off: the new number is not checked yet. */
    @Test
    public void otherCountryAfterAvailableTurnsContinueOff() throws Exception {
        final NumberRegOne one = enterNumber(localNumber());
        waitFor(() -> one.findViewById(R.id.continue_btn).isEnabled());
        // Picking Canada after "available" turns Continue off at once, because the changed number
        // has not been checked.
        pickCountry(one, "CA");
        assertFalse(one.findViewById(R.id.continue_btn).isEnabled());
    }
}
