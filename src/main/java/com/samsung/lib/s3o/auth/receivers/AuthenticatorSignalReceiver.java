/*
 * Keeps the newest installed authenticator in charge by reacting to package add, full-removal and
 * change broadcasts. The public onReceive creates the logger and fetches the AuthenticatorManager,
 * then hands both to the package-private overload, which uses mLog, so the logger must be set
 * first. Only the package that is the current authenticator acts: it hands over to a newer version
 * by sending a transfer intent to AuthManagerService, or asks that service to enable disabled
 * authenticators.
 */
package com.samsung.lib.s3o.auth.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.samsung.lib.s3o.auth.S3OAuthUtils;
import com.samsung.lib.s3o.auth.services.AuthManagerService;
import com.samsung.lib.s3o.auth.utils.AuthenticatorManager;
import com.samsung.lib.s3o.auth.utils.Logger;
import com.samsung.lib.s3o.auth.utils.S3OPackageInfo;

public class AuthenticatorSignalReceiver extends BroadcastReceiver {
    public static final String METADATA_VERSION = "com.samsung.s3o.version";

    Logger mLog;

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        mLog = Logger.forAuthenticator(context);

        AuthenticatorManager manager = AuthenticatorManager.get(context);
        onReceive(context, intent, manager);
    }

    void onReceive(Context context, Intent intent, AuthenticatorManager manager) {
        if (mLog.canDebug()) {
            mLog.d("onReceive: " + intent.getAction());
        }

        final String myPackage = context.getPackageName();
        // info describes the package named in the broadcast. checkTransferTarget takes no action
        // when it is null.
        final String pkg = S3OAuthUtils.getTargetPackageName(intent);

        final S3OPackageInfo current = manager.getCurrentAuthenticator();

        final S3OPackageInfo info = manager.getInfo(pkg);

        // if there is no authenticator in system, there's nothing to do
        if (current == null) {
            mLog.e("No authenticator on system");
            checkEnableAuthenticators(context, manager);
            return;
        }

        // if we're not the current authenticator, take no action!
        if (!current.packageName.equals(myPackage)) {
            if (mLog.canDebug()) mLog.d("skipping: authenticator is " + current.packageName);
            return;
        }

        // these are the three types of packages action we worry about
        switch (intent.getAction()) {
        // An added package is compared directly with the current authenticator. After a full
        // removal, the greatest known version is the candidate instead.
        case Intent.ACTION_PACKAGE_ADDED:
            checkTransferTarget(context, current, info);
            break;

        case Intent.ACTION_PACKAGE_FULLY_REMOVED:
            checkTransferTarget(context, current, manager.getGreatestVersion());
            break;

        case Intent.ACTION_PACKAGE_CHANGED:
            checkEnableAuthenticators(context, manager);
            break;

        default:
            mLog.w("Unhandled action: " + intent.getAction());
            break;
        }

    }

    private void checkTransferTarget(Context context, @NonNull S3OPackageInfo current, @Nullable S3OPackageInfo other) {
        // if there is no other or if we're not out of date, take no action
        if (other == null || current.version >= other.version) {
            return;
        }

        transferTo(context, other);
    }

    private void transferTo(Context context, @NonNull S3OPackageInfo other) {
        if (mLog.canDebug()) {
            mLog.d(String.format("Transfer authenticator %s ==> %s", context.getPackageName(), other.packageName));
        }

        Intent transferIntent = AuthManagerService.createTransferIntent(context, other.packageName);
        context.startService(transferIntent);
    }

    private void checkEnableAuthenticators(Context context, AuthenticatorManager manager) {
        // One package that has authenticator info but is disabled is enough. The break means only
        // one enable request is sent, however many such packages exist.
        for (S3OPackageInfo info : manager.getInfos()) {
            if (info.authenticatorInfo != null && !info.authenticatorEnabled) {
                Intent intent = new Intent(context, AuthManagerService.class);
                intent.setAction("com.samsung.s3o.ACTION_ENABLE_AUTHENTICATORS");
                context.startService(intent);
                break;
            }
        }
    }

}
