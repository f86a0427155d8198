package chat.anti.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chat.anti.AppTestBase;
import chat.anti.activities.ConversationActivity;
import chat.anti.callbacks.BaseCallback;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.ChatActions;
import chat.anti.model.Person;

/** Cloud functions that no screen of the lite build calls, asked the way the app's code asks them. */
public class CloudFunctionsTest extends AppTestBase {

    private static Map<String, Object> params(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        map.put("v", "1");
        map.put("androidFlavor", AppHelper.getFlavor());
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    @Test
    public void searchRandomChatTopChatsAndBanRight() throws Exception {
        ParseUser friend = newUser("secret12");
        friend.put("profileName", "Fr" + friend.getUsername());
        friend.save();
        ParseUser me = newUser("secret12");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // ContactsFragment.searchContacts: a list of maps that AppHelper.parsePerson reads
        List<?> found = ParseCloud.callFunction("userSearch", params("string", friend.getUsername()));
        Person person = AppHelper.parsePerson((Map<String, Object>) found.get(0));
        assertEquals(friend.getObjectId(), person.getEmail());
        assertEquals("Fr" + friend.getUsername(), person.getName());
        assertEquals(0, ((List<?>) ParseCloud.callFunction("userSearch", params("string", "ab"))).size());

        // AppHelper.startRandomChat: a private chat that opens in the conversation screen
        AppHelper.startRandomChat(activity);
        final Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ConversationActivity.class.getName(), opened[0].getComponent().getClassName());
        String randomChat = opened[0].getStringExtra("dialogueId");
        assertTrue(master("GET", "classes/Dialogues/" + randomChat, null).contains("\"founderId\":\"" + me.getObjectId() + "\""));

        // TopChatsFragment.refresh: a list of group Dialogues, found by name
        String group = "Top " + me.getUsername();
        ParseCloud.callFunction("sendMessage", params("dialogueId", "freshDialogue", "otherObject", "group",
                "otherName", "group", "otherProfileName", group, "message", "hi"));
        ArrayList<ParseObject> top = ParseCloud.callFunction("getTopChats", params("laterThen",
                new Date(System.currentTimeMillis() - 60000), "searchText", group, "appversion", 1));
        assertEquals(group, top.get(0).getString("guestname"));
        String groupId = top.get(0).getObjectId();

        // ChatActions.checkCanIBan: onStart in one's own group, onFinish in a private chat
        final List<String> answers = new ArrayList<>();
        for (String chat : new String[]{groupId, randomChat}) {
            ChatActions.checkCanIBan(chat, activity, new BaseCallback() {
                @Override
                public void onStart(Object object) {
                    answers.add("can ban");
                }

                @Override
                public void onFinish(Object object) {
                    answers.add("cannot ban");
                }
            });
            final int expected = answers.size() + 1;
            waitFor(() -> answers.size() == expected);
        }
        assertEquals("[can ban, cannot ban]", answers.toString());
    }
}
