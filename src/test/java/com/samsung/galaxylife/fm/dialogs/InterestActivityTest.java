/*
 * Checks the interest picker opened for a new user while the configuration is still reloading. It
 * waits for the items to fill in, selects two, goes through stop and restart with the choice kept,
 * and on OK finishes with RESULT_OK after saving the picks. The server's interest list is then
 * read back, and exactly items 2 and 5 must be marked interested.
 */
package com.samsung.galaxylife.fm.dialogs;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.samsung.galaxylife.R;
import com.samsung.galaxylife.config.GLConfigurationHolder;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterestActivityTest {

    /** Opened as the terms screen opens it, while the new user's configuration is still loading. */
    @Test
    public void picksInterestsBeforeConfigurationHasLoaded() throws Exception {
        Host.freshStart();
        Application app = RuntimeEnvironment.getApplication();
        Host.signIn("interests1@example.com", "pw123456", "Ian");
        // Starting a reload without waiting puts the picker in the state the terms screen opens it
        // in.
        GLConfigurationHolder.getInstance(app).forceRefresh(null);
        ActivityController<InterestActivity> controller = Robolectric.buildActivity(InterestActivity.class).setup();
        final Activity interests = controller.get();
        final TextView first = (TextView) interests.findViewById(R.id.item1).findViewById(R.id.text);
        // The first item's label filling in shows the interests have arrived.
        Host.waitUntil(() -> first.getText().toString().equals("Food & Drink"), 20000);
        TextView ok = (TextView) interests.findViewById(R.id.okTextView);
        // With nothing chosen OK is disabled.
        assertFalse(ok.isEnabled());

        interests.findViewById(R.id.item2).performClick();
        interests.findViewById(R.id.item5).performClick();
        controller.pause().stop().restart().start().resume(); // screen off and on: the picks stay
        // Idling the main looper runs what the lifecycle calls posted, so the button state read
        // below is settled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ok.isEnabled());
        assertEquals(interests.getString(R.string.discover_privileges), ok.getText().toString());
        ok.performClick();

        Host.waitUntil(interests::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(interests).getResultCode());
        // A fresh login token reads the interests as the server stores them.
        JSONArray items = Host.call("GET", "api/interests/", Host.login("interests1@example.com", "pw123456"), null).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            long id = items.getJSONObject(i).getLong("id");
            // Ids are matched against the clicked views item2 and item5, so the test relies on
            // those views holding interests 2 and 5.
            assertEquals(id == 2 || id == 5, items.getJSONObject(i).getBoolean("interested"));
        }
    }
}
