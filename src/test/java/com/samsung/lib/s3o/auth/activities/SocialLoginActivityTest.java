/*
 * Robolectric tests of social sign-in from LoginActivity. addLoginAccount starts LoginActivity,
 * and a provider button starts SocialLoginActivity for a result. The test then plays the
 * provider's side, either answering the Samsung account app's token request or setting a Facebook
 * AccessToken. Afterwards the result goes back to the login screen and the screen is resumed. The
 * account the future yields, its provider user data and its auth token are checked against the
 * Host server. signInWith stores the request in mRequest, and returnToLogin needs it, so the two
 * are called in that order.
 */
package com.samsung.lib.s3o.auth.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.samsung.lib.s3o.S3OAccountManager;
import com.samsung.lib.s3o.auth.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Social sign-in from the authenticator's LoginActivity, with the provider apps answered as the device would. */
@RunWith(RobolectricTestRunner.class)
public class SocialLoginActivityTest {
    /**
     * Completes with the added account's name and type, and account() blocks on it.
     */
    private AccountManagerFuture<Bundle> mFuture;
    /**
     * Kept as a controller so the login screen can be paused and resumed around the social step.
     */
    private ActivityController<LoginActivity> mLogin;
    /**
     * The intent LoginActivity started for a result; returnToLogin delivers the social result
     * against it.
     */
    private Intent mRequest;

    @Before
    public void openLogin() throws Exception {
        Host.startServer();
        // The device's Samsung account app
        ComponentName app = new ComponentName("com.osp.app.signin", "com.osp.app.signin.AccountActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);

        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // addLoginAccount starts LoginActivity. The intent it starts, taken within 10000 ms, is
        // built and set up as the screen under test.
        mFuture = S3OAccountManager.get(caller).addLoginAccount(caller, null, null);
        mLogin = Robolectric.buildActivity(LoginActivity.class, Host.nextStarted(10000)).setup();
    }

    @After
    public void forgetFacebook() {
        // Clears the Facebook token so the next test does not start signed in to Facebook.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void samsungSignInAsksTheAccountAppAgainWhenTheTokenIsStale() throws Exception {
        String fresh = samsungToken("sam1@example.com", "guid-sam1");
        // The server does not know this token, so the activity is expected to ask the account app
        // again.
        signInWithSamsung("sam1@example.com", "token-gone-from-pool");

        // The second request names the stale token in expired_access_token and is answered with
        // the fresh one.
        Intent again = answerSamsung(mLogin.get(), "sam1@example.com", fresh);
        assertEquals("token-gone-from-pool", again.getStringExtra("expired_access_token"));
        Account account = account();
        AccountManager manager = AccountManager.get(mLogin.get());
        assertEquals("samsung_account", manager.getUserData(account, "s3o.provider"));
        // Posting the fresh token returns the same key that the account manager stored as the
        // "default" auth token.
        assertEquals(new JSONObject(Host.post("api/accounts/samsung_account", new JSONObject().put("access_token", fresh)))
                .getString("key"), manager.peekAuthToken(account, "default"));
    }

    @Test
    public void samsungAccountOfAnExistingEmailIsLinkedAfterSigningIn() throws Exception {
        // An e-mail account exists before the Samsung sign-in with the same address. The login
        // screen is then expected to ask for its password with the e-mail already filled in.
        Host.post("api/accounts/registration", new JSONObject().put("username", "link1@example.com")
                .put("email", "link1@example.com").put("password", "secret1"));
        String token = samsungToken("link1@example.com", "guid-link1");
        signInWithSamsung("link1@example.com", token);

        Host.waitUntil(() -> mLogin.get().findViewById(R.id.edit_password) != null, 10000);
        assertEquals("link1@example.com", ((EditText) mLogin.get().findViewById(R.id.edit_email)).getText().toString());
        ((EditText) mLogin.get().findViewById(R.id.edit_password)).setText("secret1");
        mLogin.get().findViewById(R.id.btn_sign_in).performClick();

        assertEquals("link1@example.com", account().name);
        String login = Host.login("link1@example.com", "secret1");
        // After signing in, the Samsung token maps to the same key as a password login, which
        // shows the two are linked.
        assertEquals(login, new JSONObject(Host.post("api/accounts/samsung_account",
                new JSONObject().put("access_token", token))).getString("key"));
    }

    @Test
    public void facebookWithoutEmailAddsOne() throws Exception {
        // A token granted no permissions gives no e-mail, so the login screen is expected to ask
        // for one.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-1", Collections.<String>emptySet()));
        returnToLogin(signInWith(R.id.btn_login_facebook));

        Host.waitUntil(() -> mLogin.get().findViewById(R.id.s3o_btn_submit) != null
                && mLogin.get().findViewById(R.id.edit_email) != null, 10000);
        ((EditText) mLogin.get().findViewById(R.id.edit_email)).setText("fb1@example.com");
        mLogin.get().findViewById(R.id.s3o_btn_submit).performClick();

        // The e-mail field going away marks that the submit went through, after which the Facebook
        // token yields a key on the server.
        Host.waitUntil(() -> mLogin.get().findViewById(R.id.edit_email) == null, 10000);
        assertTrue(new JSONObject(Host.post("api/accounts/facebook",
                new JSONObject().put("access_token", "fb-token-1"))).has("key"));
    }

    @Test
    public void facebookWithEmailAddsTheAccountNamedByIt() throws Exception {
        // The user registered with the e-mail and connected Facebook before.
        Host.register("fb2@example.com", "secret1", "Fay");
        Host.call("POST", "api/accounts/facebook/connect/", Host.login("fb2@example.com", "secret1"),
                new JSONObject().put("access_token", "fb-token-2"));
        // The token is granted the email permission for an account already connected to Facebook.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token-2", Collections.singleton("email"), "fb2@example.com"));
        returnToLogin(signInWith(R.id.btn_login_facebook));

        Account account = account();
        assertEquals("fb2@example.com", account.name);
        assertEquals("facebook", AccountManager.get(mLogin.get()).getUserData(account, "s3o.provider"));
    }

    /** A token the device's Samsung account app got from the Samsung account server. */
    private static String samsungToken(String email, String guid) throws Exception {
        return new JSONObject(Host.post("samsung-account/access-token",
                new JSONObject().put("login_id", email).put("user_id", guid))).getString("access_token");
    }

    /** Presses a provider button: the login screen pauses under SocialLoginActivity. */
    private SocialLoginActivity signInWith(int button) {
        mLogin.get().findViewById(button).performClick();
        // Takes the intent the login screen started for a result and pauses the screen, as it
        // would be under SocialLoginActivity.
        mRequest = shadowOf(mLogin.get()).getNextStartedActivityForResult().intent;
        mLogin.pause();
        return Robolectric.buildActivity(SocialLoginActivity.class, mRequest).setup().get();
    }

    /** SocialLoginActivity's result goes back to the login screen, which resumes. */
    private void returnToLogin(Activity social) throws Exception {
        // Waits for SocialLoginActivity to finish, hands its result code and data to the login
        // screen for mRequest, then resumes the screen.
        Host.waitUntil(social::isFinishing, 10000);
        shadowOf(mLogin.get()).receiveResult(mRequest, shadowOf(social).getResultCode(), shadowOf(social).getResultIntent());
        mLogin.resume();
    }

    /** Signs in with the main provider, Samsung, whose account app answers with the token. */
    private void signInWithSamsung(String email, String token) throws Exception {
        SocialLoginActivity social = signInWith(R.id.s3o_btn_submit);
        answerSamsung(social, email, token);
        returnToLogin(social);
    }

    /** The Samsung account app answers the token request the activity made; returns that request. */
    private static Intent answerSamsung(Activity activity, String email, String token) throws Exception {
        // A one-element array lets the lambda keep the request it polled, and polling continues
        // until one has been started.
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        Host.waitUntil(() -> (asked[0] = shadowOf(activity).getNextStartedActivityForResult()) != null, 10000);
        // The request must be addressed to the account app's package.
        assertEquals("com.osp.app.signin", asked[0].intent.getPackage());
        shadowOf(activity).receiveResult(asked[0].intent, Activity.RESULT_OK,
                new Intent().putExtra("login_id", email).putExtra("access_token", token));
        return asked[0].intent;
    }

    private Account account() throws Exception {
        // Waits up to 20000 ms for the future, then builds the Account from the result bundle.
        // getResult throws if the flow ended in an error or was cancelled.
        Host.waitUntil(mFuture::isDone, 20000);
        Bundle result = mFuture.getResult();
        return new Account(result.getString(AccountManager.KEY_ACCOUNT_NAME), result.getString(AccountManager.KEY_ACCOUNT_TYPE));
    }
}
