/*
 * Builds the settings screen from an XML preference resource, records a "settings" screen view
 * with the application's analytics tracker, and routes each preference tap by its key, mostly to
 * other activities or to help pages for the server locale. It keeps the current Parse user; when
 * the profile entry is tapped without one, it asks AppHelper to load the user and receives it
 * through onUserLoaded. The theme toggle keeps its state in the preference title, which is saved
 * under "theme_toggle" in preferences and restored in onCreate.
 */
package chat.anti.settings

import android.content.Intent
import android.os.Bundle
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import chat.anti.MainApplication
import chat.anti.activities.Accesories
import chat.anti.activities.MessageColorActivity
import chat.anti.activities.MyLanguagesActivity
import chat.anti.activities.Profile
import chat.anti.activities.SuperPowersActivity
import chat.anti.callbacks.UserLoadListener
import chat.anti.helpers.AntiChatDatabase
import chat.anti.helpers.AppHelper
import chat.anti.helpers.editPreferences
import chat.anti.helpers.getLocaleForServer
import chat.anti.helpers.readPreferences
import chat.anti.lite.R
import com.google.android.gms.analytics.Tracker
import com.google.android.gms.analytics.HitBuilders
import com.parse.ParseUser

class SettingsFragment : PreferenceFragmentCompat(), UserLoadListener {
    /**
     * Null when no current user was available at creation; onUserLoaded fills it in later.
     */
    private var user: ParseUser? = null
    private var chatDatabase: AntiChatDatabase? = null
    /**
     * Its title is the current theme label, and the toggle logic reads that title back as state.
     */
    private var themePreference: Preference? = null
    private var tracker: Tracker? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Preferences are loaded here rather than in onCreatePreferences, which is left empty.
        addPreferencesFromResource(R.xml.settings)

        user = AppHelper.getCurrentUser(activity.applicationContext)
        chatDatabase = AntiChatDatabase.getInstance(activity)

        val application = activity.application as MainApplication
        tracker = application.tracker

        themePreference = findPreference("theme_toggle")

        // Restores the saved label; when nothing has been stored yet, the dark label is shown.
        activity.readPreferences {
            themePreference?.setTitle(getString("theme_toggle", getString(R.string.theme_toggle_dark)))
        }

        tracker?.setScreenName("settings")
        tracker?.send(HitBuilders.ScreenViewBuilder().build())
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Just there for compiler to not complain
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Computed on every tap and put into the paths of the questions, rules and privacy help
        // pages.
        val locale = getLocaleForServer()

        when (preference.key) {
            "my_profile" -> if (user != null) {
                val profile = Intent(activity, Profile::class.java)
                profile.putExtra("userId", user?.objectId)
                profile.putExtra("avatar", user?.getInt("avatar"))
                startActivity(profile)
            } else {
                // Without a user, a try-later message is shown and a reload starts, so the user
                // must tap again once onUserLoaded has run.
                AppHelper.showMessage(activity, getString(R.string.ERROR_TRY_LATER), 2)
                AppHelper.loadCurrentUser(this)
            }
            "my_super_powers" -> startActivity(Intent(activity, SuperPowersActivity::class.java))
            "user_settings" -> startActivity(Intent(activity, UserSettings::class.java))
            "accesories" -> startActivity(Intent(activity, Accesories::class.java))
            "my_link" -> startActivity(Intent(activity, SettingsMylinkActivity::class.java))
            "warranty" -> AppHelper.showWarranty(activity)
            "questions" -> AppHelper.openUrl("http://help.example/$locale/tutorial.htm", activity)
            "rules_agreement" -> AppHelper.openUrl("http://help.example/$locale/useragreement.htm", activity)
            "privacy_policy" -> AppHelper.openUrl("http://help.example/$locale/confidential.htm", activity)
            "storage" -> startActivity(Intent(activity, SettingsStorageActivity::class.java))
            "notifications" -> startActivity(Intent(activity, SettingsNotificationsActivity::class.java))
            "theme_toggle" -> {
                // Flips the label: the light label becomes dark, and any other title becomes
                // light, including "null" when there is no preference.
                var theme = themePreference?.title.toString()
                if (theme == getString(R.string.theme_toggle_light)) {
                    theme = getString(R.string.theme_toggle_dark)
                } else {
                    theme = getString(R.string.theme_toggle_light)
                }

                themePreference?.setTitle(theme)

                // Persisting the new label lets onCreate show the same label the next time the
                // screen opens.
                activity.editPreferences {
                    putString("theme_toggle", theme)
                }
            }
            "me_colors" -> startActivity(Intent(activity, MessageColorActivity::class.java))
            "languages" -> startActivity(Intent(activity, MyLanguagesActivity::class.java))
            "privacy_security" -> startActivity(Intent(activity, SettingsSecurityActivity::class.java))
        }

        // The superclass result is returned for every key, whether or not a case above handled it.
        return super.onPreferenceTreeClick(preference)
    }

    /**
     * Called by AppHelper.loadCurrentUser; replaces the null user so the profile entry works next time.
     */
    override fun onUserLoaded(user: ParseUser) {
        this.user = user
    }

}
