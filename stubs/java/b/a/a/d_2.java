// Stand-in for the deep-link SDK that the code calls by its scrambled name b.a.a.d_2 (not served by any registry):
// no link ever arrives, so every session start reports empty parameters and no error to its listener.
package b.a.a;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

public class d_2 {

    private static d_2 instance;

    // Called from Application.onCreate to set up the shared instance.
    public static synchronized d_2 c(Context context) {
        if (instance == null) {
            instance = new d_2();
        }
        return instance;
    }

    public static d_2 a(Context context) {
        return c(context);
    }

    // Starts a session: the listener hears at once that there is no link.
    public boolean a(e listener, Uri data, Activity activity) {
        if (listener != null) {
            listener.a(new JSONObject(), null);
        }
        return true;
    }

    public interface e {
        void a(JSONObject referringParams, g error);
    }
}
