/*
 * Drives the e-mail screens of the authenticator's LoginActivity against the server Host starts
 * before each test. The cases are a wrong password, registering a taken e-mail, an unverified
 * e-mail, a password reset and approvals asked for in the login options. Each test gets its screen
 * from emailScreen, which calls S3OAccountManager.addLoginAccount, launches the intent the future
 * returns and switches to e-mail; emailSignIn then fills in and submits the form. Outcomes are
 * read from field errors, the fragment in s3o_container, the latest dialog and the count of
 * com.samsung.s3o accounts. Every account made through register has the password secret1, which
 * the tests type when sign-in must succeed.
 */
package com.samsung.lib.s3o.auth.activities;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.samsung.lib.s3o.S3OAccountManager;
import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.fragments.AccountExistsFragment;
import com.samsung.lib.s3o.auth.fragments.EmailSentFragment;
import com.samsung.lib.s3o.auth.fragments.EmailVerificationFragment;
import com.samsung.lib.s3o.auth.fragments.UserApprovalFragment;
import com.samsung.lib.s3o.utils.UserApprovalRequest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules of the e-mail sign-in screens, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test below registers, signs in or resets against the server, so it must be up
        // first.
        Host.startServer();
    }

    @Test
    public void aWrongPasswordShowsTheServersFieldError() throws Exception {
        register("wrong@example.com");
        FragmentActivity login = emailSignIn(null, "wrong@example.com", "nope");
        // The error arrives only after a server round trip, so the test waits for it instead of
        // reading the field right after the click.
        Host.waitUntil(() -> input(login, R.id.edit_password).getError() != null, 20000);
        assertEquals("Incorrect password.", input(login, R.id.edit_password).getError().toString());
        // A refused sign-in must leave no account behind.
        assertEquals(0, accounts());
    }

    @Test
    public void registeringATakenEmailSignsInOrAsksForThePassword() throws Exception {
        register("taken@example.com");
        FragmentActivity login = emailScreen(null);
        login.findViewById(R.id.btn_register).performClick();
        // The register form replaces the sign-in form, and its first-name field exists only once
        // the click has been handled.
        Host.waitUntil(() -> login.findViewById(R.id.edit_first_name) != null, 5000);
        Host.type(login, R.id.edit_first_name, "Tom");
        Host.type(login, R.id.edit_last_name, "Taken");
        Host.type(login, R.id.edit_email, "taken@example.com");
        Host.type(login, R.id.edit_password, "nope");
        login.findViewById(R.id.s3o_btn_submit).performClick();
        // Submitting a taken e-mail should switch to AccountExistsFragment, which keeps the e-mail
        // and asks for the password; the next assertion checks that the e-mail was carried over.
        Host.waitUntil(() -> shown(login) instanceof AccountExistsFragment, 20000);
        assertEquals("taken@example.com", input(login, R.id.edit_email).getText().toString());

        // secret1 is the password register gave this account, so this sign-in succeeds, the screen
        // finishes and exactly one account exists.
        Host.type(login, R.id.edit_password, "secret1");
        login.findViewById(R.id.btn_sign_in).performClick();
        Host.waitUntil(login::isFinishing, 20000);
        assertEquals(1, accounts());
    }

    @Test
    public void anUnverifiedEmailLeadsToResendingTheVerification() throws Exception {
        // This e-mail is never registered, and the test expects the server's answer to move the
        // screen to EmailVerificationFragment.
        FragmentActivity login = emailSignIn(null, "unverified@example.com", "secret1");
        Host.waitUntil(() -> shown(login) instanceof EmailVerificationFragment, 20000);
        assertEquals("unverified@example.com", input(login, R.id.edit_email).getText().toString());
        // Submitting on the verification screen resends the e-mail and still adds no account.
        login.findViewById(R.id.s3o_btn_submit).performClick();
        Host.waitUntil(() -> shown(login) instanceof EmailSentFragment, 20000);
        assertEquals(0, accounts());
    }

    @Test
    public void resettingAPasswordNeedsAKnownEmail() throws Exception {
        register("reset@example.com");
        FragmentActivity login = emailScreen(null);
        login.findViewById(R.id.btn_reset_password).performClick();
        // The reset form must be showing before anything is typed into it.
        Host.waitUntil(() -> login.findViewById(R.id.s3o_btn_submit) != null, 5000);
        Host.type(login, R.id.edit_email, "nobody@example.com");
        login.findViewById(R.id.s3o_btn_submit).performClick();
        // An e-mail the server does not know is rejected with an error on the field.
        Host.waitUntil(() -> input(login, R.id.edit_email).getError() != null, 20000);

        Host.type(login, R.id.edit_email, "reset@example.com");
        login.findViewById(R.id.s3o_btn_submit).performClick();
        // Success is a dialog, and the reset-link text is searched for among the texts of its view
        // tree.
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && Host.texts(ShadowDialog.getLatestDialog()
                .getWindow().getDecorView()).contains(login.getString(R.string.s3o_msg_reset_link)), 20000);
    }

    @Test
    public void approvalsAskedForInTheLoginOptionsAreWrittenAsMetadata() throws Exception {
        register("approve@example.com");
        // The options ask for terms version 2.0 and e-mail opt-in, and they go into
        // addLoginAccount so the login screen shows UserApprovalFragment after sign-in.
        Bundle options = new S3OAccountManager.LoginOptionsBuilder().setUserApprovalRequest(new UserApprovalRequest.Builder()
                .requestTermsApproval("2.0").requestEmailApproval(true).build()).build();
        FragmentActivity login = emailSignIn(options, "approve@example.com", "secret1");
        Host.waitUntil(() -> shown(login) instanceof UserApprovalFragment, 20000);
        login.findViewById(R.id.s3o_toggle_terms).performClick();
        login.findViewById(R.id.s3o_toggle_email).performClick();
        login.findViewById(R.id.s3o_btn_submit).performClick();
        Host.waitUntil(login::isFinishing, 20000);

        // The default-type auth token of the first com.samsung.s3o account authorises reading the
        // stored metadata.
        String token = AccountManager.get(login).peekAuthToken(AccountManager.get(login).getAccountsByType("com.samsung.s3o")[0], "default");
        JSONObject meta = new JSONObject(Host.get("api/servicemetas/my-product", token));
        // The approvals are stored as tc_version and email_opt arrays, and their first objects
        // must hold the keys 2.0 and subscribed.
        assertTrue(meta.getJSONArray("tc_version").getJSONObject(0).has("2.0"));
        assertTrue(meta.getJSONArray("email_opt").getJSONObject(0).has("subscribed"));
    }

    private static void register(String email) throws Exception {
        Host.register(email, "secret1", "Test");
    }

    /** The login screen as the AccountManager starts it for addLoginAccount, switched to e-mail. */
    private static FragmentActivity emailScreen(Bundle options) throws Exception {
        // The future's result should carry the login screen's intent under KEY_INTENT, and the
        // test launches that intent itself.
        AccountManagerFuture<Bundle> future = S3OAccountManager.get(RuntimeEnvironment.getApplication())
                .addLoginAccount(null, options, null, null);
        Host.waitUntil(future::isDone, 20000);
        FragmentActivity login = (FragmentActivity) Host.launch((Intent) future.getResult().getParcelable(AccountManager.KEY_INTENT));
        // The first screen offers sign-in choices; the e-mail button swaps in the form, and the
        // test waits for that form's sign-in button.
        login.findViewById(R.id.btn_login_email).performClick();
        Host.waitUntil(() -> login.findViewById(R.id.btn_sign_in) != null, 5000);
        return login;
    }

    private static FragmentActivity emailSignIn(Bundle options, String email, String password) throws Exception {
        FragmentActivity login = emailScreen(options);
        Host.type(login, R.id.edit_email, email);
        Host.type(login, R.id.edit_password, password);
        // Returns right after the click, so callers wait for the outcome they expect.
        login.findViewById(R.id.btn_sign_in).performClick();
        return login;
    }

    private static Fragment shown(FragmentActivity activity) {
        // The fragment now in s3o_container, or null if none is there.
        return activity.getSupportFragmentManager().findFragmentById(R.id.s3o_container);
    }

    private static EditText input(Activity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    private static int accounts() {
        // Counts only accounts of the com.samsung.s3o type.
        return AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.samsung.s3o").length;
    }
}
