/*
 * Opens a deal as a signed-in user, taps its terms button, and checks that the terms screen shows
 * that deal's title and description and closes on OK.
 */
package com.samsung.galaxylife;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TermsActivityTest {

    @Test
    public void showsTheDealsTerms() throws Exception {
        Host.freshStart();
        Application app = RuntimeEnvironment.getApplication();
        Host.signIn("viewer1@example.com", "pw123456", "Vi");
        final Activity deal = Host.launch(DealActivity.newIntent(app, "101"));
        // Waiting for a click listener, not only the view, makes sure the tap below has something
        // to run.
        Host.waitUntil(() -> deal.findViewById(R.id.terms_conditions_button) != null
                && deal.findViewById(R.id.terms_conditions_button).hasOnClickListeners(), 20000);
        deal.findViewById(R.id.terms_conditions_button).performClick();

        // The texts asserted below are the deal's own, so they show the terms screen was handed
        // that deal's data.
        Activity terms = Host.launch(Host.nextStarted(TermsActivity.class));
        assertEquals("Kopi Corner: free upsize", ((TextView) terms.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("One redemption per customer per day.",
                ((TextView) terms.findViewById(R.id.descriptionTextView)).getText().toString());
        terms.findViewById(R.id.okTextView).performClick();
        assertTrue(terms.isFinishing());
    }
}
