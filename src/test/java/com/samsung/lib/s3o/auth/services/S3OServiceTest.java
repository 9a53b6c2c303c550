/*
 * Tests the S3O service that other apps reach through S3OClient. In one test this app's own
 * S3OUtil reads the account that was just signed in; in the other, a binder caller whose uid maps
 * to a package outside the whitelist can connect but is refused with SecurityException when it
 * calls getAccounts.
 */
package com.samsung.lib.s3o.auth.services;

import android.accounts.Account;
import android.app.Application;
import android.os.Binder;
import android.util.Pair;

import com.samsung.galaxylife.s3o.http.S3OUtil;
import com.samsung.lib.s3o.S3OClient;
import com.samsung.lib.s3o.aidl.IS3OService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.concurrent.Future;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The S3O service that other apps with the sign-in library bind through S3OClient. */
@RunWith(RobolectricTestRunner.class)
public class S3OServiceTest {

    @Test
    public void theAppReadsItsAccountThroughTheService() throws Exception {
        Host.startServer();
        Account account = Host.signIn("client1@example.com", "secret1", "Cleo");
        // The pair holds the account first and, second, a flag that must be false right after this
        // sign-in.
        Future<Pair<Account, Boolean>> info = S3OUtil.getCurrentAccountInfo(RuntimeEnvironment.getApplication());
        Host.waitUntil(info::isDone, 10000);
        assertEquals(account, info.get().first);
        assertFalse(info.get().second);
    }

    @Test
    public void aCallerOutsideTheWhitelistIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Moves the calling uid one past the real one and names that uid com.example.other, so the
        // service sees a caller it does not list.
        ShadowBinder.setCallingUid(Binder.getCallingUid() + 1);
        shadowOf(app.getPackageManager()).setNameForUid(Binder.getCallingUid(), "com.example.other");
        IS3OService[] connected = new IS3OService[1];
        new S3OClient.Builder(app).setConnectionCallbacks(new S3OClient.ConnectionCallbacks() {
            @Override
            public void onConnected(IS3OService service, String servicePackage) {
                connected[0] = service;
            }

            @Override
            public void onConnectionSuspended(String servicePackage) {
            }
        }).build().connect();
        // connect binds asynchronously, and onConnected stores the service in the one-element
        // array.
        Host.waitUntil(() -> connected[0] != null, 10000);
        try {
            // Connecting succeeds; the refusal comes only on the call itself.
            connected[0].getAccounts();
            fail("refused caller read the accounts");
        } catch (SecurityException expected) {
            // refused
        }
    }
}
