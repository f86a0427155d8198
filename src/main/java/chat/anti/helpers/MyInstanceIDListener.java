/*
 * Re-fetches and stores the GCM token whenever the instance ID service reports a refresh.
 */
package chat.anti.helpers;

public class MyInstanceIDListener extends com.google.android.gms.iid.InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        ServerSetup.refreshGcmToken(getApplicationContext());
    }
}
