/*
 * Drives the accessory shop with Robolectric and reads the user's record back through master.
 * shopWithHat opens the shop, waits for its price, starts the selector from the hat row, picks a
 * position and hands the selector's result back to the shop. Each test then presses select from
 * that state and checks the outcome: a bought hat, a refused buy that keeps the screen open, a hat
 * taken off, and a select with nothing picked.
 */
package chat.anti.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import chat.anti.AppTestBase;
import chat.anti.activities.Accesories;
import chat.anti.activities.AccesoriesSelector;
import chat.anti.views.CoverFlow;
import chat.anti.lite.R;

import com.parse.ParseUser;


/** The accessory shop: a hat is picked in the selector and bought with karma, or refused without. */
public class AccessoriesTest extends AppTestBase {

    /** Opens the shop and picks the hat at that place in the selector; answers the shop. */
    private static Accesories shopWithHat(int position) throws Exception {
        Accesories shop = Robolectric.buildActivity(Accesories.class).setup().get();
        TextView price = (TextView) shop.findViewById(R.id.price_value);
        // The hat row is clicked only once the price text is non-empty, so the shop's first load
        // has finished.
        waitFor(() -> price.getText().length() > 0);
        shop.findViewById(R.id.hat_layout).performClick();
        // Under Robolectric the click only records the for-result intent. That same intent builds
        // the selector and later goes to receiveResult, so the result matches the shop's request.
        Intent pick = shadowOf(shop).getNextStartedActivityForResult().intent;
        AccesoriesSelector selector = Robolectric.buildActivity(AccesoriesSelector.class, pick).setup().get();
        ((CoverFlow) selector.findViewById(R.id.coverFlow)).setSelection(position);
        // Running the main looper lets work posted by setSelection finish before OK reads the
        // chosen hat.
        shadowOf(Looper.getMainLooper()).idle();
        selector.findViewById(R.id.okbutton).performClick();
        // The selector's result intent is delivered to the shop as if the selector had finished
        // with RESULT_OK.
        shadowOf(shop).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        return shop;
    }

    @Test
    public void aHatIsBoughtWithEnoughKarma() throws Exception {
        ParseUser user = newUser("secret1");
        // A rating of 20000 covers the ₭2500 asked for hat 0; without it the user holds ₭0, as the
        // next test shows.
        master("PUT", "users/" + user.getObjectId(), "{\"rating\":20000}");
        Accesories shop = shopWithHat(0);
        assertEquals("₭2500", ((TextView) shop.findViewById(R.id.price_value)).getText().toString());
        shop.findViewById(R.id.select_button).performClick();
        // The shop finishing is the sign that the purchase went through.
        waitFor(shop::isFinishing);
        String stored = master("GET", "users/" + user.getObjectId(), null);
        // The accesories array must now begin with the pair h1, acc_hat_1. The accessories list
        // must hold acc_hat_1 alone.
        assertTrue(stored, stored.contains("\"accesories\":[\"h1\",\"acc_hat_1\""));
        assertTrue(stored, stored.contains("\"accessories\":[\"acc_hat_1\"]"));
    }

    @Test
    public void withoutKarmaTheBuyIsRefused() throws Exception {
        ParseUser user = newUser("secret1");
        Accesories shop = shopWithHat(0);
        assertEquals("₭2500", ((TextView) shop.findViewById(R.id.price_value)).getText().toString());
        shop.findViewById(R.id.select_button).performClick();
        // The refusal is an alert, not a finished screen.
        waitFor(() -> latestAlert() != null);
        // The alert's message ends with karma held over price: ₭0 against ₭2500.
        assertTrue(shadowOf(latestAlert()).getMessage().toString().endsWith("₭0 / ₭2500"));
        assertFalse(shop.isFinishing());
        // The refused buy leaves the stored accessories list empty.
        assertTrue(master("GET", "users/" + user.getObjectId(), null).contains("\"accessories\":[]"));
    }

    /** "none", the selector's last hat, takes the worn hat off. */
    @Test
    public void aWornHatIsTakenOff() throws Exception {
        ParseUser user = newUser("secret1");
        // The record starts already wearing acc_hat_1, with eyes 0 and mouth 0. fetch copies that
        // state into the local user before the shop reads it.
        master("PUT", "users/" + user.getObjectId(), "{\"accesories\":[\"h1\",\"acc_hat_1\",\"e0\",\"acc_eyes_0\",\"c0\",\"acc_mouth_0\"],\"accessories\":[\"acc_hat_1\"]}");
        user.fetch();
        Accesories shop = shopWithHat(3);
        // The hat image holds a bitmap, so the worn hat is drawn before it is taken off.
        assertNotNull(((BitmapDrawable) ((ImageView) shop.findViewById(R.id.hat_image)).getDrawable()).getBitmap());
        shop.findViewById(R.id.select_button).performClick();
        waitFor(shop::isFinishing);
        String stored = master("GET", "users/" + user.getObjectId(), null);
        // Taking the hat off stores the pair h0, acc_hat_0 at the head of accesories.
        assertTrue(stored, stored.contains("\"accesories\":[\"h0\",\"acc_hat_0\""));
    }

    /** With nothing picked, select sends nothing and the screen is not left behind the progress. */
    @Test
    public void selectWithNothingPickedLeavesTheScreenUsable() throws Exception {
        newUser("secret1");
        Accesories shop = Robolectric.buildActivity(Accesories.class).setup().get();
        // Waiting for the price makes sure the shop has loaded before select is pressed with no
        // hat chosen.
        waitFor(() -> ((TextView) shop.findViewById(R.id.price_value)).getText().length() > 0);
        shop.findViewById(R.id.select_button).performClick();
        // The latest dialog, the progress, must not be left showing after the click.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
