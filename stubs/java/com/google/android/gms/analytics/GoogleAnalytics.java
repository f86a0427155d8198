// Stand-in for Google Analytics' GoogleAnalytics (not served by any registry): hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    // The tracker configuration resource is not read: there is nothing to send to.
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
