// Stand-in for the event analytics SDK that the app calls as EventLogger:
// not served by any registry; accepts events and sends nothing anywhere.
package com.analytics.events;

import android.content.Context;

public class EventLogger {

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String apiKey) {
    }

    public static void logEvent(String eventName) {
    }
}
