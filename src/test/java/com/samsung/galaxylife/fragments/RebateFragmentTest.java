/*
 * Drives the home screen's rebates page against the test host's server, from a deep-linked launch
 * through three states of one RebateFragment view. As a guest the page shows store tiles and a
 * register button. Signing in through LoginActivity swaps in the member footer with the e-mail
 * address and the terms link. Ticking the terms enables Proceed, which loads the deep link in the
 * page's WebView with headers that are checked against the server and the refreshed configuration.
 * Every state change is asynchronous, so each step polls with Host.waitUntil before it asserts.
 */
package com.samsung.galaxylife.fragments;

import android.app.Activity;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.samsung.galaxylife.NewHomeActivity;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.fm.Adapters.HomeScreen.ViewAdapterMain;
import com.samsung.lib.s3o.auth.activities.LoginActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RebateFragmentTest {

    @Test
    public void aGuestSignsInJoinsAndGetsTheRebateSite() throws Exception {
        // Clears app state so the page starts as a guest, then registers the account on the server
        // only; the app stays signed out until the login form below is submitted.
        Host.freshStart();
        String email = "rebates-tab@example.com";
        Host.register(email, "secret1", "Rey");
        // Opened by a rebate deep link (DeepLinkActivity hands its URL on).
        String link = "http://127.0.0.1:8765/rebates/store/shop-a";
        // setup() runs create, start and resume, but the pager's adapter and the fragment at index
        // 1 can still be missing when it returns, so the wait covers both.
        NewHomeActivity home = Robolectric.buildActivity(NewHomeActivity.class,
                NewHomeActivity.newIntent(RuntimeEnvironment.getApplication()).putExtra("DEEPLINK_URL", link)).setup().get();
        Host.waitUntil(() -> home.mViewPager.getAdapter() != null
                && ((ViewAdapterMain) home.mViewPager.getAdapter()).getItem(1).getView() != null, 20000);
        // This one view instance is read for the whole test, so each later state is seen only if
        // the fragment updates these views in place.
        View view = ((RebateFragment) ((ViewAdapterMain) home.mViewPager.getAdapter()).getItem(1)).getView();

        // Guest: Register, and the popular stores' logos from Shopback.
        ImageView tile = (ImageView) view.findViewById(R.id.rebate_tiles_content_1);
        Host.waitUntil(() -> {
            // Each pass moves the main looper's clock on by 250 ms and runs whatever has come due,
            // so delayed image deliveries land; the tile counts as loaded once it has a drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // Picasso batches its deliveries
            return tile.getDrawable() != null;
        }, 10000);
        assertTrue(view.findViewById(R.id.rebate_register).isShown());
        assertFalse(view.findViewById(R.id.rebate_gl_user_view_footer).isShown());

        view.findViewById(R.id.rebate_register).performClick();
        // The register button only records a start of LoginActivity; Host.launch builds that
        // activity from the recorded intent.
        Activity login = Host.launch(Host.nextStarted(LoginActivity.class));
        login.findViewById(R.id.btn_login_email).performClick();
        // The e-mail fields exist only after the e-mail button is pressed, so they are looked up
        // once they appear.
        Host.waitUntil(() -> login.findViewById(R.id.edit_email) != null, 5000);
        ((EditText) login.findViewById(R.id.edit_email)).setText(email);
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret1");
        login.findViewById(R.id.btn_sign_in).performClick();

        // Signed in, not joined: the address, the terms link and Proceed once they are accepted.
        Host.waitUntil(() -> ((TextView) view.findViewById(R.id.rebate_email)).getText().toString().equals(email), 20000);
        // Read only after the address has appeared, so this is the signed-in account's
        // configuration, which supplies the terms URL, token and profile checked below.
        GLConfiguration config = GLConfigurationHolder.getInstance(home).peekConfiguration();
        assertFalse(view.findViewById(R.id.rebate_register).isShown());
        assertTrue(view.findViewById(R.id.rebate_gl_user_view_footer).isShown());
        Spanned terms = (Spanned) ((TextView) view.findViewById(R.id.rebate_tnc_text)).getText();
        // The first URLSpan in the terms text must carry exactly the configured terms address.
        assertEquals(config.getRebatesTnc(), terms.getSpans(0, terms.length(), URLSpan.class)[0].getURL());
        View proceed = view.findViewById(R.id.rebate_proceed);
        CheckBox accept = (CheckBox) view.findViewById(R.id.rebate_tnc_checkbox);
        // Proceed stays disabled until the checkbox is ticked; performClick toggles the checkbox,
        // and that must enable the button at once with no waiting.
        assertFalse(proceed.isEnabled());
        accept.performClick();
        assertTrue(proceed.isEnabled());
        proceed.performClick();

        // Joined: the rebate site, at the deep link, with the member's headers.
        WebView web = (WebView) view.findViewById(R.id.webview);
        Host.waitUntil(() -> web.isShown(), 10000);
        assertFalse(view.findViewById(R.id.rebate_guest_view).isShown());
        assertTrue(view.findViewById(R.id.nav_container).isShown());
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        // The rebates id comes straight from the server using the account's token, so the header
        // is compared with the server's own answer and not with a fixed value.
        JSONObject auth = new JSONObject(Host.get("api/rebates_auth", config.getAccount().authToken));
        // These are the extra headers passed to the WebView's most recent load, the same load
        // whose URL was checked above.
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals(auth.getString("rebates_id"), headers.get("rebate-id"));
        assertEquals(config.getProfile().getPublicId(), headers.get("account"));
        assertEquals(email, headers.get("email"));
    }
}
