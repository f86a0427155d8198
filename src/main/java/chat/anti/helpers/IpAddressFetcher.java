/*
 * Fetches the device's public IP address on a new background thread by reading the first line
 * served at the public_ip_url string resource. The result is reported on the activity's UI thread:
 * the line goes to callback.onStart. Any failure is logged with its own code through
 * AppHelper.logError and reported as callback.onFinish(null).
 */
package chat.anti.helpers;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import chat.anti.callbacks.BaseCallback;

public class IpAddressFetcher {

    public static void fetchPublicIp(final Activity activity, final BaseCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    URL whatismyip = new URL(activity.getString(chat.anti.lite.R.string.public_ip_url));
                    URLConnection whatismyConnection = whatismyip.openConnection();
                    BufferedReader in = new BufferedReader(new InputStreamReader(whatismyConnection.getInputStream()));
                    // readLine returns null for an empty response, and that null is still
                    // delivered through onStart.
                    final String ip = in.readLine(); //you get the IP as a String
                    in.close();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onStart(ip);
                        }
                    });
                } catch (FileNotFoundException e) {
                    // A not-found HTTP response surfaces as FileNotFoundException, and a failed
                    // name lookup as UnknownHostException. Each gets its own log code, but the
                    // caller receives the same onFinish(null).
                    AppHelper.logError("EXC010 ipify fnf", activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish(null);
                        }
                    });
                } catch (UnknownHostException e) {
                    AppHelper.logError("EXC011 ipify uhe", activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish(null);
                        }
                    });
                } catch (Exception e) {
                    AppHelper.logError("EXC009 ipify", activity);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinish(null);
                        }
                    });
                }
            }
        }).start();
    }
}
