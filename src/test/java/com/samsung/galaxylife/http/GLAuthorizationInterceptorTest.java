/*
 * Checks that the HTTP client built by RequestUtil recovers from an expired token without help
 * from the caller. The test signs in, swaps the stored token for one the server rejects, and
 * builds the client with that token. It then runs a request on a separate thread and waits for it.
 * A 200 and the original token back in the AccountManager show that the retry signed in again and
 * saved the new token.
 */
package com.samsung.galaxylife.http;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.samsung.galaxylife.BuildConfig;
import com.samsung.galaxylife.util.RequestUtil;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import host.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GLAuthorizationInterceptorTest {

    /**
     * A token the server no longer knows gets a 401; the interceptor drops it, the authenticator
     * signs in again with the stored password, and the request is retried with the fresh token.
     */
    @Test
    public void a401IsRetriedWithAFreshTokenFromTheStoredPassword() throws Exception {
        Host.startServer();
        Application app = RuntimeEnvironment.getApplication();
        Account account = Host.signIn("refresh@example.com", "secret1", "Rita");
        AccountManager manager = AccountManager.get(app);
        // Saved before it is overwritten, to compare with the token the re-login stores; the check
        // assumes the server gives the same token for the same password.
        String valid = manager.peekAuthToken(account, "default");
        manager.setAuthToken(account, "default", "stale");

        // Both the client and the stored token are stale, so the first request is sure to get a
        // 401.
        final OkHttpClient client = RequestUtil.buildOkHttpClient(app, account, "stale");
        // execute() blocks until any retry is done, so the call runs on its own thread while the
        // test thread only polls whether the future has finished.
        final Future<Response> response = Executors.newSingleThreadExecutor().submit(() -> client.newCall(
                new Request.Builder().url(BuildConfig.PUMA_API_BASE_URL + "/api/users/me/").build()).execute());
        Host.waitUntil(response::isDone, 20000);
        assertEquals(200, response.get().code());
        assertEquals(valid, manager.peekAuthToken(account, "default"));
    }
}
