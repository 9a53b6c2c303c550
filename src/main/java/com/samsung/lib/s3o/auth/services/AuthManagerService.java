/*
 * Changes which installed copy of the authenticator is enabled by queuing per-package state
 * changes and running them one at a time on a background handler thread. A start command fills
 * mTaskQueue and posts MSG_NEXT_TASK. Each task either sets this package's own authenticator state
 * directly, or binds to AuthManagerService in the other package and sends it
 * MSG_SET_AUTHENTICATOR_STATE through its Messenger, then posts the next task. A disable request
 * is carried out only when more than one authenticator is enabled and the whitelist validator
 * accepts all enabled packages. When the queue runs dry, the service stops itself using the latest
 * start id.
 */
package com.samsung.lib.s3o.auth.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.WorkerThread;

import com.samsung.lib.s3o.auth.S3OAuthUtils;
import com.samsung.lib.s3o.auth.utils.AuthenticatorManager;
import com.samsung.lib.s3o.auth.utils.Logger;
import com.samsung.lib.s3o.auth.utils.S3OPackageInfo;
import com.samsung.lib.s3o.auth.utils.WhitelistValidator;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AuthManagerService extends Service implements Handler.Callback {

    public static final String ACTION_TRANSFER_AUTHENTICATOR = "com.samsung.s3o.ACTION_TRANSFER_AUTHENTICATOR";
    public static final String ACTION_ENABLE_AUTHENTICATORS = "com.samsung.s3o.ACTION_ENABLE_AUTHENTICATORS";

    private static final int MSG_NEXT_TASK = 1;
    /**
     * Package-visible because peers in other packages send this code to this service's Messenger;
     * arg1 carries the target state.
     */
    static final int MSG_SET_AUTHENTICATOR_STATE = 2;

    private HandlerThread mHandlerThread;

    /**
     * Runs handleMessage on mHandlerThread, both for local next-task messages and for messages
     * that bound peers send through mMessenger.
     */
    Handler mHandler;

    Messenger mMessenger;

    /**
     * Only the latest start id is kept; stopSelfResult with it stops the service only if no newer
     * start command has arrived.
     */
    private int mStartId;

    LinkedList<Runnable> mTaskQueue;

    private WhitelistValidator mValidator;

    private Logger mLog;

    public static Intent createTransferIntent(Context context, String targetPackage) {
        Intent intent = new Intent(context, AuthManagerService.class);
        intent.setAction(ACTION_TRANSFER_AUTHENTICATOR);
        S3OAuthUtils.setTargetPackageName(intent, targetPackage);
        return intent;
    }

    @Override
    public void onCreate() {
        mLog = Logger.forAuthenticator(this);
        super.onCreate();
        mTaskQueue = new LinkedList<>();
        mValidator = WhitelistValidator.get(this);

        mHandlerThread = new HandlerThread("s3o-auth-manager");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), this);
        mMessenger = new Messenger(mHandler);
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops any pending task messages along with the queue's progress.
        mHandlerThread.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mLog.canDebug()) {
            mLog.d("onStartCommand() called with: action = [" + intent.getAction() + "], startId = [" + startId + "]");
        }
        AuthenticatorManager authenticatorManager = AuthenticatorManager.get(this);
        switch (intent.getAction()) {
            case ACTION_TRANSFER_AUTHENTICATOR: {
                onTransferCommand(authenticatorManager, getPackageName(), S3OAuthUtils.getTargetPackageName(intent));
                break;
            }
            case ACTION_ENABLE_AUTHENTICATORS: {
                onEnableAllCommand(authenticatorManager);
                break;
            }
            default: {
                mLog.e("Unsupported action: " + intent.getAction());
                break;
            }
        }

        // Tasks are queued before the start id is recorded and processing is kicked off.
        mStartId = startId;
        handleTasks();
        // If the process is killed before stopSelfResult, the system redelivers the intent, so the
        // plan is rebuilt and run again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Example with current A, other B and target C: the queue becomes disable B, enable C, disable
     * A. Enabling C before disabling A keeps more than one authenticator enabled, which
     * verifySafeDisable requires when A disables itself.
     */
    void onTransferCommand(AuthenticatorManager authenticatorManager, String currentPackage, String targetPackage) {
        if (mLog.canDebug()) {
            mLog.d("Here's the transfer plan:");
        }
        for (S3OPackageInfo packageInfo : authenticatorManager.getInfos()) {
             // Current and target packages are skipped here because each gets its own task below.
             if (!currentPackage.equals(packageInfo.packageName) && !targetPackage.equals(packageInfo.packageName)) {
                 if (mLog.canDebug()) {
                     mLog.d("- Disable: " + packageInfo.packageName);
                 }
                 mTaskQueue.add(new ManageAuthenticatorStateRunnable(packageInfo.packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED));
            }
        }

        if (mLog.canDebug()) {
            mLog.d("- Enable: " + targetPackage);
        }
        mTaskQueue.add(new ManageAuthenticatorStateRunnable(targetPackage, PackageManager.COMPONENT_ENABLED_STATE_ENABLED));

        if (mLog.canDebug()) {
            mLog.d("- Disable: " + currentPackage);
        }
        // The current package is disabled last
        mTaskQueue.add(new ManageAuthenticatorStateRunnable(currentPackage, PackageManager.COMPONENT_ENABLED_STATE_DISABLED));
    }

    void onEnableAllCommand(AuthenticatorManager authenticatorManager) {
        if (mLog.canDebug()) {
            mLog.d("Will enable authenticators:");
        }
        for (S3OPackageInfo packageInfo : authenticatorManager.getInfos()) {
            if (mLog.canDebug()) {
                mLog.d("- " + packageInfo.packageName);
            }
            mTaskQueue.add(new ManageAuthenticatorStateRunnable(packageInfo.packageName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_NEXT_TASK: {
                Runnable nextTask;
                try {
                    // pop() throws NoSuchElementException on an empty queue, which is used as the
                    // signal that all tasks are done.
                    nextTask = mTaskQueue.pop();
                    if (mLog.canDebug()) {
                        mLog.d(String.format("Next task for %s: %s", getPackageName(), nextTask));
                    }
                    nextTask.run();
                } catch (NoSuchElementException ignored) {
                    if (mLog.canDebug()) {
                        mLog.d("No more tasks, stopping");
                    }
                    stopSelfResult(mStartId);
                    return true;
                }
                // No further message is posted here; each task advances the queue itself by
                // calling handleTasks, immediately or once its peer connection has sent the
                // message.
                return true;
            }
            case MSG_SET_AUTHENTICATOR_STATE: {
                setAuthenticatorEnabledState(msg.arg1);
                return true;
            }
        }

        // Unknown message codes return false so the Handler falls back to its own handleMessage.
        return false;
    }

    void handleTasks() {
        // Removing pending copies first keeps at most one next-task message queued, so a task is
        // never popped twice for one completion.
        mHandler.removeMessages(MSG_NEXT_TASK);
        mHandler.sendEmptyMessage(MSG_NEXT_TASK);
    }

    void setAuthenticatorEnabledState(int newState) {
        final boolean newStateEnabled = newState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        if (mLog.canDebug()) {
            mLog.d(String.format("setAuthenticatorEnabledState() called with newState = %d (%s)",
                    newState,
                    newStateEnabled ? "enabled" : "disabled"));
        }

        // Enabling is always applied; disabling goes through verifySafeDisable, which can block
        // for up to five seconds.
        if (newStateEnabled || verifySafeDisable()) {
            AuthenticatorManager.setAuthenticatorEnabledState(getPackageManager(), getPackageName(), newState);
            if (mLog.canDebug()) {
                mLog.d("Set state to " + newState);
            }
        } else {
            mLog.w("setAuthenticatorEnabledState: ignoring command, environment not safe");
        }
    }

    @WorkerThread
    private boolean verifySafeDisable() {
        final AuthenticatorManager authenticatorManager = AuthenticatorManager.get(this);
        final ArrayList<String> enabledPackageNames = new ArrayList<>();

        for (S3OPackageInfo info : authenticatorManager.getInfos()) {
            if (info.authenticatorEnabled) {
                enabledPackageNames.add(info.packageName);
            }
        }

        // For example, if only this package is enabled the count is 1 and the disable is refused,
        // so the last enabled authenticator is never switched off.
        if (enabledPackageNames.size() <= 1) {
            return false;
        }

        try {
            final String[] packageNames = enabledPackageNames.toArray(new String[enabledPackageNames.size()]);
            // Disabling proceeds only if the validator accepts the whole set within five seconds;
            // a timeout, interruption or error counts as not safe.
            return mValidator.validate(packageNames).get(5, TimeUnit.SECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            return false;
        }
    }

    /**
     * One queued state change for one package; it is also the ServiceConnection used when that
     * package's service must be bound.
     */
    class ManageAuthenticatorStateRunnable implements Runnable, ServiceConnection {

        public final String targetPackage;
        public final int newState;

        public ManageAuthenticatorStateRunnable(String targetPackage, int newState) {
            this.targetPackage = targetPackage;
            this.newState = newState;
        }

        @Override
        public void run() {
            // This package's own state is set in-process, without binding to itself.
            if (targetPackage.equals(getPackageName())) {
                setAuthenticatorEnabledState(newState);
                handleTasks();
                return;
            }

            // A package already in the wanted state is skipped without binding.
            final int currentState = AuthenticatorManager.getAuthenticatorEnabledState(getPackageManager(), targetPackage);
            if (currentState != newState) {
                final Intent intent = new Intent();
                // Addresses the service with this class's name inside the target package.
                intent.setComponent(new ComponentName(targetPackage, AuthManagerService.class.getName()));
                bindService(intent, this, BIND_AUTO_CREATE);
            } else {
                handleTasks();
            }
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            Messenger messenger = new Messenger(service);
            try {
                // The message is handed to the peer's handler thread, and the connection is
                // released straight after sending it, so the next task can start before the peer
                // has applied the state.
                messenger.send(Message.obtain(null, MSG_SET_AUTHENTICATOR_STATE, newState, 0));
                unbindService(this);
                handleTasks();
            } catch (RemoteException e) {
                if (mLog.canDebug()) {
                    mLog.d("DOA connection to " + componentName.getPackageName());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mLog.canDebug()) {
                mLog.d("Disconnected from " + name.getPackageName());
            }
        }
    }
}
