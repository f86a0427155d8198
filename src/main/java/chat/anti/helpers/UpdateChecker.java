/*
 * Prompts for an update only if the installed version code is below minVAndroid in the current
 * Parse config. When it is, a background thread reads a store page line by line and pulls out the
 * text after softwareVersion. Its digits are compared with those of the installed version name. A
 * higher remote number posts a non-cancellable dialog on the UI thread whose Download button opens
 * the store page. Errors end the check after being printed.
 */
package chat.anti.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import chat.anti.lite.R;

import com.parse.ParseConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class UpdateChecker {

    public static void checkForUpdate(final Activity activity) {

        // An exception reading the config or version code leaves this false, so no network check
        // happens.
        boolean isLowerVersion = false;

        try {
            int minVAndroid = ParseConfig.getCurrentConfig().getInt("minVAndroid");
            if (AppHelper.getVersionCode(activity) < minVAndroid) {
                isLowerVersion = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isLowerVersion) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Only the names teen and normal select a page. dev returns early, and any
                        // other value leaves url null, so nothing is fetched.
                        String url = null;
                        if ("lite".equals("teen"))
                            url = "https://play.google.com/store/apps/details?id=chat.teen";
                        else if ("lite".equals("normal")) {
                            url = "https://play.google.com/store/apps/details?id=chat.anti";
                        } else if ("lite".equals("dev")) {
                            return;
                        }

                        if (url != null) {
                            URL updatesurl = new URL(url);
                            URLConnection connection = updatesurl.openConnection();
                            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            String str = in.readLine();
                            // Stops at the first line containing softwareVersion. If no line does,
                            // str ends null and no dialog appears.
                            while (str != null && !str.contains("softwareVersion")) {
                                str = in.readLine();
                            }
                            in.close();
                            if (str != null) {
                                // The code skips the 15 characters of softwareVersion, then
                                // everything through the next >, and keeps the text before the
                                // next </. For example, that text might be " 2.3.1 ", which is
                                // trimmed to "2.3.1".
                                int index = str.indexOf("softwareVersion");
                                str = str.substring(index + 15);
                                index = str.indexOf(">");
                                str = str.substring(index + 1);
                                index = str.indexOf("</");
                                final String remoteversion = str.substring(0, index).trim();

                                // Integer.valueOf throws NumberFormatException if the stripped
                                // text is empty or exceeds the int range; the outer catch then
                                // ends the check.
                                int remoteVersionNumber = Integer.valueOf(AppHelper.stripNonDigits(remoteversion));

                                final String currentAppVersionName = AppHelper.stripNonDigits(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName.trim());

                                if (null != currentAppVersionName && !currentAppVersionName.isEmpty() && remoteVersionNumber > Integer.valueOf(currentAppVersionName)) {
                                    // The dialog must be shown on the UI thread, so it is posted
                                    // from this worker thread.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showUpdateDialog(activity, remoteversion);
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * With no negative button and no cancel by back key or outside touch, the dialog closes only
     * through Download, which launches an ACTION_VIEW intent for the store page.
     */
    private static void showUpdateDialog(final Activity activity, String remoteversion) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(activity.getString(R.string.APP_NAME) + " v" + remoteversion + " " + activity.getString(R.string.UPDATE_IS_AVAILABLE));
        dialog.setIcon(R.mipmap.logo);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.DOWNLOAD), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=chat.anti"));
                activity.startActivity(intent);
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
