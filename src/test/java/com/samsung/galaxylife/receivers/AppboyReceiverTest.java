/*
 * Sends push broadcasts to the app as the push SDK delivers them and checks what the receiver does
 * with them. A received push is stored only when pushes are enabled and it carries an item, and it
 * then shows in the notification inbox. An opened push starts a back stack with SplashActivity
 * below either the deal it names or a view of its URI. The stacked intents are taken from the
 * host's record of started activities, top one first.
 */
package com.samsung.galaxylife.receivers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.samsung.galaxylife.DealActivity;
import com.samsung.galaxylife.MyNotifications;
import com.samsung.galaxylife.SplashActivity;
import com.samsung.galaxylife.fm.util.Constants;
import com.samsung.galaxylife.fm.util.UtilsPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppboyReceiverTest {
    /**
     * Each test runs with a new application, so the preference set below applies to that test
     * only.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pushesOn() {
        // Splash turns pushes on at every launch.
        UtilsPreferences.setReceiveNotification(app, true, Constants.RECEIVE_PUSH);
    }

    /** Broadcasts to the app's package what the Appboy SDK sends for a push: "t", "extra" with "itemid", "uri". */
    private void push(String action, String title, String itemId, String uri) {
        // The action is the app's package name with the SDK's suffix, which is what the receiver's
        // filter listens for.
        Intent intent = new Intent("com.samsung.galaxylife.intent." + action).putExtra("t", title).putExtra("uri", uri);
        // The item id is nested in an "extra" bundle, as the SDK sends it; a push without one
        // leaves out the bundle entirely.
        if (itemId != null) {
            Bundle extra = new Bundle();
            extra.putString("itemid", itemId);
            intent.putExtra("extra", extra);
        }
        // Limiting the broadcast to the app's package means only its own receiver gets it, and the
        // idle delivers it at once.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String inbox() {
        // A new inbox is built each time, so it reads whatever has been stored so far.
        Activity inbox = Robolectric.buildActivity(MyNotifications.class).setup().get();
        // All texts in the window are joined into one string, so the checks below are substring
        // searches.
        return Host.texts(inbox.getWindow().getDecorView()).toString();
    }

    @Test
    public void receivedPushIsStoredAndShownInTheInbox() {
        push("APPBOY_PUSH_RECEIVED", "New coffee trail", "a201", null);
        assertTrue(inbox().contains("New coffee trail"));
    }

    @Test
    public void pushIsDroppedWhenPushNotificationsAreOff() {
        // Turns pushes off after the @Before method has turned them on, so the receiver must check
        // the setting for every push.
        UtilsPreferences.setReceiveNotification(app, false, Constants.RECEIVE_PUSH);
        push("APPBOY_PUSH_RECEIVED", "Not for me", "p101", null);
        assertFalse(inbox().contains("Not for me"));
    }

    @Test
    public void openedPushForADealOpensThatDealOverSplash() throws Exception {
        // The "p" prefix selects a deal; the next lines show the deal is opened with the prefix
        // removed, as item id 101.
        push("APPBOY_NOTIFICATION_OPENED", "Free upsize", "p101", null);
        // Started together as a back stack; the host hands back the top one first.
        Intent deal = Host.nextStarted(1000);
        assertEquals(SplashActivity.class.getName(), Host.nextStarted(1000).getComponent().getClassName());
        assertEquals(DealActivity.class.getName(), deal.getComponent().getClassName());
        assertEquals("101", deal.getStringExtra("itemid"));
    }

    @Test
    public void pushWithOnlyAUriIsReceivedAndOpenedOpensTheUriOverSplash() throws Exception {
        // A received push with only a URI is broadcast first, then opened; opening it starts a
        // VIEW of that URI over Splash.
        push("APPBOY_PUSH_RECEIVED", "Promotion", null, "http://127.0.0.1:8765/web/promo.html"); // no "extra": nothing to store
        push("APPBOY_NOTIFICATION_OPENED", "Promotion", null, "http://127.0.0.1:8765/web/promo.html");
        Intent view = Host.nextStarted(1000);
        assertEquals(SplashActivity.class.getName(), Host.nextStarted(1000).getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:8765/web/promo.html"), view.getData());
    }
}
