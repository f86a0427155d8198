/*
 * Taps the secret menu's two buttons and counts the user's Receipts records on the server after
 * each tap. The log dump alone should add one record. The send-receipts button, once its "Are you
 * sure?" confirmation is accepted, should add a second.
 */
package chat.anti.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import chat.anti.AppTestBase;
import chat.anti.lite.R;

import com.parse.ParseUser;

import java.net.URLEncoder;

/** The secret menu sends a log dump and, after a confirmation, the receipts to sendReceipts. */
public class SecretMenuTest extends AppTestBase {

    /**
     * Queries Receipts with a URL-encoded JSON where clause on userId and counts the "objectId"
     * keys in the reply. Text with n matches splits into n+1 pieces, so two records give three
     * pieces, and minus one gives 2.
     */
    private static int receiptsOf(ParseUser user) throws Exception {
        String where = URLEncoder.encode("{\"userId\":\"" + user.getObjectId() + "\"}", "UTF-8");
        String found = master("GET", "classes/Receipts?where=" + where, null);
        return found.split("\"objectId\"").length - 1;
    }

    @Test
    public void logDumpAndReceiptsReachTheServer() throws Exception {
        ParseUser me = newUser("secret1");
        SecretMenuActivity activity = Robolectric.buildActivity(SecretMenuActivity.class).setup().get();

        activity.findViewById(R.id.log_dump).performClick();
        waitFor(() -> "OK".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, receiptsOf(me));

        activity.findViewById(R.id.send_receipts).performClick();
        assertEquals("Are you sure?", shadowOf(latestAlert()).getTitle().toString());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first toast came from the log dump, so a count of two means the receipts send has
        // finished too.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(2, receiptsOf(me));
    }
}
