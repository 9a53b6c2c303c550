/*
 * Opens web links the way the system would and checks where DeepLinkActivity sends them. The
 * helper resolves the activity through the manifest's filters, builds it, and returns the first
 * activity it started. Deal links open the deal over home, and rebate links open home on the
 * rebates page with the target URL. Links whose item type is not known, rebates without a URL, and
 * links with no host all fall back to Splash.
 */
package com.samsung.galaxylife.receivers;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.samsung.galaxylife.DealActivity;
import com.samsung.galaxylife.NewHomeActivity;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.SplashActivity;
import com.samsung.galaxylife.fm.Adapters.HomeScreen.ViewAdapterMain;
import com.samsung.galaxylife.fragments.RebateFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        // Resets app state before each link, so intents recorded earlier do not come out of
        // nextStarted.
        Host.freshStart();
    }

    /** Opens a link as the system would: the manifest's VIEW filter picks the activity. */
    private Intent open(String link) throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolving with the package manager fails the test if no manifest filter matches the
        // link, and it fixes which activity the intent names.
        view.setClassName(app, app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // DeepLinkActivity is built with the resolved intent, and what it starts is read back from
        // the host below.
        Robolectric.buildActivity(DeepLinkActivity.class, view).setup();
        // Waits up to 1000 ms for the first recorded start; when a back stack is started, this is
        // its top intent.
        return Host.nextStarted(1000);
    }

    @Test
    public void dealLinkOpensTheDealOverHome() throws Exception {
        Intent deal = open("https://deals-portal.example/link2app/p101");
        // The next start is the home screen that sits below the deal.
        assertEquals(NewHomeActivity.class.getName(), Host.nextStarted(1000).getComponent().getClassName());
        final Activity screen = Host.launch(deal);
        assertEquals(DealActivity.class, screen.getClass());
        Host.waitUntil(() -> "Kopi Corner: free upsize".equals(
                ((TextView) screen.findViewById(R.id.stage1_title)).getText().toString()), 20000);
    }

    @Test
    public void rebateLinkOpensHomeWithItsUrlOnTheRebatesPage() throws Exception {
        // Here the target URL is the value of the url query parameter.
        Intent home = open("https://www.deals-portal.example/link2rebates?url=http://127.0.0.1:8765/rebates/deal-7");
        final ViewPager pager = (ViewPager) Host.launch(home).findViewById(R.id.viewPager);
        Host.waitUntil(() -> pager.getAdapter() != null, 20000);
        assertEquals(app.getString(R.string.rebates), pager.getAdapter().getPageTitle(1));
        // The rebates page has index 1, and the link must select it as well as give the fragment
        // its URL in SBUrl.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("http://127.0.0.1:8765/rebates/deal-7",
                ((RebateFragment) ((ViewAdapterMain) pager.getAdapter()).getItem(1)).SBUrl);
        // The style with the URL in the path, its own slashes unescaped.
        String url = "http://127.0.0.1:8765/rebates/deal-7?ref=gl";
        // The "?ref=gl" query stays part of the extracted URL and is not treated as a query of the
        // outer link.
        assertEquals(url, open("https://deals-portal.example/link2rebates/" + url).getStringExtra("DEEPLINK_URL"));
    }

    /** A one-digit id is still an item; a link of an unknown type, a rebate without its URL, or with no host, opens Splash. */
    @Test
    public void shortItemsAndInvalidLinks() throws Exception {
        // The item form with a single digit: "p7" becomes a deal with id "7".
        Intent deal = open("http://deals-portal.example/?item=p7");
        assertEquals(DealActivity.class.getName(), deal.getComponent().getClassName());
        assertEquals("7", deal.getStringExtra("itemid"));
        // An "e" item and an "r" item without a URL both fall back to Splash.
        assertEquals(SplashActivity.class.getName(), open("http://deals-portal.example/?item=e226417").getComponent().getClassName());
        assertEquals(SplashActivity.class.getName(), open("http://deals-portal.example/?item=r5").getComponent().getClassName());

        // A single slash after the scheme leaves the URI without a host, so the intent names the
        // activity directly instead of resolving it through the manifest.
        Intent hostless = new Intent(Intent.ACTION_VIEW, Uri.parse("http:/link2app/p101")).setClass(app, DeepLinkActivity.class);
        Robolectric.buildActivity(DeepLinkActivity.class, hostless).setup();
        assertEquals(SplashActivity.class.getName(), Host.nextStarted(1000).getComponent().getClassName());
    }
}
