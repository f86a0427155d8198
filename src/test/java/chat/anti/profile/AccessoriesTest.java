package chat.anti.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import chat.anti.AppTestBase;
import chat.anti.activities.Accesories;
import chat.anti.activities.AccesoriesSelector;
import chat.anti.helpers.AvatarCache;
import chat.anti.lite.R;

import com.parse.ParseUser;

import java.util.Arrays;

/** The accessory shop: a hat is picked in the selector and bought with karma, or refused without. */
public class AccessoriesTest extends AppTestBase {

    /** Opens the shop, picks the first hat in the selector and answers the shop showing its price. */
    private static Accesories shopWithFirstHat() throws Exception {
        Accesories shop = Robolectric.buildActivity(Accesories.class).setup().get();
        TextView price = (TextView) shop.findViewById(R.id.price_value);
        waitFor(() -> price.getText().length() > 0);
        shop.findViewById(R.id.hat_layout).performClick();
        Intent pick = shadowOf(shop).getNextStartedActivityForResult().intent;
        AccesoriesSelector selector = Robolectric.buildActivity(AccesoriesSelector.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        selector.findViewById(R.id.okbutton).performClick();
        shadowOf(shop).receiveResult(pick, Activity.RESULT_OK, shadowOf(selector).getResultIntent());
        assertEquals("₭2500", price.getText().toString());
        return shop;
    }

    @Test
    public void aHatIsBoughtWithEnoughKarma() throws Exception {
        ParseUser user = newUser("secret1");
        master("PUT", "users/" + user.getObjectId(), "{\"rating\":20000}");
        Accesories shop = shopWithFirstHat();
        shop.findViewById(R.id.select_button).performClick();
        waitFor(shop::isFinishing);
        String stored = master("GET", "users/" + user.getObjectId(), null);
        assertTrue(stored, stored.contains("\"accesories\":[\"h1\",\"acc_hat_1\""));
        assertTrue(stored, stored.contains("\"accessories\":[\"acc_hat_1\"]"));
    }

    @Test
    public void withoutKarmaTheBuyIsRefused() throws Exception {
        ParseUser user = newUser("secret1");
        Accesories shop = shopWithFirstHat();
        shop.findViewById(R.id.select_button).performClick();
        waitFor(() -> latestAlert() != null);
        assertTrue(shadowOf(latestAlert()).getMessage().toString().endsWith("₭0 / ₭2500"));
        assertFalse(shop.isFinishing());
        assertTrue(master("GET", "users/" + user.getObjectId(), null).contains("\"accessories\":[]"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void accessoriesAreDrawnOnTheAvatar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        waitFor(() -> AvatarCache.loadAccessoriesConfig(context) != null);
        Bitmap plain = AvatarCache.composeAvatar(1, null, context, 1.0f, 2, null);
        Bitmap withHat = AvatarCache.composeAvatar(1, Arrays.asList("h1", "acc_hat_1"), context, 1.0f, 2, null);
        assertEquals(plain.getWidth(), withHat.getWidth());
        assertFalse(plain.sameAs(withHat));
    }
}
