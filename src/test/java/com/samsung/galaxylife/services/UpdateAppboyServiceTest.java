package com.samsung.galaxylife.services;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.samsung.galaxylife.SplashActivity;
import com.samsung.galaxylife.config.GLConfigurationHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppboyServiceTest {

    /** Waits for the app to start the service and returns the intent it started it with. */
    static Intent startedService(final Class<?> service, long timeoutMs) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        Host.waitUntil(() -> {
            started[0] = shadowOf(app).getNextStartedService();
            return started[0] != null && started[0].getComponent() != null
                    && started[0].getComponent().getClassName().equals(service.getName());
        }, timeoutMs);
        return started[0];
    }

    @Test
    public void splashStartsItAndItSetsTheUserAndTheServersStatistics() throws Exception {
        Host.startServer();
        // A fresh start of the app: its configuration singleton starts empty.
        ReflectionHelpers.setStaticField(GLConfigurationHolder.class, "sInstance", null);
        Host.nameNetworks();
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        String email = "appboy-" + System.nanoTime() + "@example.com";
        Host.signIn(email, "secret12", "Ada");

        // Splash starts the service once the configuration has loaded.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent started = startedService(UpdateAppboyService.class, 20000);
        Robolectric.buildService(UpdateAppboyService.class, started).create().startCommand(0, 1);

        Host.waitUntil(() -> Appboy.getInstance(app).getCurrentUser().getCustomUserAttribute("current_device") != null, 10000);
        AppboyUser user = Appboy.getInstance(app).getCurrentUser();
        assertEquals(email, user.getAttribute("email"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), user.getCustomUserAttribute("joined_date"));
        assertEquals("0", user.getCustomUserAttribute("lifetime_redeems"));
        assertEquals(Build.MODEL, user.getCustomUserAttribute("current_device"));
    }
}
