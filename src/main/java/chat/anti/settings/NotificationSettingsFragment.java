/*
 * Lets the user switch push notifications on or off per category, toggle local sound and
 * vibration, and pick which private or group chats stay muted. Push category flags live on the
 * Parse installation, which is uploaded in onPause only when one of them changed. The private,
 * group, sound and vibration toggles are also written to the shared "prefs" file. The two chat
 * pickers load dialogues on a background thread, mark the muted ones, and hand them to
 * showChatsDialog. Its OK button merges the user's choices into the single "ignored_pushes" map
 * that both pickers share.
 */
package chat.anti.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import chat.anti.adapters.ChatSelectAdapter;
import chat.anti.model.Conversation;
import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import chat.anti.helpers.AntiChatDatabase;

public class NotificationSettingsFragment extends PreferenceFragmentCompat {

    private FragmentActivity activity;
    private ParseUser user;
    /**
     * Set only by the three push-category toggles. onPause reads it to decide whether the
     * installation is uploaded, so local-only changes such as sound or vibration never cause a
     * network save.
     */
    boolean changed = false;
    private AntiChatDatabase chatDatabase;
    private CheckBoxPreference privatePushesPref, groupPushesPref, vipPushesPref, soundPref, vibrationPref;
    /**
     * Values read from the installation in onCreate. They only seed the checkboxes; clicks change
     * the installation directly and leave these fields untouched.
     */
    private boolean privatePushes, groupPushes, superPushes;
    private ParseInstallation installation;
    private SharedPreferences prefs;
    /**
     * One editor is created in onCreate and reused for every commit in this fragment, so each
     * commit writes whatever has been put on it so far.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * Left empty because the hierarchy is inflated in onCreate through addPreferencesFromResource;
     * the abstract method still has to be implemented.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_notifications);
        activity = getActivity();
        // SecuritySettingsFragment opens the same "prefs" file, so keys here share a namespace
        // with its ask_password and only_allowed_photos entries.
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        user = AppHelper.getCurrentUser(activity.getApplicationContext());
        privatePushesPref = (CheckBoxPreference) findPreference("notifications_private_enabled");
        groupPushesPref = (CheckBoxPreference) findPreference("notifications_group_enabled");
        vipPushesPref = (CheckBoxPreference) findPreference("notifications_vip_enabled");
        soundPref = (CheckBoxPreference) findPreference("notifications_sound_enabled");
        vibrationPref = (CheckBoxPreference) findPreference("notifications_vibration_enabled");
        installation = ParseInstallation.getCurrentInstallation();
        chatDatabase = AntiChatDatabase.getInstance(activity);
        // A push flag the installation has never stored counts as enabled.
        privatePushes = true;
        if(installation.has("privatePushes")) privatePushes = installation.getBoolean("privatePushes");
        groupPushes = true;
        if(installation.has("groupPushes")) groupPushes = installation.getBoolean("groupPushes");
        superPushes = true;
        if(installation.has("superPushes")) superPushes = installation.getBoolean("superPushes");

        // Sound and vibration default to on when the keys have never been written, the same
        // default as the push flags.
        boolean soundEnabled = prefs.getBoolean("notif_sound", true);
        boolean vibrationEnabled = prefs.getBoolean("notif_vibrate", true);

        privatePushesPref.setChecked(privatePushes);
        groupPushesPref.setChecked(groupPushes);
        vipPushesPref.setChecked(superPushes);
        soundPref.setChecked(soundEnabled);
        vibrationPref.setChecked(vibrationEnabled);
    }

    /**
     * The support library toggles a CheckBoxPreference before the click reaches this method, so
     * isChecked below already returns the new state. Every case falls through to super, whose
     * result is returned.
     */
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        switch (key) {

            case "private_select":
                // The dialogue query runs off the main thread. The dialog itself must be built on
                // the UI thread, which showChatsDialog arranges.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (user != null) {
                            List<Conversation> conversationList = chatDatabase.loadUserDialogues(user.getObjectId(), false);
                            List<Conversation> filtered = new ArrayList<>();
                            // The ignore list is shared by the private and group dialogs under one
                            // key; saving from either dialog keeps the other kind's entries.
                            HashMap<String, String> stored = AppHelper.loadMap(activity, "ignored_pushes");
                            List<String> ignoredPushes = new ArrayList<>();
                            if (stored != null && stored.containsKey("ignored_pushes")) {
                                Object value = stored.get("ignored_pushes");
                                if (value instanceof List) {
                                    List<String> storedIds = (List<String>)value;
                                    if (!storedIds.isEmpty()) ignoredPushes.addAll(storedIds);
                                }
                            }
                            for (Conversation conversation : conversationList) {
                                // Despite the variable name, this value splits the two lists: 1
                                // puts a conversation in the private picker and 0 puts it in the
                                // group picker.
                                int messageCount = conversation.getPrivateFlag();
                                String chatId = conversation.getChatId();
                                // Conversations whose ids match these two string resources are
                                // skipped, so they never appear in either picker.
                                if (!chatId.equals(activity.getString(R.string.FIND_MORE_CHATS)) && !chatId.equals(activity.getString(R.string.START_A_CHAT))) {
                                    if (messageCount == 1) {
                                        // Only muted chats are forced to unselected. Every other
                                        // conversation keeps the selection state it had when
                                        // loaded, which the adapter then shows.
                                        if (ignoredPushes.contains(chatId)) conversation.setSelected(false);
                                        filtered.add(conversation);
                                    }
                                }
                            }
                            showChatsDialog(filtered, false);
                        }
                    }
                }).start();
                break;

            case "group_select":
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (user != null) {
                            List<Conversation> conversationList = chatDatabase.loadUserDialogues(user.getObjectId(), false);
                            List<Conversation> filtered = new ArrayList<>();
                            HashMap<String, String> stored = AppHelper.loadMap(activity, "ignored_pushes");
                            List<String> ignoredPushes = new ArrayList<>();
                            if (stored != null && stored.containsKey("ignored_pushes")) {
                                Object value = stored.get("ignored_pushes");
                                if (value instanceof List) {
                                    List<String> storedIds = (List<String>)value;
                                    if (!storedIds.isEmpty()) ignoredPushes.addAll(storedIds);
                                }
                            }
                            for (Conversation conversation : conversationList) {
                                int messageCount = conversation.getPrivateFlag();
                                String chatId = conversation.getChatId();
                                if (!chatId.equals(activity.getString(R.string.FIND_MORE_CHATS)) && !chatId.equals(activity.getString(R.string.START_A_CHAT))) {
                                    if (messageCount == 0) {
                                        if (ignoredPushes.contains(chatId)) conversation.setSelected(false);
                                        filtered.add(conversation);
                                    }
                                }
                            }
                            showChatsDialog(filtered, true);
                        }
                    }
                }).start();
                break;

            // The new value goes to the installation, which is uploaded later in onPause, and is
            // also committed at once to "notif_private" in local prefs.
            case "notifications_private_enabled":
                changed = true;
                boolean myPrivatePushes = privatePushesPref.isChecked();
                installation.put("privatePushes", myPrivatePushes);
                prefsEditor.putBoolean("notif_private", myPrivatePushes);
                prefsEditor.commit();
                break;

            case "notifications_group_enabled":
                changed = true;
                boolean myGroupPushes = groupPushesPref.isChecked();
                installation.put("groupPushes", myGroupPushes);
                prefsEditor.putBoolean("notif_group", myGroupPushes);
                prefsEditor.commit();
                break;

            // Unlike the private and group toggles, this flag is kept only on the installation; no
            // local pref is written for it.
            case "notifications_vip_enabled":
                changed = true;
                boolean mySuperPushes = vipPushesPref.isChecked();
                installation.put("superPushes", mySuperPushes);
                break;

            // Sound and vibration are purely local: they are committed to prefs and do not set
            // changed, so no installation save follows.
            case "notifications_sound_enabled":
                boolean soundEnabled = soundPref.isChecked();
                prefsEditor.putBoolean("notif_sound", soundEnabled);
                prefsEditor.commit();
                break;

            case "notifications_vibration_enabled":
                boolean vibrationEnabled = vibrationPref.isChecked();
                prefsEditor.putBoolean("notif_vibrate", vibrationEnabled);
                prefsEditor.commit();
                break;

            default:
                break;
        }
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Called from a worker thread, so all view work is posted to the UI thread. The group argument
     * only picks the title. The conversations list is captured so the OK handler knows which chat
     * ids this dialog was responsible for.
     */
    public void showChatsDialog(final List<Conversation> conversations, final boolean group) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                alertDialog.setIcon(R.mipmap.logo);
                if (group) alertDialog.setTitle(getString(R.string.GROUP_CHATS));
                else alertDialog.setTitle(getString(R.string.PRIVATE_CHATS));
                LayoutInflater inflater = activity.getLayoutInflater();
                View dialogueListView = inflater.inflate(R.layout.dialogue_list, (ViewGroup) activity.findViewById(R.id.dialogue_list_root));
                ListView listView = (ListView) dialogueListView.findViewById(R.id.list);
                final TextView selectAllBtn = (TextView) dialogueListView.findViewById(R.id.select_all);
                final TextView selectNoneBtn = (TextView) dialogueListView.findViewById(R.id.select_none);
                // The adapter owns the selection state. Item taps toggle one row, and the two text
                // buttons select or clear every row; nothing is stored until OK.
                final ChatSelectAdapter adapter = new ChatSelectAdapter(conversations, activity);
                listView.setAdapter(adapter);
                alertDialog.setView(dialogueListView);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        adapter.toggleChat(position);
                    }
                });
                selectAllBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.selectAll();
                    }
                });
                selectNoneBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.deselectAll();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OK),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // chats left unselected are stored as ignored pushes, beside the
                                // ignored chats that this dialog did not show
                                Object stored = AppHelper.loadMap(activity, "ignored_pushes").get("ignored_pushes");
                                List<String> ignored = AppHelper.toStringList(stored instanceof List ? (List<?>) stored : null);
                                // Example: the stored list is [a, b, g1] and the private picker
                                // shows a and c. The user selects a and leaves c unselected.
                                // Removing the shown ids gives [b, g1], and adding the unselected
                                // ids gives [b, g1, c].
                                for (Conversation conversation : conversations) ignored.remove(conversation.getChatId());
                                ignored.addAll(adapter.getUnselectedChatIds());
                                // The ignore list is written through AppHelper.saveMap.
                                HashMap toStore = new HashMap<>();
                                toStore.put("ignored_pushes", ignored);
                                AppHelper.saveMap(activity, "ignored_pushes", toStore);

                            }
                        });
                // Cancel stores nothing, so every toggle made in the dialog is discarded.
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.CANCEL),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                alertDialog.show();
            }
        });
    }

    @Override
    public void onPause() {
        // The upload is deferred to pause so that several toggles in one visit cost a single
        // background save. changed is not reset, so each later pause saves again.
        if (changed) installation.saveInBackground();
        super.onPause();
    }

}
