/*
 * Follows a nearby-deal notification from sign-in to the later suppression of that deal. After
 * onboarding and e-mail sign-in, a boot broadcast starts the background work that sets store
 * fences, and a location at a store triggers a notification for its deal. The deal is then
 * recorded as notified today, a second store's fence inside the interval starts nothing, and a
 * refresh drops the notified deal from the cached nearby deals. Background work runs on other
 * threads, so each effect is polled with Host.waitUntil.
 */
package com.samsung.galaxylife.services;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.samsung.galaxylife.DealActivity;
import com.samsung.galaxylife.NewHomeActivity;
import com.samsung.galaxylife.PermissionCheckerActivity;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.SplashActivity;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.db.NearbyDeal;
import com.samsung.galaxylife.db.NearbyDealTest;
import com.samsung.lib.s3o.auth.activities.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyDealsServiceTest {
    /**
     * The default zone is captured when the test object is built and put back after the test by
     * restoreZone.
     */
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    /**
     * Builds a GPS fix at the given coordinates with a 30 m accuracy, stamped with the current
     * time.
     */
    private static Location at(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(30);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void afterBootAStoresFenceNotifiesItsDealOnceAndLaterRunsSkipIt() throws Exception {
        // Fixes the time of day for the test before anything starts; the @After method restores
        // the default zone afterwards.
        NearbyDealTest.hourIs(12);
        Host.freshStart();
        Application app = RuntimeEnvironment.getApplication();
        // nanoTime makes the address unique, so registration cannot collide with an account
        // already on the server.
        String email = "nearby-" + System.nanoTime() + "@example.com";
        Host.register(email, "secret12", "Nia");
        // From the launcher to the onboarding's last page, where the user signs in with e-mail.
        Robolectric.buildActivity(PermissionCheckerActivity.class).setup();
        // The permission screen hands on to Splash, whose pager at index 3 is the onboarding page
        // with the sign-in button.
        Activity splash = Host.launch(Host.nextStarted(SplashActivity.class));
        ((ViewPager) splash.findViewById(R.id.pager)).setCurrentItem(3);
        splash.findViewById(R.id.sign_in).performClick();
        Activity login = Host.launch(Host.nextStarted(LoginActivity.class));
        login.findViewById(R.id.btn_login_email).performClick();
        Host.waitUntil(() -> login.findViewById(R.id.btn_sign_in) != null, 5000);
        Host.type(login, R.id.edit_email, email);
        Host.type(login, R.id.edit_password, "secret12");
        login.findViewById(R.id.btn_sign_in).performClick();
        // Consumes the recorded start of home without launching it; only the account and the
        // configuration matter below.
        Host.nextStarted(NewHomeActivity.class); // signed in, onboarding opens home
        // The fences need the signed-in account, so the test waits until the configuration loaded
        // is no longer anonymous.
        Host.waitUntil(() -> { // and the configuration reloads for the account
            GLConfiguration c = GLConfigurationHolder.getInstance(app).peekConfiguration();
            return c != null && !c.getAccount().anonymous;
        }, 20000);
        // Standing at Kopi Corner's Bukit Bintang store (sample data), a fix accurate to 30 m.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(at(3.1466, 101.7110));

        // Only the app's own boot receiver gets this broadcast, because the intent names the
        // package.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // The task runs on GCM's worker, registers the fences, and the store's fence fires at once.
        Intent started = Host.startedService(NearbyNotificationsService.class, 30000);
        Robolectric.buildService(NearbyNotificationsService.class, started).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 30000);
        // The first notification posted is the one for the Bukit Bintang store's deal.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Kopi Corner: free upsize", shadowOf(notification).getContentTitle());
        assertEquals("Just 30 m away", shadowOf(notification).getContentText());
        // The content intent holds a two-level stack: home at index 0 and, above it, DealActivity
        // for item 101.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(NewHomeActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(DealActivity.class.getName(), stack[1].getComponent().getClassName());
        assertEquals("101", stack[1].getStringExtra("itemid"));
        // The service records the deal just after posting its notification.
        Host.waitUntil(() -> new NearbyDeal.DailyHelper(app).getNotifiedDeals().contains("101"), 5000);

        // Walking on to the Experience Store KLCC: its fence fires, but the interval holds it back.
        shadowOf(locationManager).simulateLocation(at(3.1579, 101.7123));
        // Delivers the new location, after which no service start may have been recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // The periodic refresh, run on a worker as GCM runs it, caches only the deals not notified today.
        NearbyDealsService service = Robolectric.buildService(NearbyDealsService.class).create().get();
        // onRunTask blocks until the refresh is done, so it runs on a thread of its own and the
        // test polls the task.
        FutureTask<Integer> refresh = new FutureTask<>(() -> service.onRunTask(new TaskParams("NearbyDealsRefresh")));
        new Thread(refresh).start();
        Host.waitUntil(refresh::isDone, 30000);
        // RESULT_SUCCESS means the refresh finished and did not ask to be rescheduled.
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, (int) refresh.get());
        // The boot task may still be rewriting the cache on GCM's worker; both runs leave the same rows.
        Host.waitUntil(() -> !cachedDealIds(app).contains(101L) && cachedDealIds(app).contains(104L), 30000);
    }

    /**
     * Collects the deal ids of the cached nearby deals into a set, so a deal cached more than once
     * counts once.
     */
    private static Set<Long> cachedDealIds(Context context) {
        Set<Long> ids = new HashSet<>();
        for (NearbyDeal deal : NearbyDeal.readCachedDeals(context)) {
            ids.add(deal.dealId);
        }
        return ids;
    }
}
