// Stand-in for Google Play services' InstanceIDListenerService (not served by any registry): a plain Service
// whose onTokenRefresh nobody triggers, since the stand-in token never changes.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
