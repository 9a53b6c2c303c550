package com.samsung.galaxylife;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.fm.dialogs.InterestActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TermsAndConditionsActivityTest {

    /** Signs a new user in and opens the home screen, which shows the terms; returns that screen. */
    static Activity termsShownToNewUser(String email) throws Exception {
        Host.startServer();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        Host.signIn(email, "pw123456", "Tia");
        // As the sign-in's caller does, the configuration is reloaded for the new account.
        GLConfigurationHolder.getInstance(app).forceRefresh(null);
        Host.launch(NewHomeActivity.newIntent(app));
        return Host.launch(nextStarted(TermsAndConditionsActivity.class));
    }

    /** The next started activity of that class; the ones before it are passed over. */
    public static Intent nextStarted(Class<?> cls) throws Exception {
        Intent next;
        do {
            next = Host.nextStarted(20000);
        } while (!next.getComponent().getClassName().equals(cls.getName()));
        return next;
    }

    /** Calls the server as the user, with the app's client id, and returns the answer. */
    public static JSONObject call(String method, String path, String email, Object body) throws Exception {
        String token = new JSONObject(Host.post("api/accounts/login",
                new JSONObject().put("username", email).put("password", "pw123456"))).getString("key");
        HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.PUMA_API_BASE_URL + "/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Token " + token);
        c.setRequestProperty("X-Client-Authorization", "Token galaxylife-android");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        }
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    @Test
    public void newUserAcceptsTermsWithCommunications() throws Exception {
        final Activity terms = termsShownToNewUser("terms1@example.com");
        Button accept = (Button) terms.findViewById(R.id.gl_terms_accept);

        terms.onBackPressed();
        assertFalse(terms.isFinishing());
        assertEquals(terms.getString(R.string.gl_terms_description), ShadowToast.getTextOfLatestToast());

        terms.findViewById(R.id.gl_terms_checkbox_1).performClick();
        assertFalse(accept.isEnabled());
        terms.findViewById(R.id.gl_terms_checkbox_2).performClick();
        assertTrue(accept.isEnabled());
        terms.findViewById(R.id.gl_terms_checkbox_3).performClick();
        accept.performClick();

        assertFalse(nextStarted(InterestActivity.class).hasExtra("mDeal"));
        assertTrue(terms.isFinishing());
        assertTrue(TermsAndConditionsActivity.hasAccepted(terms));
        JSONObject meta = call("GET", "api/servicemetas/my-product/", "terms1@example.com", null);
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

        nextStarted(InterestActivity.class);
        assertTrue(terms.isFinishing());
        assertTrue(TermsAndConditionsActivity.hasAccepted(terms));
        try {
            assertFalse(call("GET", "api/servicemetas/my-product/", "terms2@example.com", null).has("tc_version"));
        } catch (java.io.FileNotFoundException none) {
            // no metadata record at all
        }
    }
}
