/*
 * Stand-in for GCM Network Manager's GcmNetworkManager: runs scheduled tasks on one worker
 * thread of this process. A run creates the task's GcmTaskService (with the app as its base
 * context), calls onRunTask and destroys it. RESULT_RESCHEDULE runs the task again after
 * RETRY_DELAY_MILLIS and a periodic task runs again after its period. A task with the same
 * service and tag replaces the scheduled one when it says updateCurrent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static final String TAG = "GcmNetworkManager";
    private static final long RETRY_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(30);

    private static GcmNetworkManager sInstance;

    private final Context mContext;
    private final Map<String, Scheduled> mScheduled = new HashMap<>();
    private final ScheduledExecutorService mExecutor =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, TAG);
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private GcmNetworkManager(Context context) {
        mContext = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // One manager per application; a new application (a new test) drops the old one's tasks.
        if (sInstance == null || sInstance.mContext != appContext) {
            if (sInstance != null) {
                sInstance.mExecutor.shutdownNow();
            }
            sInstance = new GcmNetworkManager(appContext);
        }
        return sInstance;
    }

    public synchronized void schedule(Task task) {
        String key = task.mService.getName() + "/" + task.mTag;
        Scheduled current = mScheduled.get(key);
        if (current != null) {
            if (!task.mUpdateCurrent) {
                return;
            }
            current.mFuture.cancel(false);
        }
        submit(new Scheduled(key, task), task.firstDelayMillis());
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        Scheduled scheduled = mScheduled.remove(service.getName() + "/" + tag);
        if (scheduled != null) {
            scheduled.mFuture.cancel(false);
        }
    }

    public synchronized void cancelAllTasks(Class<? extends GcmTaskService> service) {
        for (Iterator<Scheduled> it = mScheduled.values().iterator(); it.hasNext(); ) {
            Scheduled scheduled = it.next();
            if (scheduled.mTask.mService == service) {
                scheduled.mFuture.cancel(false);
                it.remove();
            }
        }
    }

    private void submit(Scheduled scheduled, long delayMillis) {
        mScheduled.put(scheduled.mKey, scheduled);
        scheduled.mFuture = mExecutor.schedule(scheduled, delayMillis, TimeUnit.MILLISECONDS);
    }

    private int run(Task task) {
        GcmTaskService service;
        try {
            // A new service object is created and destroyed around every run, rather than one
            // running service as on a device.
            service = task.mService.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            Log.e(TAG, "Cannot create " + task.mService.getName(), e);
            return RESULT_FAILURE;
        }
        service.attach(mContext);
        service.onCreate();
        try {
            return service.onRunTask(new TaskParams(task.mTag));
        } catch (RuntimeException e) {
            Log.e(TAG, "Task " + task.mTag + " crashed", e);
            return RESULT_FAILURE;
        } finally {
            service.onDestroy();
        }
    }

    private final class Scheduled implements Runnable {
        final String mKey;
        final Task mTask;
        ScheduledFuture<?> mFuture;

        Scheduled(String key, Task task) {
            mKey = key;
            mTask = task;
        }

        @Override
        public void run() {
            int result = GcmNetworkManager.this.run(mTask);
            synchronized (GcmNetworkManager.this) {
                // Cancelled or replaced while it ran.
                if (mScheduled.get(mKey) != this) {
                    return;
                }
                if (result == RESULT_RESCHEDULE) {
                    // Every retry waits the same 30 seconds, where GCM Network Manager backs off
                    // exponentially.
                    submit(this, RETRY_DELAY_MILLIS);
                } else if (mTask.periodMillis() > 0) {
                    submit(this, mTask.periodMillis());
                } else {
                    mScheduled.remove(mKey);
                }
            }
        }
    }
}
