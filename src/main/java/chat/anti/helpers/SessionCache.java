/*
 * Holds a JSON config and a map of named bitmaps in static fields, so every accessor on instance
 * shares one process-wide state.
 */
package chat.anti.helpers;

import android.graphics.Bitmap;

import java.util.Map;

import org.json.JSONObject;

public final class SessionCache {

    private static JSONObject config;
    private static Map<String, Bitmap> bitmaps;
    private SessionCache() {
        instance = this;
    }

    public static SessionCache instance = null;

    public final JSONObject getConfig() {
        return config;
    }

    public final void setConfig(JSONObject cfg) {
        config = cfg;
    }

    public final void setBitmaps(Map<String,Bitmap> bmps) {
        bitmaps = bmps;
    }

    public final Map<String,Bitmap> getBitmaps() {
        return bitmaps;
    }

    static {
        // Runs once at class load; the constructor stores itself in instance.
        new SessionCache();
    }
}
