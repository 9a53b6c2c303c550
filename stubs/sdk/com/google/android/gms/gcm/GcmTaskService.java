/*
 * Stand-in for GCM Network Manager's GcmTaskService: the app's service whose onRunTask
 * GcmNetworkManager calls on its worker thread. GcmNetworkManager creates the service itself,
 * so nothing binds to it.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public abstract int onRunTask(TaskParams params);

    @Override
    public IBinder onBind(Intent intent) {
        // Always null here, while the real service returns its binder for GcmNetworkManager's
        // task-execute intent.
        return null;
    }

    /** Gives a service that GcmNetworkManager created the app as its base context. */
    void attach(Context base) {
        attachBaseContext(base);
    }
}
