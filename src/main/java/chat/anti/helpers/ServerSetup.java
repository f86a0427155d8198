/*
 * Configures the Parse client with an application id, an empty client key and a server URL, and
 * stores a further decoded value through AppHelper. It then starts a background fetch of the GCM
 * token, which is saved under gcm_token in the prefs shared preferences. refreshGcmToken can also
 * run on its own, as the token-refresh service does.
 */
package chat.anti.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceID;
import com.parse.Parse;

import chat.anti.callbacks.BaseCallback;
import chat.anti.lite.R;

public class ServerSetup {

    /**
     * Assigned only in the aws_test branch of initialize.
     */
    public static boolean testMode = false;
    public static boolean pushEnabled = true;
    /**
     * Sender id passed to InstanceID.getToken with the scope GCM.
     */
    private static String gcmSenderId = "YOUR_GCM_SENDER_ID";

    public static void initialize(Context context) {

        switch ("production") {

            case "production":
                Parse.initialize(new Parse.Configuration.Builder(context)
                        .applicationId(AppHelper.decodeConfigValue("Z1ZGbkl0RXJjczp3ODR0NUtDeTFEeEJPa0VLa3BOZEVHbXNIcmhaNg"))
                        .clientKey("")
                        .server(context.getString(R.string.parse_server_url))
                        .build()
                );
                AppHelper.setStoredValue(AppHelper.decodeConfigValue("dHZjLmQuMzU5OTU0OTcuNGRnMy4yMmY2LjllNjYuMTcyOmc5OjU2YjVn"));
                break;

            case "aws_test":
                testMode = true;
                Parse.initialize(new Parse.Configuration.Builder(context)
                        .applicationId(AppHelper.decodeConfigValue("Z1ZGbkl0RXJjczp3ODR0NUtDeTFEeEJPa0VLa3BOZEVHbXNIcmhaNg=="))
                        .clientKey("")
                        .server("http://203.0.113.10:1337/") //unencrypted for AWS test mode
                        .build()
                );
                AppHelper.setStoredValue(AppHelper.decodeConfigValue("dHZjLmQuZzZiM2NkYzUuMWNkYy4yMmY3Ljo6N2MuMTcyOmc5OjU2YjVn"));
                break;

            case "aws_mobile":
                Parse.initialize(new Parse.Configuration.Builder(context)
                        .applicationId(AppHelper.decodeConfigValue("Z1ZGbkl0RXJjczp3ODR0NUtDeTFEeEJPa0VLa3BOZEVHbXNIcmhaNg=="))
                        .clientKey("")
                        .server("https://mobile-elb.app-server.example/")
                        .build()
                );
                AppHelper.setStoredValue(AppHelper.decodeConfigValue("dHZjLmQuMzU5OTU0OTcuNGRnMy4yMmY2LjllNjYuMTcyOmc5OjU2YjVn"));

                break;
        }

        // The token fetch runs on its own thread, so initialize returns without waiting for it.
        refreshGcmToken(context);
    }

    /**
     * Only a String result is written. A failed fetch calls onFinish, which this callback does not
     * override, so any previously stored token stays.
     */
    public static void refreshGcmToken(final Context context) {
        fetchGcmToken(context, new BaseCallback() {
            @Override
            public void onStart(Object params) {
                if (params instanceof String) {
                    // Runs on the fetch thread; apply queues the disk write without blocking it.
                    SharedPreferences.Editor e = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
                    e.putString("gcm_token", (String) params);
                    e.apply();
                }
            }
        });
    }

    /**
     * getToken blocks on the network, so it runs on a new thread. The callback is invoked directly
     * on that thread, not the UI thread. Any exception is printed and reported as onFinish(null).
     */
    public static void fetchGcmToken(final Context context, final BaseCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InstanceID instanceID = InstanceID.getInstance(context);
                    String token = instanceID.getToken(gcmSenderId,
                            "GCM", null);
                    callback.onStart(token);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onFinish(null);
                }
            }
        }).start();
    }
}
