/*
 * Reads the network info attached to a connectivity broadcast and checks whether that network is
 * connected; in both cases the method returns without any further action.
 */
package chat.anti.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkStatusListener extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras()!=null) {
            // The extras bundle is checked for null first, and the extra itself can still be
            // missing, so networkInfo is checked again.
            NetworkInfo networkInfo=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (networkInfo!=null && networkInfo.getState()==NetworkInfo.State.CONNECTED) {
                // connection is available, nothing to do yet
                return;
            }
        }
    }

}
