/*
 * Follows onboarding's sign-in path through the login library's screens. An anonymous account is
 * created first, then a new user registers and signs in, and the test checks that the
 * configuration holder reloads for the named account and that the server no longer knows the
 * anonymous token. Each step waits for a view to appear or vanish in the same login activity,
 * since its screens change within it rather than starting new activities.
 */
package com.samsung.galaxylife;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.support.v4.view.ViewPager;

import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.lib.s3o.auth.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SplashSignInTest {

    /**
     * Splash's "Sign in": the login screen registers a new user, who then signs in; the anonymous
     * account is absorbed and merged on the server, and the configuration reloads for the account.
     */
    @Test
    public void signInFromSplashEndsWithTheConfigurationUsingTheAccount() throws Exception {
        Host.freshStart();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AccountManager am = AccountManager.get(splash);
        // Waits for exactly one account holding a default auth token, so the anonymous session
        // exists before sign-in begins.
        Host.waitUntil(() -> am.getAccountsByType("com.samsung.s3o").length == 1
                && am.peekAuthToken(am.getAccountsByType("com.samsung.s3o")[0], "default") != null, 20000);
        // Kept so the end of the test can check that the server dropped this token.
        String anonymousToken = am.peekAuthToken(am.getAccountsByType("com.samsung.s3o")[0], "default");

        ((ViewPager) splash.findViewById(R.id.pager)).setCurrentItem(3);
        splash.findViewById(R.id.sign_in).performClick();
        Activity login = Host.launch(Host.nextStarted(LoginActivity.class));
        login.findViewById(R.id.btn_login_email).performClick();
        // Each click changes the login screen's content, so the test waits for the next view to
        // exist before it uses it.
        Host.waitUntil(() -> login.findViewById(R.id.btn_register) != null, 5000);
        login.findViewById(R.id.btn_register).performClick();
        Host.waitUntil(() -> login.findViewById(R.id.edit_first_name) != null, 5000);
        Host.type(login, R.id.edit_first_name, "Sally");
        Host.type(login, R.id.edit_last_name, "Splash");
        Host.type(login, R.id.edit_email, "splash@example.com");
        Host.type(login, R.id.edit_password, "secret1");
        login.findViewById(R.id.s3o_btn_submit).performClick();
        // The first-name field vanishing marks that the registration was accepted and the next
        // screen shown.
        Host.waitUntil(() -> login.findViewById(R.id.edit_first_name) == null, 20000);
        login.findViewById(R.id.s3o_btn_submit).performClick(); // "email sent": back to sign-in
        Host.waitUntil(() -> login.findViewById(R.id.btn_sign_in) != null, 5000);
        Host.type(login, R.id.edit_email, "splash@example.com");
        Host.type(login, R.id.edit_password, "secret1");
        login.findViewById(R.id.btn_sign_in).performClick();
        // The login activity finishing marks the end of sign-in; the configuration reload comes
        // after it.
        Host.waitUntil(login::isFinishing, 20000);

        // Polls the holder until its configuration names the new account, since the reload
        // completes after login has closed.
        Host.waitUntil(() -> {
            GLConfiguration c = GLConfigurationHolder.getInstance(splash).peekConfiguration();
            return c != null && c.getAccount().accountName.equals("splash@example.com");
        }, 20000);
        GLConfiguration config = GLConfigurationHolder.getInstance(splash).peekConfiguration();
        assertFalse(config.getAccount().anonymous);
        assertEquals("Sally", config.getProfile().getFirstName());
        // The anonymous account must have been replaced, not kept beside the new one: a single
        // account, named by the e-mail address.
        assertEquals(new Account("splash@example.com", "com.samsung.s3o"), am.getAccountsByType("com.samsung.s3o")[0]);
        assertEquals(1, am.getAccountsByType("com.samsung.s3o").length);
        Host.waitUntil(() -> Host.get("api/users/me", anonymousToken) == null, 20000); // merged
    }
}
