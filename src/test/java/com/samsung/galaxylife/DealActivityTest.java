/*
 * Robolectric tests drive the deal screen from start to end against a running API server. Each
 * test starts from device() through setUp, signs a user in on the device and over HTTP, and opens
 * a deal by id. It then acts through views, dialogs and started-activity intents, and checks the
 * server's state with direct authenticated calls rather than through the app. started() consumes
 * the host's queue of started intents in order, so each test must ask for them in the order the
 * app launches them.
 */
package com.samsung.galaxylife;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.samsung.galaxylife.fm.Location.LocationStoreList;
import com.samsung.galaxylife.fm.customviews.Slider;
import com.samsung.galaxylife.fm.dialogs.DialogRateThisApp;
import com.samsung.galaxylife.fm.sns.SharingActivity;
import com.samsung.galaxylife.fm.util.PrefUtils;
import com.samsung.galaxylife.models.Store;
import com.samsung.galaxylife.util.UtilsTime;
import com.samsung.lib.s3o.auth.activities.LoginActivity;
import com.samsung.lib.s3osamsung.S3OSamsungActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DealActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test begins with a GPS fix at 3.15, 101.70 and an active Wi-Fi network, so deal
        // screens load with both location and connectivity.
        device(3.15, 101.70);
    }

    /** A fresh app start on a device with permissions granted, on Wi-Fi, location on at the given place. */
    public static void device(double lat, double lng) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow reports a connected Wi-Fi network as the active one, so the app's
        // connectivity checks see the device online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Host.freshStart();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix carries the current time, so its age is close to zero when the test starts.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void signedInUserSeesStoresAndRelatedDealSharesAndRedeems() throws Exception {
        String token = signIn("deal-job@example.com");
        // The count is read before the first open, so the last assertion covers both opens of deal
        // 101.
        int views = get("privileges/101", token).getInt("view_count");
        Activity deal = open("101");
        assertEquals("Kopi Corner: free upsize", text(deal, R.id.stage1_title));
        assertEquals("Kopi Corner: pastry week", text(deal, R.id.recommended_description));
        assertTrue(deal.findViewById(R.id.recommended_group).isShown());

        tapMarker((MapView) deal.findViewById(R.id.mapview), 3.1466, 101.7110);
        Intent stores = started(LocationStoreList.class);
        // The store list receives the tapped store as a Store parcel under merchant_location; 1101
        // is the location id expected for the marker at 3.1466, 101.7110.
        assertEquals(1101, ((Store) stores.getParcelableExtra("merchant_location")).getLocId());

        deal.findViewById(R.id.sns_twitter).performClick();
        // The share intent is launched so SharingActivity runs and starts a view intent whose text
        // parameter must begin with the deal title.
        Host.launch(started(SharingActivity.class));
        assertTrue(Host.nextStarted(1000).getData().getQueryParameter("text")
                .matches("Kopi Corner: free upsize at .+ - Have a look at this privilege: .+"));
        // The server's share count is polled for up to five seconds until the twitter counter
        // reaches 1.
        Host.waitUntil(() -> get("statistics", token).getJSONObject("social_shares").getInt("twitter") == 1, 5000);

        redeem(deal);
        // A first redemption with no recent rating prompt shows the rate fragment under the tag
        // dialog and sets result code 99.
        assertTrue(deal.getFragmentManager().findFragmentByTag("dialog") instanceof DialogRateThisApp);
        assertEquals(99, shadowOf(deal).getResultCode());
        assertEquals(101, get("privileges/redeemed", token).getJSONArray("items").getJSONObject(0).getLong("id"));

        // A second redemption is past the deal's limit of one.
        Activity again = open("101");
        // The finish text appears only once the deal's state has loaded, so it is awaited.
        Host.waitUntil(() -> again.findViewById(R.id.textViewFinish).isShown(), 10000);
        assertEquals("Sorry Tester, you have used this privilege as often as it allows.", text(again, R.id.textViewFinish));
        assertTrue(again.findViewById(R.id.expire_icon).isShown());
        assertEquals(views + 1, get("privileges/101", token).getInt("view_count")); // counted once
    }

    @Test
    public void expiredAndExhaustedDealsShowTheirEndState() throws Exception {
        // Two other users take both codes of deal 102 (quota 2).
        for (String other : new String[]{"exhaust-a@example.com", "exhaust-b@example.com"}) {
            // Each POST starts a redemption with a newly registered user's token, so deal 102 has
            // no codes left when the test user opens it.
            call("POST", "privileges/102/redemptions?start_redemption=1", signUp(other));
        }
        signIn("end-states@example.com");
        // Deal 102 is used up by the loop above, and 106 is the expired deal; both must show the
        // same run-out text and hide the redeem button.
        for (String id : new String[]{"102", "106"}) {
            Activity deal = open(id);
            Host.waitUntil(() -> deal.findViewById(R.id.textViewFinish).isShown(), 10000);
            assertEquals("Sorry Tester, this privilege has run out.", text(deal, R.id.textViewFinish));
            assertEquals(View.GONE, deal.findViewById(R.id.redeem_button_layout).getVisibility());
        }
    }

    @Test
    public void withinFourteenDaysOfARatingPromptARedemptionEndsWithTheThankYou() throws Exception {
        signIn("thank-you@example.com");
        // The rating time is stored in seconds: currentTimeMillis / 1000 - 86400 is one day ago,
        // inside the fourteen-day window, so a redemption shows the thank-you dialog instead of
        // the rate fragment.
        UtilsTime.setLastRatingTime(app, System.currentTimeMillis() / 1000 - 86400);
        Activity deal = open("104");
        redeem(deal);
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing());
        assertNotNull(thanks.findViewById(R.id.dialog_thank_you_text));
        assertNull(deal.getFragmentManager().findFragmentByTag("dialog"));
        thanks.findViewById(R.id.dialog_button_ok).performClick();
        assertTrue(deal.isFinishing());
    }

    /** A swipe whose confirmation does not reach the server leaves the slider for another swipe. */
    @Test
    public void aSwipeWhoseConfirmationFailsCanBeRepeated() throws Exception {
        signIn("swipe-again@example.com");
        Activity deal = open("104");
        deal.findViewById(R.id.redeem_button_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        Host.waitUntil(() -> deal.findViewById(R.id.redeem_code).isShown(), 10000);
        Slider slider = (Slider) deal.findViewById(R.id.merchantSlide);
        // Stopping the server makes the swipe's confirmation fail; the finally block restarts it
        // so later tests find it running.
        Host.stopServer();
        try {
            slider.setProgress(100);
            // A failed confirmation re-enables the slider, after which neither the progress bar
            // nor the redeemed icon may be showing.
            Host.waitUntil(slider::isEnabled, 20000);
            assertFalse(deal.findViewById(R.id.privilege_progressbar_group).isShown());
            assertFalse(deal.findViewById(R.id.redeemed_icon).isShown());
        } finally {
            Host.startServer();
        }
    }

    @Test
    public void aGuestWhoRedeemsSignsInThenPassesTheSamsungSignInBeforeRedeeming() throws Exception {
        // The account exists only on the server and the device stays signed out, so redeeming must
        // go through the login screen first.
        signUp("guest-deal@example.com");
        Activity deal = Host.launch(DealActivity.newIntent(app, "104"));
        // open() is not used here because it would wait for an S3O start before any sign-in has
        // happened.
        Host.waitUntil(() -> text(deal, R.id.stage1_title).length() > 0, 10000);
        deal.findViewById(R.id.redeem_button_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        Activity login = Host.launch(started(LoginActivity.class));
        login.findViewById(R.id.btn_login_email).performClick();
        // The email form appears only after the email button is pressed, so its fields are awaited
        // before they are filled.
        Host.waitUntil(() -> login.findViewById(R.id.edit_email) != null, 5000);
        ((EditText) login.findViewById(R.id.edit_email)).setText("guest-deal@example.com");
        ((EditText) login.findViewById(R.id.edit_password)).setText("pw123456");
        login.findViewById(R.id.btn_sign_in).performClick();
        Host.waitUntil(() -> login.isFinishing(), 20000);

        // Declining the Samsung sign-in leaves redemption closed; it is asked for again.
        shadowOf(deal).receiveResult(started(S3OSamsungActivity.class), Activity.RESULT_CANCELED, null);
        deal.findViewById(R.id.redeem_button_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        Intent s3o = started(S3OSamsungActivity.class);
        // With S3O still not passed, the code stays hidden until the repeated prompt is answered
        // RESULT_OK, after which redeem() finishes a full redemption.
        assertFalse(deal.findViewById(R.id.redeem_code).isShown());
        shadowOf(deal).receiveResult(s3o, Activity.RESULT_OK, null);
        redeem(deal);
    }

    @Test
    public void aDealThatFailsToLoadOpensHome() throws Exception {
        // Deal 999 does not exist on the server, so loading fails and the screen must start home.
        Host.launch(DealActivity.newIntent(app, "999"));
        Intent home = started(NewHomeActivity.class);
        // The mask checks only that FLAG_ACTIVITY_CLEAR_TASK is among the flags, whatever other
        // flags are set.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void locationTurnedOffAfterComingBackAsksToTurnItOn() throws Exception {
        ActivityController<DealActivity> controller = Robolectric.buildActivity(DealActivity.class,
                DealActivity.newIntent(app, "101")).setup();
        Host.waitUntil(() -> text(controller.get(), R.id.stage1_title).length() > 0, 10000);
        // A full stop-and-restart cycle brings the screen back to the foreground before location
        // is switched off.
        controller.pause().stop().restart().start().resume();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both the GPS and network providers are disabled so that no location source remains; the
        // turn-on dialog must then appear within five seconds.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Host.waitUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_turn_on_location_text) != null, 5000);
    }

    /** Registers and signs in a user as the login screen does; returns the server token. */
    private String signIn(String email) throws Exception {
        Host.signIn(email, "pw123456", "Tester");
        return signUp(email);
    }

    private static String signUp(String email) throws Exception {
        // The registration response is not read; the token is the key field of the login response.
        Host.post("api/accounts/registration", new JSONObject().put("username", email).put("email", email).put("password", "pw123456"));
        return new JSONObject(Host.post("api/accounts/login",
                new JSONObject().put("username", email).put("password", "pw123456"))).getString("key");
    }

    /**
     * Opens a deal by id; a signed-in user is sent to the S3O Samsung sign-in until it has once
     * answered OK, which the host does as the device's account app would.
     */
    private Activity open(String id) throws Exception {
        // The flag is read before launch; when it is false, the S3O start is taken from the intent
        // queue and answered RESULT_OK for the deal screen.
        boolean s3o = PrefUtils.hasS3OLoggedIn(app);
        Activity deal = Host.launch(DealActivity.newIntent(app, id));
        if (!s3o) {
            shadowOf(deal).receiveResult(started(S3OSamsungActivity.class), Activity.RESULT_OK, null);
        }
        // A non-empty title shows that the deal data has arrived.
        Host.waitUntil(() -> text(deal, R.id.stage1_title).length() > 0, 10000);
        return deal;
    }

    /** Redeem now, confirm, then the staff's swipe on the shown code. */
    private static void redeem(Activity deal) throws Exception {
        deal.findViewById(R.id.redeem_button_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        Host.waitUntil(() -> deal.findViewById(R.id.redeem_code).isShown(), 10000);
        deal.findViewById(R.id.redeem_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) deal.getSystemService(Context.CLIPBOARD_SERVICE);
        // Tapping the code copies it, and the clipboard must then hold exactly the text shown in
        // barcode_text_white.
        assertEquals(text(deal, R.id.barcode_text_white), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ((Slider) deal.findViewById(R.id.merchantSlide)).setProgress(100);
        // The slider is pushed to 100 as a full staff swipe, and redemption counts as complete
        // once the redeemed icon shows.
        Host.waitUntil(() -> deal.findViewById(R.id.redeemed_icon).isShown(), 10000);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next activity the app started of the given class, skipping others (terms, sign-in). */
    public static Intent started(Class<?> cls) throws Exception {
        Intent intent;
        do {
            // Each pass takes the next queued start and waits up to 20 seconds; starts of other
            // classes, and intents with no component (which compare as null), are consumed and
            // cannot be read later.
            intent = Host.nextStarted(20000);
        } while (!cls.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        return intent;
    }

    /** Taps the map where the marker at this position is drawn (Web Mercator, as the map view draws). */
    public static void tapMarker(MapView view, double lat, double lng) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        // The map arrives through a callback; the one-element array lets the lambda store it for
        // the wait below.
        view.getMapAsync(m -> map[0] = m);
        Host.waitUntil(() -> map[0] != null, 5000);
        CameraPosition camera = map[0].getCameraPosition();
        // World width in pixels at this zoom is 256 times density times 2^zoom; for example,
        // density 2 at zoom 15 gives 256 × 2 × 32768 = 16,777,216 px.
        double world = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
        // The camera target sits at the view's centre, so the marker's Mercator offset from it,
        // scaled to pixels, is added to half the width.
        float x = (float) ((mercatorX(lng) - mercatorX(camera.target.longitude)) * world + view.getWidth() / 2f);
        // Mercator y grows southward, as screen y does; the point is then moved two pixels up.
        float y = (float) ((mercatorY(lat) - mercatorY(camera.target.latitude)) * world + view.getHeight() / 2f) - 2;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time reach the map as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static double mercatorX(double lng) {
        // Maps longitude onto 0..1: -180 gives 0, 0 gives 0.5 and 180 gives 1.
        return (lng + 180) / 360;
    }

    private static double mercatorY(double lat) {
        double sin = Math.sin(Math.toRadians(lat));
        // Latitude 0 gives sin 0 and log 1 = 0, so y = 0.5; northern latitudes give smaller
        // values, and the poles make the log infinite.
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static JSONObject get(String path, String token) throws Exception {
        return new JSONObject(call("GET", path, token));
    }

    private static String call(String method, String path, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(BuildConfig.PUMA_API_BASE_URL + "/api/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Token " + token);
        // Statuses of 400 and above are read from the error stream, so a failure body is returned
        // instead of thrown. The \\A delimiter makes next() return the whole body, and an empty
        // body makes it throw NoSuchElementException.
        return new Scanner(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
