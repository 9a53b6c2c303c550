/*
 * Tests the daily notification budget kept by NearbyDeal.DailyHelper: a per-day count from the
 * configuration's daily maximum, a minimum gap between notifications, the set of deals notified
 * today, and a quiet period at night. The hourIs helper moves the JVM's default time zone so local
 * time is half past a chosen hour, and the After method restores the zone saved when the test
 * instance was built. The helper's state sits in the NearbyDeals shared preferences, where one
 * test rewrites currentDate to make a new day begin.
 */
package com.samsung.galaxylife.db;

import android.os.Bundle;

import com.samsung.galaxylife.config.GLConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NearbyDealTest {
    private final TimeZone mZone = TimeZone.getDefault();
    private final NearbyDeal.DailyHelper mHelper = new NearbyDeal.DailyHelper(RuntimeEnvironment.getApplication());

    @After
    public void restoreZone() {
        TimeZone.setDefault(mZone);
    }

    /** Sets the default time zone so that the local time is half past the given hour. */
    public static void hourIs(int hour) {
        // Minutes since UTC midnight; 14:05 UTC gives 845. Aiming at half past keeps local time
        // clear of the hour's edges while a test runs.
        int utcMinutes = (int) (System.currentTimeMillis() / 60000 % (24 * 60));
        // The offset that brings that time to hour:30, kept in 0..1439 by the double modulo; for
        // hour 12 at 845, 750 - 845 is -95, which becomes 1345.
        int offset = ((hour * 60 + 30 - utcMinutes) % 1440 + 1440) % 1440;
        // Offsets over 12 hours turn negative so the zone stays within twelve hours of UTC; 1345
        // becomes -95, so UTC-1:35, and 14:05 UTC reads 12:30 local.
        if (offset > 720) {
            offset -= 1440;
        }
        // SimpleTimeZone takes milliseconds; the ID only labels the zone.
        TimeZone.setDefault(new SimpleTimeZone(offset * 60000, "hour" + hour));
    }

    private static GLConfiguration config(int dailyMaximum, int intervalMinutes) {
        Bundle settings = new Bundle();
        settings.putInt("notifications_daily_maximum", dailyMaximum);
        settings.putInt("notifications_minimum_interval", intervalMinutes);
        // The other constructor arguments are left null or zero; these tests give the helper just
        // the two notification settings.
        return new GLConfiguration.GLConfigurationImpl(null, null, 0, null, settings);
    }

    private static NearbyDeal deal(long dealId) {
        // Deals differ only by deal id, which the notified set keeps as a string, so 101 shows up
        // as "101".
        return NearbyDeal.build(1101, dealId, "Deal " + dealId, 3.1466, 101.7110);
    }

    @Test
    public void nothingUntilTheDayIsCheckedThenUpToTheDailyMaximum() throws Exception {
        hourIs(12);
        // Before checkState has read a configuration there is no budget, so nothing may be sent.
        assertFalse(mHelper.canNotify());
        GLConfiguration config = config(2, 0);
        mHelper.checkState(config);
        assertEquals(2, mHelper.getAvailableNotifications());
        assertTrue(mHelper.canNotify());
        mHelper.markNotified(config, deal(101));
        // The short sleep lets time move on after each notification, so with a zero interval only
        // the daily count decides.
        Thread.sleep(5);
        assertTrue(mHelper.canNotify());
        mHelper.markNotified(config, deal(102));
        Thread.sleep(5);
        assertFalse(mHelper.canNotify());
    }

    @Test
    public void aNotificationWaitsTheIntervalAndItsDealIsRememberedForTheDay() {
        hourIs(12);
        GLConfiguration config = config(5, 60);
        mHelper.checkState(config);
        mHelper.markNotified(config, deal(101));
        // A second checkState on the same day keeps both the used count and the waiting interval.
        mHelper.checkState(config);
        assertFalse(mHelper.canNotify());
        assertEquals(4, mHelper.getAvailableNotifications());
        assertTrue(mHelper.getNotifiedDeals().contains("101"));
    }

    @Test
    public void aNewDayRefillsTheCountAndForgetsTheNotifiedDeals() {
        hourIs(12);
        GLConfiguration config = config(1, 60);
        mHelper.checkState(config);
        mHelper.markNotified(config, deal(101));
        // An old date in the stored currentDate makes the next checkState treat it as a new day;
        // commit writes it before that call.
        RuntimeEnvironment.getApplication().getSharedPreferences("NearbyDeals", 0).edit()
                .putString("currentDate", "2000-01-01").commit();
        mHelper.checkState(config);
        assertTrue(mHelper.canNotify());
        assertEquals(1, mHelper.getAvailableNotifications());
        assertTrue(mHelper.getNotifiedDeals().isEmpty());
    }

    @Test
    public void quietFromTenAtNightToNineInTheMorning() {
        // With five notifications and no interval, the local hour alone decides the answers below:
        // 8:30 and 22:30 are quiet, 9:30 and 21:30 are not.
        mHelper.checkState(config(5, 0));
        hourIs(8);
        assertFalse(mHelper.canNotify());
        hourIs(9);
        assertTrue(mHelper.canNotify());
        hourIs(21);
        assertTrue(mHelper.canNotify());
        hourIs(22);
        assertFalse(mHelper.canNotify());
    }
}
