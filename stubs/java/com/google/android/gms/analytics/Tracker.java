// Stand-in for Google Analytics' Tracker (not served by any registry): accepts hits and sends nothing anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }

    // Called as a(true) right after newTracker; the SDK's boolean option, ignored here.
    public void a(boolean enabled) {
    }
}
