/*
 * Checks that SplashActivity starts UpdateAppboyService and that the service copies the signed-in
 * user's profile and the server's statistics onto the current Appboy user. A new account is signed
 * in and given a date of birth on the server, and the default locale is set to Turkish. Splash
 * then runs until the service's intent appears. The service is run by hand, and the test polls
 * until current_device is set before it reads the attributes.
 */
package com.samsung.galaxylife.services;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.samsung.galaxylife.SplashActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import host.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppboyServiceTest {

    @Test
    public void splashStartsItAndItSetsTheUserAndTheServersStatistics() throws Exception {
        Host.freshStart();
        final Application app = RuntimeEnvironment.getApplication();
        // The nanoTime suffix gives each run a new e-mail, so the account is new to the server.
        String email = "appboy-" + System.nanoTime() + "@example.com";
        Host.signIn(email, "secret12", "Ada");
        // Born in April, on a phone set to Turkish: the month's name is upper-cased as English.
        Host.call("PUT", "api/users/me", Host.login(email, "secret12"), new JSONObject().put("date_of_birth", "1990-04-15"));
        Locale.setDefault(new Locale("tr", "TR"));

        // Splash starts the service once the configuration has loaded.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent started = Host.startedService(UpdateAppboyService.class, 20000);
        // Robolectric records started services without running them, so the service is built from
        // the captured intent and given one start command.
        Robolectric.buildService(UpdateAppboyService.class, started).create().startCommand(0, 1);

        Host.waitUntil(() -> Appboy.getInstance(app).getCurrentUser().getCustomUserAttribute("current_device") != null, 10000);
        AppboyUser user = Appboy.getInstance(app).getCurrentUser();
        assertEquals(email, user.getAttribute("email"));
        assertEquals("1990-04-15", user.getAttribute("dob"));
        // A new account's joined_date is today in yyyy-MM-dd form, formatted here under the
        // Turkish default locale set above.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), user.getCustomUserAttribute("joined_date"));
        // A new account has made no redemptions, which the service reports as the string "0".
        assertEquals("0", user.getCustomUserAttribute("lifetime_redeems"));
        assertEquals(Build.MODEL, user.getCustomUserAttribute("current_device"));
    }
}
