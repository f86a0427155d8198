/*
 * Application object that runs once per process start, before any activity: it installs multidex
 * support, sets up the local database and server settings, and starts the analytics, attribution
 * and Parse SDKs. It also records launch and language data in the "prefs" preferences file, starts
 * push, and loads the accessory configuration. The Analytics tracker is created lazily by
 * getTracker and then shared. A static field keeps the running instance.
 */
package chat.anti;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import io.branch.referral.Branch;

import chat.anti.helpers.AntiChatDatabase;
import chat.anti.helpers.AppHelper;
import chat.anti.helpers.AvatarCache;
import chat.anti.helpers.ChatActions;
import chat.anti.helpers.ServerSetup;
import chat.anti.lite.R;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseConfig;
import com.parse.ParseUser;

public class MainApplication extends MultiDexApplication {
    /**
     * Set eagerly here, then overwritten by the constructor each time an instance is built, so it
     * ends up holding the instance Android creates for the process.
     */
    private static MainApplication instance = new MainApplication();
    /**
     * Access to the database
     */
    private AntiChatDatabase dataStore;
    /**
     * Access to google analytics
     */
    private Tracker tracker;

    public MainApplication() {
        instance = this;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate() {
        // The super call must run first so the base class finishes its own setup before the
        // helpers below use this context.
        super.onCreate();
        try {
            // The builder is given no detections or penalties, so the VM policy installed here is
            // an empty one that replaces any earlier policy.
            StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder()
                    .build();
            StrictMode.setVmPolicy(vmPolicy);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The database and server setup come before the SDK and push calls below, which run on the
        // same context.
        dataStore = AntiChatDatabase.getInstance(this);
        ServerSetup.initialize(this);

        /*
        * counts the launches and stores the device language once
         */
        Context context = getApplicationContext();
        // The same "prefs" file holds the launch counter and the saved language.
        SharedPreferences settings = context.getSharedPreferences("prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        com.analytics.events.EventLogger.setLogEnabled(false);
        com.analytics.events.EventLogger.init(this, "YOUR_ANALYTICS_API_KEY");
        Branch.getAutoInstance(this);
        AppsFlyerLib.getInstance().startTracking(this, "YOUR_APPSFLYER_DEV_KEY");
        ParseUser.enableRevocableSessionInBackground();
        AppHelper.initSdks(this);
        // The flag is set only after initSdks returns, so code that checks it sees true only once
        // that call has finished.
        AppHelper.sdkReady = true;
        String language = ChatActions.getLocaleCode();

        // The counter is raised on every process start, not on every activity launch. For example,
        // a stored 4 becomes 5.
        int launch = settings.getInt("launch", 0);
        launch++;
        editor.putInt("launch", launch);
        boolean installedForLang = settings.getBoolean("lang_saved", false);

        // The device language is written only the first time. Once "lang_saved" is true, later
        // locale changes leave the stored "language" as it was.
        if (!installedForLang) {
            editor.putString("language", language);
            editor.putBoolean("lang_saved", true);
        }

        // apply writes the counter and the language in one asynchronous commit, so onCreate does
        // not wait on disk.
        editor.apply();

        ParseConfig.getInBackground();
        AppHelper.initPush(this);
        // The push flag is cleared only after initPush has run, so push is first started and then
        // marked as disabled for the rest of the app.
        if (AppHelper.shouldDisablePush(this)) {
            ServerSetup.pushEnabled = false;
        }

        AvatarCache.loadAccessoriesConfig(this);
    }

    /**
     * The method is synchronized so that callers on different threads all receive the same single
     * Tracker instead of racing to create two.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.a(true);
        }

        return tracker;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, because classes in the secondary dex files
        // cannot be loaded until it has run.
        MultiDex.install(this);
    }
}
