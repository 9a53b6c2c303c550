/*
 * Tests S3OSamsungActivity as deal and contest screens start it, through its launch helper with
 * request code 101. The Host server is running, and an activity for the Samsung account app is
 * registered for the token and sign-in-popup actions. Each test answers the activity's requests
 * with answer(), in the order the activity makes them. It then reads the finished result with
 * result() and checks the returned auth token against the server with get().
 */
package com.samsung.lib.s3osamsung;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.samsung.galaxylife.BuildConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Samsung-account sign-in that deal and contest screens start with request code 101. */
@RunWith(RobolectricTestRunner.class)
public class S3OSamsungActivityTest {
    private S3OSamsungActivity mActivity;

    @Before
    public void launch() throws Exception {
        Host.startServer();
        // The device's Samsung account app
        ComponentName app = new ComponentName("com.osp.app.signin", "com.osp.app.signin.AccountActivity");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(app);
        // Both actions need a filter so that each implicit request the activity makes resolves to
        // the account app.
        for (String action : new String[]{"com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN", "com.msc.action.samsungaccount.SIGNIN_POPUP"}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(pm).addIntentFilterForActivity(app, filter);
        }
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        S3OSamsungActivity.launch(caller, 101);
        // launch must call startActivityForResult with the given code, and the intent it started
        // is then launched as the activity under test.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        mActivity = (S3OSamsungActivity) Host.launch(started.intent);
    }

    @Test
    public void withoutSamsungAccountTheUserSetsOneUpAndIsSignedIn() throws Exception {
        // The token request is answered with result code 1 and an error code. The activity is then
        // expected to show its set-up button.
        answer("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN", 1, new Intent().putExtra("error_code", "SAC_0102"));
        Host.waitUntil(() -> mActivity.findViewById(R.id.btn_setup_samsung_account) != null, 10000);
        assertEquals(mActivity.getString(R.string.title_welcome_back, mActivity.getString(R.string.app_name)),
                ((TextView) mActivity.findViewById(R.id.tv_title)).getText().toString());
        mActivity.findViewById(R.id.btn_setup_samsung_account).performClick();
        // The sign-in popup is answered first, and the activity then asks for a token again, which
        // is answered with the new account.
        answer("com.msc.action.samsungaccount.SIGNIN_POPUP", Activity.RESULT_OK, null);
        answer("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN", Activity.RESULT_OK, samsungAccount("new1@example.com", "guid-new1"));

        Intent result = result(Activity.RESULT_OK);
        assertEquals("new1@example.com", result.getStringExtra(S3OSamsungActivity.EXTRA_ACCOUNT_NAME));
        assertEquals("guid-new1", result.getStringExtra(S3OSamsungActivity.EXTRA_SAMSUNG_GUID));
        String token = result.getStringExtra(S3OSamsungActivity.EXTRA_AUTH_TOKEN);
        // The new account's registered devices are polled for up to 10000 ms until one appears.
        Host.waitUntil(() -> new JSONArray(get("api/devices", token)).length() == 1, 10000);
        // The server's username for the account is the Samsung guid.
        assertEquals("guid-new1", new JSONObject(get("api/users/me", token)).getString("username"));
    }

    @Test
    public void anotherSamsungAccountOnThisDeviceIsConfirmedFirst() throws Exception {
        // Setting ANDROID_ID lets the merge call tie guid-before1 to this device, so a sign-in
        // with another guid is expected to show a warning naming both.
        Settings.Secure.putString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-wrong1");
        Host.post("api/accounts/merge-samsung-account", new JSONObject().put("access_token", "t")
                .put("device_id", "device-wrong1").put("guid", "guid-before1"));
        answer("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN", Activity.RESULT_OK, samsungAccount("now1@example.com", "guid-now1"));

        Host.waitUntil(() -> mActivity.findViewById(R.id.btn_continue) != null, 10000);
        String message = ((TextView) mActivity.findViewById(R.id.tv_wrong_login_account_message)).getText().toString();
        assertTrue(message, message.contains("now1@example.com") && message.contains("guid-before1"));
        mActivity.findViewById(R.id.btn_continue).performClick();

        Intent result = result(Activity.RESULT_OK);
        assertEquals("guid-now1", new JSONObject(get("api/users/me",
                result.getStringExtra(S3OSamsungActivity.EXTRA_AUTH_TOKEN))).getString("username"));
    }

    private static Intent samsungAccount(String email, String guid) {
        // The access token is "sa-" plus the guid, so guid-new1 gives "sa-guid-new1".
        return new Intent().putExtra("login_id", email).putExtra("access_token", "sa-" + guid).putExtra("user_id", guid);
    }

    /** The Samsung account app answers the activity's next request, which must be for the action. */
    private void answer(String action, int resultCode, Intent data) throws Exception {
        ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
        Host.waitUntil(() -> (asked[0] = shadowOf(mActivity).getNextStartedActivityForResult()) != null, 10000);
        assertEquals(action, asked[0].intent.getAction());
        assertEquals("com.osp.app.signin", asked[0].intent.getPackage());
        shadowOf(mActivity).receiveResult(asked[0].intent, resultCode, data);
    }

    /**
     * Waits for the activity to finish, checks its result code and returns its result data.
     */
    private Intent result(int resultCode) throws Exception {
        Host.waitUntil(mActivity::isFinishing, 10000);
        assertEquals(resultCode, shadowOf(mActivity).getResultCode());
        return shadowOf(mActivity).getResultIntent();
    }

    private static String get(String path, String token) throws Exception {
        // The path gets the base URL in front and a trailing slash, so "api/users/me" becomes base
        // + "/api/users/me/". The token goes in a "Token" Authorization header.
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.PUMA_API_BASE_URL + "/" + path + "/").openConnection();
        connection.setRequestProperty("Authorization", "Token " + token);
        // The \A delimiter makes Scanner return the whole body as one token.
        return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
