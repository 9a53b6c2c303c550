/*
 * Checks that AppboyUtil.updateFromJson still sets the other Appboy user statistics when the
 * server's JSON leaves one part out. One user gets four updates, each built from the same full
 * JSON minus a different key, and the assertions read the attributes those updates left on that
 * user. An exception from any update fails the test.
 */
package com.samsung.galaxylife.fm.util.Appboy;

import android.app.Application;

import com.appboy.Appboy;
import com.appboy.AppboyUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** The statistics that UpdateAppboyService hands on, when the server leaves a part out. */
@RunWith(RobolectricTestRunner.class)
public class AppboyUtilTest {

    @Test
    public void statisticsWithoutOnePartStillSetTheOthers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fixing the user first makes all four updates land on the one user that is read back
        // afterwards.
        Appboy.getInstance(app).changeUser("stats-parts");
        for (String missing : new String[]{"interests", "social_shares", "devices", "current_device"}) {
            JSONObject stats = new JSONObject("{\"joined_date\":\"2026-01-02\",\"interests\":[\"Food\"],"
                    + "\"social_shares\":{\"facebook\":2},\"devices\":[{\"model\":\"S7\"}],\"current_device\":{\"model\":\"S8\"}}");
            stats.remove(missing);
            AppboyUtil.updateFromJson(app, stats);
        }
        AppboyUser user = Appboy.getInstance(app).getCurrentUser();
        assertEquals("Food", user.getCustomUserAttribute("interests"));
        // The Facebook share count of 2 under social_shares is read back as the string "2" under
        // total_share_fb.
        assertEquals("2", user.getCustomUserAttribute("total_share_fb"));
        assertEquals(Arrays.asList("S7"), user.getCustomUserAttribute("devices_owned"));
        assertEquals("S8", user.getCustomUserAttribute("current_device"));
    }
}
