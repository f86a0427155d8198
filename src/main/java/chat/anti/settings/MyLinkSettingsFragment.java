/*
 * Shows the signed-in user's personal invite link as a colored preference title and lets the user
 * share or copy it. onCreate loads the preference XML and builds the link at once from a cached
 * user, or asks AppHelper to load one and finishes in onUserLoaded. The link field is the only
 * state the click handler reads. The "send_link" entry opens a share chooser, and tapping the
 * "mylink" entry copies the link to the clipboard.
 */
package chat.anti.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import chat.anti.callbacks.UserLoadListener;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.ChatActions;
import chat.anti.lite.R;

import com.parse.ParseUser;

public class MyLinkSettingsFragment extends PreferenceFragmentCompat implements UserLoadListener {

    private SharedPreferences prefs;
    private Preference myLinkPref;
    private String link;
    private SharedPreferences.Editor prefsEditor;
    private ParseUser user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings_mylink);

        prefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        myLinkPref = findPreference("mylink");

        user = AppHelper.getCurrentUser(getContext());
        // With no cached user, the title stays unset until onUserLoaded arrives. Until then link
        // is null, and the share and copy entries do nothing.
        if (user != null) {
            updateLinkTitle();
        } else {
            AppHelper.loadCurrentUser(this);
        }
    }

    private void updateLinkTitle() {
        // The link is a fixed base address with the user's object id as the uid query parameter,
        // so objectId "abc" ends in "?uid=abc". It is rebuilt on each call.
        link = "https://antichat.app.link?uid=" + user.getObjectId();

        Spannable title = new SpannableString(link);
        // The color span runs from 0 to the full length with no flags, so the whole link is drawn
        // in link_color.
        title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.link_color)), 0, title.length(), 0);

        myLinkPref.setTitle(title);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        String key = preference.getKey();
        switch (key) {
            case "send_link":
                // Without a loaded user there is nothing to share, so the case exits before
                // building the intent.
                if (link == null) break;
                String title = getString(R.string.INVITE_FRIENDS_TEXT3);

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");

                share.putExtra(Intent.EXTRA_SUBJECT, link);
                share.putExtra(Intent.EXTRA_TEXT, title + " " + link);

                Intent chooser = Intent.createChooser(share, "Share with");
                // setFlags replaces whatever flags the chooser intent already carried with
                // FLAG_ACTIVITY_NEW_TASK alone.
                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);

                break;
            case "mylink":
                ChatActions.copyToClipboard(getActivity(), link);
                break;
            default: break;
        }

        // The superclass result is returned for every key, so default preference handling still
        // runs after a share or copy.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onUserLoaded(ParseUser user) {
        // A user arriving here replaces any earlier one, and the title and link are rebuilt from
        // its object id.
        this.user = user;
        updateLinkTitle();
    }
}
