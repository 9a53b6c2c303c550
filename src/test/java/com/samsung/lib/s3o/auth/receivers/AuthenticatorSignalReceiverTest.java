/*
 * Checks that a package-added broadcast about another sign-in app makes
 * AuthenticatorSignalReceiver start AuthManagerService with ACTION_TRANSFER_AUTHENTICATOR. Running
 * that service must disable this app's AuthenticatorService and leave the other app's enabled. The
 * other app exists only in Robolectric's package manager, put there by installSignInApp. Its
 * AuthManagerService is replaced by a Messenger bound in its place, whose handler applies the
 * enabled state it is sent to the other app's authenticator.
 */
package com.samsung.lib.s3o.auth.receivers;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.services.AuthManagerService;
import com.samsung.lib.s3o.auth.services.AuthenticatorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorSignalReceiverTest {
    /**
     * Package name of the other sign-in app.
     */
    private static final String OTHER = "com.samsung.s3o";

    @Test
    public void aNewerSignInAppTakesOverTheAuthenticator() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Signs this app with a signature built from its own package name, the same scheme
        // installSignInApp uses for the other app.
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(app.getPackageName().getBytes())};
        ComponentName mine = new ComponentName(app, AuthenticatorService.class);
        ComponentName theirs = new ComponentName(OTHER, AuthenticatorService.class.getName());
        // 20070000 becomes the other app's com.samsung.s3o.version meta-data.
        installSignInApp(app, theirs, 20070000);
        // The other app's AuthManagerService sets the state it is sent on its own authenticator.
        Messenger remote = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            // msg.arg1 carries the requested enabled state, which is applied to the other app's
            // authenticator with flags 0.
            pm.setComponentEnabledSetting(theirs, msg.arg1, 0);
            return true;
        }));
        // Binding to the other app's AuthManagerService connects to this Messenger, so the
        // messages sent there land in the handler above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(OTHER, AuthManagerService.class.getName()), remote.getBinder());

        // The system tells the manifest's receiver that the other app was installed.
        new AuthenticatorSignalReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", OTHER, null)));
        // The receiver starts a service instead of acting itself; the test takes that intent and
        // runs the service by hand.
        Intent transfer = shadowOf(app).getNextStartedService();
        assertEquals(AuthManagerService.ACTION_TRANSFER_AUTHENTICATOR, transfer.getAction());
        Robolectric.buildService(AuthManagerService.class, transfer).create().startCommand(0, 1);

        // The transfer is done when this app's authenticator is disabled, and the other app's must
        // then be enabled.
        Host.waitUntil(() -> pm.getComponentEnabledSetting(mine) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 10000);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(theirs));
    }

    /** Installs another app that holds the sign-in library's authenticator, signed as the whitelist says. */
    private static void installSignInApp(Application app, ComponentName authenticator, int version) {
        PackageInfo info = new PackageInfo();
        info.packageName = authenticator.getPackageName();
        // The signature bytes are the package name, matching the scheme used for this app.
        info.signatures = new Signature[]{new Signature(info.packageName.getBytes())};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        // The version the sign-in library reads from the application's meta-data.
        info.applicationInfo.metaData.putInt("com.samsung.s3o.version", version);
        ServiceInfo service = new ServiceInfo();
        service.packageName = info.packageName;
        service.name = authenticator.getClassName();
        service.applicationInfo = info.applicationInfo;
        service.metaData = new Bundle();
        // Points the authenticator meta-data at this library's XML, which resolves because the
        // resources are shared below.
        service.metaData.putInt(AccountManager.AUTHENTICATOR_META_DATA_NAME, R.xml.authenticator);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        pm.addOrUpdateService(service);
        // The filter for the AccountManager authenticator action is what lists this service as an
        // authenticator.
        pm.addIntentFilterForService(authenticator, new IntentFilter(AccountManager.ACTION_AUTHENTICATOR_INTENT));
        // Resource lookups for the other package return this app's resources, so
        // R.xml.authenticator resolves there.
        ShadowPackageManager.resources.put(info.packageName, app.getResources()); // built with the same library
    }
}
