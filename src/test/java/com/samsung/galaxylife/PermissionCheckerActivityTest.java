/*
 * Drives the permission gate and onboarding flow end to end under Robolectric against the host's
 * local server. Each test builds the gate or onboarding activity, clicks its dialogs and buttons,
 * and follows the chain of started activities by launching each next intent by hand, so every step
 * is under the test's control. The Before method resets the host process and starts the server
 * before every test, so permissions, accounts and the loaded configuration never carry over
 * between tests. Assertions then read the configuration holder, the account manager and server
 * endpoints to check what the flow left behind.
 */
package com.samsung.galaxylife;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.services.UpdateAppboyService;
import com.samsung.lib.s3o.auth.S3OAuthenticator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        Host.newProcess(); // each test is a fresh start of the app, at first without permissions
        Host.startServer();
    }

    /** First run from the launcher: explanation, system prompt, then onboarding loads the configuration. */
    @Test
    public void firstRunAsksThenGreetsTheAnonymousUserAsGuest() throws Exception {
        // The test expects the gate's first dialog to be the explanation; its positive button is
        // what leads on to the permission request taken next.
        Robolectric.buildActivity(PermissionCheckerActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The started intent is launched by hand, and answering true grants every requested
        // permission.
        Activity request = Host.launch(Host.nextStarted(5000));
        Host.answerPermissions(request, true);
        Activity splash = Host.launch(Host.nextStarted(5000));
        assertEquals(SplashActivity.class, splash.getClass());

        // The longer wait leaves time for onboarding to load the configuration from the server
        // before the farewell screen starts.
        Activity farewell = Host.launch(Host.nextStarted(20000));
        GLConfiguration config = GLConfigurationHolder.getInstance(app).peekConfiguration();
        AccountManager am = AccountManager.get(app);
        assertTrue(config.getAccount().anonymous);
        assertTrue(S3OAuthenticator.isAnonymous(am, am.getAccountsByType("com.samsung.s3o")[0]));
        // The device the server lists for the anonymous token must carry the configuration's
        // device id, so the app and the server agree on the device.
        assertTrue(Host.get("api/devices", config.getAccount().authToken).contains("\"id\":" + config.getDeviceId()));
        assertEquals("Malaysia", config.getCountry());
        // Only components are compared, so any action or extras on the started service intent do
        // not matter.
        assertTrue(shadowOf(app).getAllStartedServices().stream().anyMatch(
                i -> new Intent(app, UpdateAppboyService.class).getComponent().equals(i.getComponent())));
        assertEquals("Thank you for using the app, friend.", text(farewell, R.id.tv_greeting));

        farewell.findViewById(R.id.btn_download).performClick();
        assertEquals("https://goo.gl/a2a7hg", Host.nextStarted(1000).getDataString());
    }

    /** Onboarding opened before the permissions were given loads the configuration once they are. */
    @Test
    public void permissionsGivenAfterOnboardingOpenedLoadTheConfiguration() throws Exception {
        Host.launch(SplashActivity.newInstance(app)); // no permissions: no configuration load
        Robolectric.buildActivity(PermissionCheckerActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.answerPermissions(Host.launch(Host.nextStarted(5000)), true);
        // Only after the grant is the earlier onboarding expected to load the configuration, which
        // the anonymous account checked below proves.
        Host.launch(Host.nextStarted(SplashActivity.class));
        Host.nextStarted(FarewellActivity.class);
        assertTrue(GLConfigurationHolder.getInstance(app).peekConfiguration().getAccount().anonymous);
    }

    /** Permissions held and a signed-in user: the gate opens onboarding at once, which greets the profile's name. */
    @Test
    public void signedInUserIsGreetedByFirstName() throws Exception {
        Host.freshStart();
        Host.signIn("gate-grace@example.com", "secret1", "Grace");
        Robolectric.buildActivity(PermissionCheckerActivity.class).setup();
        Host.launch(Host.nextStarted(5000));
        // the terms screen comes up over it for a user who has not accepted them here
        Activity farewell = Host.launch(Host.nextStarted(FarewellActivity.class));
        assertEquals("Thank you for using the app, Grace.", text(farewell, R.id.tv_greeting));
    }

    /**
     * A signed-in user whose server cannot be reached still reaches the farewell screen, but
     * greeted with the guest wording instead of the profile's name.
     */
    @Test
    public void unreachableServerEndsAtFarewellAsGuest() throws Exception {
        Host.freshStart();
        Host.signIn("gate-offline@example.com", "secret1", "Otto");
        // With the server stopped every request fails; the finally block restarts it even when an
        // assertion fails.
        Host.stopServer();
        try {
            Host.launch(SplashActivity.newInstance(app));
            // This wait is the longest in the file, since onboarding has to get through the
            // failing requests before the farewell screen starts.
            Activity farewell = Host.launch(Host.nextStarted(30000));
            assertEquals("Thank you for using the app, friend.", text(farewell, R.id.tv_greeting));
        } finally {
            Host.startServer();
        }
    }

    /**
     * A denial leads to a second dialog whose positive button opens this app's details page in the
     * system settings, where permissions can be turned on by hand.
     */
    @Test
    public void deniedPermissionsOfferTheSettingsScreen() throws Exception {
        Robolectric.buildActivity(PermissionCheckerActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.answerPermissions(Host.launch(Host.nextStarted(5000)), false);
        Host.launch(Host.nextStarted(5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent settings = Host.nextStarted(1000);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data must be a package: URI naming this app, so the settings screen opens on its
        // entry.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }

    /** Onboarding pages change their texts; the last one offers sign-in and "Later", which opens home. */
    @Test
    public void laterOnTheLastPageOpensHome() throws Exception {
        Activity splash = Host.launch(SplashActivity.newInstance(app)); // no permissions: no configuration load
        ViewPager pager = (ViewPager) splash.findViewById(R.id.pager);
        // Page indexes start at 0, so 1 is the second page, whose headline is headline_2.
        pager.setCurrentItem(1);
        assertEquals(app.getString(R.string.headline_2), text(splash, R.id.big_text));
        // Index 3 is the last page: the sign-in block shows in place of the onboarding info.
        pager.setCurrentItem(3);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.ll_sign_in).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.ll_onboarding_info).getVisibility());

        // Later both starts home and finishes the splash, so going back does not return to
        // onboarding.
        splash.findViewById(R.id.later).performClick();
        assertEquals(NewHomeActivity.class.getName(), Host.nextStarted(1000).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
