/*
 * Shows account and privacy settings: password prompt, random chats, account deletion, blocking,
 * private-message karma threshold and photo permissions. Values that belong to the Parse user are
 * read once the user is available, either cached in onCreate or later through onUserLoaded. The
 * random-chat and deletion toggles are only put on the user object and uploaded in onPause if they
 * differ from the values loaded. The karma threshold is saved immediately from its dialog. Local
 * options go to the shared "prefs" file, and chat or block cleanups run against AntiChatDatabase,
 * some on worker threads and some through a Parse cloud function.
 */
package chat.anti.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import chat.anti.callbacks.BaseCallback;
import chat.anti.callbacks.UserLoadListener;
import chat.anti.helpers.AppHelper;
import chat.anti.lite.R;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import chat.anti.helpers.AntiChatDatabase;

public class SecuritySettingsFragment extends PreferenceFragmentCompat implements UserLoadListener {

    private FragmentActivity activity;
    private ParseUser user;
    private CheckBoxPreference askPasswordPref, deleteAccPref, allowRandomChatsPref, autoAcceptRandomsPref;
    private SharedPreferences prefs;
    private AntiChatDatabase chatDatabase;
    private boolean changed = false;
    /**
     * Snapshot of the three user flags, taken in loadSettings and refreshed after each save in
     * onPause, used to detect real changes.
     */
    private boolean deleteAccount;
    private boolean getRandoms;
    private boolean acceptRandoms;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_security);
        activity = getActivity();
        user = AppHelper.getCurrentUser(activity.getApplicationContext());
        chatDatabase = AntiChatDatabase.getInstance(activity);
        askPasswordPref = (CheckBoxPreference) findPreference("ask_password");
        allowRandomChatsPref = (CheckBoxPreference) findPreference("allow_random_chats");
        autoAcceptRandomsPref = (CheckBoxPreference) findPreference("auto_accept_randoms");
        prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Defaults to false, so the password prompt is off until the user enables it.
        boolean askPassword = prefs.getBoolean("ask_password", false);
        deleteAccPref = (CheckBoxPreference) findPreference("delete_acc");

        askPasswordPref.setChecked(askPassword);

        // With no cached user, the checkbox states are filled in later by onUserLoaded. Until
        // then, clicks that use user do nothing.
        if (user != null) loadSettings();
        else AppHelper.loadCurrentUser(this);
    }

    /**
     * Needs a non-null user. Missing user fields read as false, so every checkbox starts unchecked
     * for a user without these keys.
     */
    private void loadSettings() {
        deleteAccount = user.getBoolean("delete");
        deleteAccPref.setChecked(deleteAccount);
        getRandoms = user.getBoolean("getRandoms");
        allowRandomChatsPref.setChecked(getRandoms);
        acceptRandoms = user.getBoolean("acceptRandoms");
        autoAcceptRandomsPref.setChecked(acceptRandoms);
    }

    @Override
    public void onUserLoaded(ParseUser user) {
        // Replaces the field, so later clicks that check for null start working once this has run.
        this.user = user;
        loadSettings();
    }

    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        // A fresh editor per click; only the ask_password case writes through it.
        SharedPreferences.Editor prefsEditor = prefs.edit();

        switch (key) {

            case "ask_password":
                boolean askPassword = askPasswordPref.isChecked();
                prefsEditor.putBoolean("ask_password", askPassword);
                // Turning the password prompt off also forces autologin on. Turning it back on
                // leaves autologin as it was.
                if (!askPassword) prefsEditor.putBoolean("autologin", true);
                prefsEditor.commit();
                break;

            case "recover_chats":
                // The delete runs on the calling UI thread, unlike the archive case below, which
                // uses a worker thread.
                if (user != null) resetChats(user.getObjectId());
                break;

            case "archive_all_chats":
                if (user == null) break;
                // The database delete and cache clear run off the main thread. The chat list
                // refresh and the toast are posted back because they touch UI.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        chatDatabase.deleteDialogues(user.getObjectId());
                        AppHelper.clearChatCache(activity);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppHelper.refreshChatList(activity, false);
                                AppHelper.showMessage(activity, activity.getString(R.string.OK), Toast.LENGTH_LONG);
                            }
                        });
                    }
                }).start();
                break;

            case "unblock_users":
                startActivity(new Intent(activity, BlockedUsersActivity.class));
                break;

            case "unblock_privates":
                unblockAllPrivates();
                break;

            // The dialog is shown on both onStart and onFinish, so it appears whether the refresh
            // succeeds or fails.
            case "who_can_private":
                AppHelper.refreshUser(activity, new BaseCallback() {
                    @Override
                    public void onStart(Object object) {
                        showWhoCanPrivateDialog();
                    }

                    @Override
                    public void onFinish(Object object) {
                        showWhoCanPrivateDialog();
                    }
                });
                break;

            case "allow_random_chats":
                if (user == null) break;
                boolean allowRandoms = allowRandomChatsPref.isChecked();
                // Only the local user object changes here; onPause decides whether a network save
                // is needed. The same holds for the acceptRandoms and delete cases below.
                user.put("getRandoms", allowRandoms);
                changed = true;
                break;

            case "auto_accept_randoms":
                if (user == null) break;
                boolean autoAcceptRandoms = autoAcceptRandomsPref.isChecked();
                user.put("acceptRandoms", autoAcceptRandoms);
                changed = true;
                break;

            case "allow_photos":
                showWhoCanSendPhotosDialog();
                break;

            case "delete_acc":
                if (user == null) break;
                boolean deleteEnabled = deleteAccPref.isChecked();
                user.put("delete", deleteEnabled);
                changed = true;
                break;

            case "logout":
                AppHelper.logout(activity);
                break;

            default:
                break;
        }

        return super.onPreferenceTreeClick(preference);
    }

    private void showWhoCanPrivateDialog() {
        // Re-reads the current user from the helper each time, so the rating and minKarma shown
        // come from the refreshed user whenever the refresh has completed.
        user = AppHelper.getCurrentUser(activity);
        if (user != null) {
            final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setIcon(R.mipmap.logo);
            alertDialog.setTitle(R.string.WHO_CAN_PRIVATE_ME);
            LayoutInflater inflater = activity.getLayoutInflater();
            View alertLayout = inflater.inflate(R.layout.min_karma_dialogue, (ViewGroup) activity.findViewById(R.id.min_karma_dialogue_root));
            final EditText minKarmaField = (EditText) alertLayout.findViewById(R.id.minKarmaField);
            TextView minKarmaDescription = (TextView) alertLayout.findViewById(R.id.minkarma_description);
            int rating = user.getInt("rating");
            // A currency format with no fraction digits is used to get locale grouping separators.
            // In a US locale, 12345 becomes "$12,345". The helper's result then gets a ₭ prefix
            // and underline through Html.fromHtml.
            NumberFormat nf = NumberFormat.getCurrencyInstance();
            nf.setMaximumFractionDigits(0);
            String karma = nf.format(rating);
            karma = AppHelper.stripCurrencySymbol(karma);
            minKarmaDescription.setText(Html.fromHtml(getString(R.string.MINKARMA_DESCRIPTION) + "<u> ₭" + karma + "</u>"));
            minKarmaField.setText(user.getInt("minKarma") + "");
            alertDialog.setView(alertLayout);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (user != null && minKarmaField != null) {
                                int minKarma = 0;
                                try {
                                    // Empty or non-numeric input leaves minKarma at 0, which
                                    // passes the rating check below and is saved as the new
                                    // threshold.
                                    minKarma = Integer.valueOf(minKarmaField.getText().toString());
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                                int rating = user.getInt("rating");
                                // The cap is applied before the rating check. Example: with rating
                                // 500, entering 800 is rejected, a not-enough-karma message is
                                // shown and the field is reset to 500; entering 300 is saved.
                                if (minKarma > 1000000) minKarma = 1000000;
                                if (minKarma > rating) {
                                    AppHelper.showNotEnoughKarma(activity, minKarma, rating);
                                    minKarmaField.setText(rating + "");
                                } else {
                                    user.put("minKarma", minKarma);
                                    // Unlike the checkbox flags, the threshold is saved right
                                    // away. On success the helper rebinds the saved user; on
                                    // failure the helper handles the error.
                                    user.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null) AppHelper.bindUser(user, activity);
                                            else AppHelper.handleError(e, activity);
                                        }
                                    });
                                }
                            }
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.CANCEL),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            alertDialog.show();
        }
    }

    private void showWhoCanSendPhotosDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setIcon(R.mipmap.logo);
        alertDialog.setTitle(R.string.WHO_CAN_SEND_ME_PHOTOS);
        // Defaults to false, which means everybody may send photos.
        boolean fromAllowed = prefs.getBoolean("only_allowed_photos", false);
        LayoutInflater inflater = activity.getLayoutInflater();
        View alertLayout = inflater.inflate(R.layout.who_can_send_me_photos, (ViewGroup) activity.findViewById(R.id.who_can_send_me_photos_root));
        final CheckBox everybodyCb = (CheckBox) alertLayout.findViewById(R.id.everybody_cb);
        final CheckBox onlyAllowCb = (CheckBox) alertLayout.findViewById(R.id.only_allow_cb);
        if (fromAllowed) {
            onlyAllowCb.setChecked(true);
            everybodyCb.setChecked(false);
        } else {
            everybodyCb.setChecked(true);
            onlyAllowCb.setChecked(false);
        }
        RelativeLayout everyRow = (RelativeLayout) alertLayout.findViewById(R.id.la_every);
        RelativeLayout allowRow = (RelativeLayout) alertLayout.findViewById(R.id.la_allow);
        // The two rows make the checkboxes act as a radio pair. Tapping a checkbox itself is not
        // handled here, so both boxes can end up with the same state.
        everyRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                everybodyCb.setChecked(true);
                onlyAllowCb.setChecked(false);
            }
        });
        allowRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                everybodyCb.setChecked(false);
                onlyAllowCb.setChecked(true);
            }
        });
        alertDialog.setView(alertLayout);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("only_allowed_photos", onlyAllowCb.isChecked());
                        // apply writes asynchronously, while the other prefs writes in these
                        // fragments use commit, which writes synchronously.
                        editor.apply();
                    }
                });
        // The negative button does not cancel. It clears the allowed-photo list in the database on
        // a worker thread and does not store the checkbox choice.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.CLEAR_ALL),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (user != null) {
                                    chatDatabase.clearAllowedPhotos(user.getObjectId());
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppHelper.showMessage(activity, activity.getString(R.string.OK), Toast.LENGTH_LONG);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                });
        alertDialog.show();
    }

    /**
     * A save happens only if a flag differs from its value at load time or at the last save, so
     * flipping a box twice results in no network call.
     */
    @Override
    public void onPause() {
        if (changed) {
            // changed is only set when user was non-null, so user is set here. The values come
            // from the local object after any puts. Example: delete loaded as false and then
            // checked gives true here, which differs, so the user is saved and the snapshot
            // becomes true. Checking and unchecking again leaves it false, so nothing is saved.
            boolean pausedDeleteAccount = user.getBoolean("delete");
            boolean pausedGetRandoms = user.getBoolean("getRandoms");
            boolean pausedAcceptRandoms = user.getBoolean("acceptRandoms");
            if (deleteAccount != pausedDeleteAccount || acceptRandoms != pausedAcceptRandoms || getRandoms != pausedGetRandoms) {
                user.saveInBackground();
                // Moving the snapshot to the saved values keeps a later pause from saving the same
                // state again.
                deleteAccount = pausedDeleteAccount;
                getRandoms = pausedGetRandoms;
                acceptRandoms = pausedAcceptRandoms;
            }
        }
        super.onPause();
    }


    /**
     * Removes blocked dialogues for this user from the local database synchronously on the
     * caller's thread.
     */
    private void resetChats(String myId) {
        chatDatabase.deleteBlockedDialogues(myId);
        // getString needs the fragment to be attached, so the toast is skipped if it has been
        // detached.
        if (isAdded()) AppHelper.showMessage(activity, getString(R.string.CHATS_RESET), Toast.LENGTH_LONG);
    }

    /**
     * Calls the "UnblockAllPrivates" cloud function, then mirrors the result locally. The local
     * block rows for the user are removed only after the server call succeeds.
     */
    private void unblockAllPrivates() {
        Map<String, Object> params = new HashMap<>();
        try {
            // If reading the version code throws, the error is logged and the call goes ahead
            // without the "v" parameter.
            params.put("v", String.valueOf(AppHelper.getVersionCode(activity)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if ("lite".equals("teen"))
            params.put("teen", true);
        params.put("androidFlavor", AppHelper.getFlavor());
        ParseCloud.callFunctionInBackground("UnblockAllPrivates", params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null) {
                    // Uses the user field at callback time. The attached check before the toast
                    // again guards getString.
                    chatDatabase.deleteBlocksForUser(user.getObjectId());
                    if (isAdded())
                        AppHelper.showMessage(activity, getString(R.string.UNBLOCKED_USERS), Toast.LENGTH_LONG);
                } else AppHelper.handleError(e, activity);
            }
        });
    }

}
