// Stand-in for Google Play services' GcmTaskService (not served by any registry): a plain Service; no scheduler
// runs it, a test may call onRunTask directly.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
