package com.samsung.galaxylife.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;
import com.samsung.galaxylife.DealActivity;
import com.samsung.galaxylife.NewHomeActivity;
import com.samsung.galaxylife.db.NearbyDeal;
import com.samsung.galaxylife.db.NearbyDealTest;
import com.samsung.galaxylife.fm.util.Constants;
import com.samsung.galaxylife.fm.util.PrefUtils;
import com.samsung.galaxylife.fm.util.UtilsPreferences;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NearbyDealsServiceTest {
    private final TimeZone mZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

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
        NearbyDealTest.hourIs(12);
        Host.freshStart();
        Application app = RuntimeEnvironment.getApplication();
        Host.signIn("nearby-" + System.nanoTime() + "@example.com", "secret12", "Nia");
        // What the login result and Splash leave behind.
        PrefUtils.setPrefOpsLoggedIn(app, true);
        UtilsPreferences.setReceiveNotification(app, true, Constants.RECEIVE_NEARBY);
        // Standing at Kopi Corner's Bukit Bintang store (sample data), a fix accurate to 30 m.
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(at(3.1466, 101.7110));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // The task runs on GCM's worker, registers the fences, and the store's fence fires at once.
        Intent started = Host.startedService(NearbyNotificationsService.class, 30000);
        Robolectric.buildService(NearbyNotificationsService.class, started).create().startCommand(0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 30000);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Kopi Corner: free upsize", shadowOf(notification).getContentTitle());
        assertEquals("Just 30 m away", shadowOf(notification).getContentText());
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(NewHomeActivity.class.getName(), stack[0].getComponent().getClassName());
        assertEquals(DealActivity.class.getName(), stack[1].getComponent().getClassName());
        assertEquals("101", stack[1].getStringExtra("itemid"));
        assertTrue(new NearbyDeal.DailyHelper(app).getNotifiedDeals().contains("101"));

        // Walking on to the Experience Store KLCC: its fence fires, but the interval holds it back.
        shadowOf(locationManager).simulateLocation(at(3.1579, 101.7123));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // The periodic refresh, run on a worker as GCM runs it, caches only the deals not notified today.
        NearbyDealsService service = Robolectric.buildService(NearbyDealsService.class).create().get();
        FutureTask<Integer> refresh = new FutureTask<>(() -> service.onRunTask(new TaskParams("NearbyDealsRefresh")));
        new Thread(refresh).start();
        Host.waitUntil(refresh::isDone, 30000);
        assertEquals(GcmNetworkManager.RESULT_SUCCESS, (int) refresh.get());
        // The boot task may still be rewriting the cache on GCM's worker; both runs leave the same rows.
        Host.waitUntil(() -> !cachedDealIds(app).contains(101L) && cachedDealIds(app).contains(104L), 30000);
    }

    private static Set<Long> cachedDealIds(Context context) {
        Set<Long> ids = new HashSet<>();
        for (NearbyDeal deal : NearbyDeal.readCachedDeals(context)) {
            ids.add(deal.dealId);
        }
        return ids;
    }
}
