/*
 * Checks the terms screen a newly signed-in user meets on opening home. Back is refused with a
 * toast, Accept is enabled only when the first two boxes are ticked, and accepting opens the
 * interest picker and records acceptance. The termsShownToNewUser helper resets state, signs in,
 * reloads the configuration and returns the terms activity, so both tests start there with a
 * different account. The third box opts in to communications, and the tests read the server's
 * service metadata to check what accepting with and without it writes.
 */
package com.samsung.galaxylife;

import android.app.Activity;
import android.app.Application;
import android.widget.Button;

import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.fm.dialogs.InterestActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TermsAndConditionsActivityTest {

    /** Signs a new user in and opens the home screen, which shows the terms; returns that screen. */
    static Activity termsShownToNewUser(String email) throws Exception {
        Host.freshStart();
        Application app = RuntimeEnvironment.getApplication();
        Host.signIn(email, "pw123456", "Tia");
        // As the sign-in's caller does, the configuration is reloaded for the new account.
        GLConfigurationHolder.getInstance(app).forceRefresh(null);
        Host.launch(NewHomeActivity.newIntent(app));
        return Host.launch(Host.nextStarted(TermsAndConditionsActivity.class));
    }

    @Test
    public void newUserAcceptsTermsWithCommunications() throws Exception {
        final Activity terms = termsShownToNewUser("terms1@example.com");
        Button accept = (Button) terms.findViewById(R.id.gl_terms_accept);

        // Back must not dismiss the terms; the toast repeats the description instead.
        terms.onBackPressed();
        assertFalse(terms.isFinishing());
        assertEquals(terms.getString(R.string.gl_terms_description), ShadowToast.getTextOfLatestToast());

        terms.findViewById(R.id.gl_terms_checkbox_1).performClick();
        // With the first box alone Accept stays off; the second is required as well.
        assertFalse(accept.isEnabled());
        terms.findViewById(R.id.gl_terms_checkbox_2).performClick();
        assertTrue(accept.isEnabled());
        // The third box is optional; ticking it adds the communication opt-ins to what is saved.
        terms.findViewById(R.id.gl_terms_checkbox_3).performClick();
        accept.performClick();

        // Opened from terms and not from a deal, the interest picker gets no mDeal extra.
        assertFalse(Host.nextStarted(InterestActivity.class).hasExtra("mDeal"));
        assertTrue(terms.isFinishing());
        assertTrue(TermsAndConditionsActivity.hasAccepted(terms));
        JSONObject meta = Host.call("GET", "api/servicemetas/my-product/", Host.login("terms1@example.com", "pw123456"), null);
        // Each metadata key holds an array of objects keyed by the value: the terms version under
        // tc_version, and subscribed under each opt-in key.
        assertTrue(meta.getJSONArray("tc_version").getJSONObject(0).has("1.0.0"));
        for (String key : new String[]{"email_opt", "push_opt", "sms_opt"}) {
            assertTrue(meta.getJSONArray(key).getJSONObject(0).has("subscribed"));
        }
    }

    @Test
    public void acceptWithoutCommunicationsWritesNoMetadata() throws Exception {
        Activity terms = termsShownToNewUser("terms2@example.com");
        terms.findViewById(R.id.gl_terms_checkbox_1).performClick();
        terms.findViewById(R.id.gl_terms_checkbox_2).performClick();
        terms.findViewById(R.id.gl_terms_accept).performClick();

        Host.nextStarted(InterestActivity.class);
        assertTrue(terms.isFinishing());
        assertTrue(TermsAndConditionsActivity.hasAccepted(terms));
        // A missing record surfaces as FileNotFoundException, so both a record without tc_version
        // and no record at all pass.
        try {
            assertFalse(Host.call("GET", "api/servicemetas/my-product/", Host.login("terms2@example.com", "pw123456"), null).has("tc_version"));
        } catch (java.io.FileNotFoundException none) {
            // no metadata record at all
        }
    }
}
