/*
 * Robolectric tests drive the home screen against a running API server and compare each list the
 * app shows with the same list fetched over HTTP. Every test starts from Host.freshStart. Each
 * polls the activity until the deals fragment and the auth token exist, then taps filters, likes
 * rows or feeds activity results, and waits for the shown titles to equal the server's. The
 * helpers read rows through the list adapter and skip null items. withSignInRow adds the row that
 * signed-out users see, so shown and expected lists compare as plain string lists.
 */
package com.samsung.galaxylife;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.samsung.galaxylife.api.likes.LikesRequest;
import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.fragments.ArticlesFragment;
import com.samsung.galaxylife.fragments.DealsFragment;
import com.samsung.galaxylife.models.Article;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.models.Store;
import com.samsung.galaxylife.util.RequestUtil;
import com.samsung.lib.s3o.auth.activities.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewHomeActivityTest {
    /**
     * Text recorded for the sign-in row, which has no title view; titles() and withSignInRow()
     * both use it so the two lists can match.
     */
    private static final String SIGN_IN_ROW = "(sign in)";

    @Before
    public void newProcess() throws Exception {
        Host.freshStart(); // each test is a fresh start of the app
    }

    @Test
    public void eachFilterListsTheServersDealsAndLikesReachTheServer() throws Exception {
        // The device is signed in, so likes go to the server instead of opening login.
        Host.signIn("home-filters@example.com", "secret1", "Hana");
        Location here = locate(3.1466, 101.7110); // Bukit Bintang, Kuala Lumpur
        NewHomeActivity home = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        DealsFragment deals = deals(home);
        String token = token(home);
        ListView list = deals.mListView;
        // Recommended is the first list, shown before any location fix exists.
        showsServerList(list, R.id.text, "privileges/recommended", token, null);
        shadowOf(locationManager()).simulateLocation(here); // the fused provider's first fix
        tap(deals, R.id.txtPrivilegesLatestVertical);
        showsServerList(list, R.id.text, "privileges/latest", token, null);
        tap(deals, R.id.txtPrivilegesTrendingVertical);
        showsServerList(list, R.id.text, "privileges/trending", token, null);

        int[] answered = {0}; // the list sends one like at a time, so each tap waits for its answer
        // Every finished LikesRequest on the app's queue is counted, whether or not it succeeded.
        RequestUtil.getRequestQueue(home).addRequestEventListener((request, event) -> {
            if (request instanceof LikesRequest && event == RequestQueue.RequestEvent.REQUEST_FINISHED) answered[0]++;
        });
        List<String> liked = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            liked.add(like(list, i));
            Host.waitUntil(() -> answered[0] == liked.size(), 5000);
        }
        // Three likes on the server show that each tap sent its own request.
        assertEquals(3, serverList("privileges/liked", token, null).size());
        tap(deals, R.id.txtPrivilegesSavedVertical);
        showsServerList(list, R.id.text, "privileges/liked", token, null);
        assertTrue(titles(list, R.id.text).containsAll(liked));
        for (String title : liked) {
            row(list, title).findViewById(R.id.love).performClick();
            // Unlikes continue the count: the third title (index 2) waits for 3 + 2 + 1 = 6
            // finished requests.
            Host.waitUntil(() -> answered[0] == 3 + liked.indexOf(title) + 1, 5000);
        }
        assertEquals(Collections.emptyList(), serverList("privileges/liked", token, null));
        tap(deals, R.id.txtPrivilegesSavedVertical);
        tap(deals, R.id.txtPrivilegesNearestVertical); // at once, while the saved list still loads
        String geo = "geo:3.1466,101.711"; // as the app sends it
        showsServerList(list, R.id.text, "privileges/nearby", token, geo);
        double last = 0;
        // Deals must not get nearer down the list, where each deal's distance is that of its
        // nearest store from the fix, in metres.
        for (Deal deal : deals(list)) {
            double nearest = Double.MAX_VALUE;
            for (Store store : deal.getMerchant().getStores()) {
                float[] d = new float[1];
                Location.distanceBetween(3.1466, 101.7110, store.getLat(), store.getLng(), d);
                nearest = Math.min(nearest, d[0]);
            }
            assertTrue(deal.getTitleText() + " is nearer than the one before", nearest >= last);
            last = nearest;
        }
        // The nearby list also gains a map header.
        Host.waitUntil(() -> header(list, R.id.mapview) != null, 5000);

        // A deal redeemed on the deal screen leaves the list.
        Deal first = deals(list).get(0);
        row(list, first).performClick();
        Intent open = Host.nextStarted(DealActivity.class);
        assertEquals(first.getId(), ((Deal) open.getParcelableExtra("deal")).getId());
        // RESULT_OK with Message REDEEMED must drop the first deal. For example, with server
        // titles [A, B, C] and two rows left, subList(1, 3) expects [B, C].
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("Message", "REDEEMED"));
        assertEquals(serverList("privileges/nearby", token, geo).subList(1, deals(list).size() + 1),
                titles(list, R.id.text));
    }

    @Test
    public void anonymousUsersGetASignInRowAndWithoutLocationTheStatesBrowser() throws Exception {
        ActivityController<NewHomeActivity> controller = Robolectric.buildActivity(NewHomeActivity.class).create();
        // Only create() has run, so this tap happens before the deals fragment exists, and the
        // rest of the lifecycle must survive it.
        controller.get().findViewById(R.id.filter_dropdown_button).performClick(); // before the deals page is there
        NewHomeActivity home = controller.start().postCreate(null).resume().visible().get();
        DealsFragment deals = deals(home);
        String token = token(home);
        // No one is signed in here, so the expected list gets the sign-in row.
        List<String> recommended = withSignInRow(serverList("privileges/recommended", token, null));
        Host.waitUntil(() -> titles(deals.mListView, R.id.text).equals(recommended), 10000);

        // A like while signed out starts login and sends nothing, so the server's liked list stays
        // empty.
        like(deals.mListView, 0);
        Host.nextStarted(LoginActivity.class);
        assertEquals(Collections.emptyList(), serverList("privileges/liked", token, null));

        // Nearest with no known location shows the state browser, which lists the server's region
        // names in order.
        tap(deals, R.id.txtPrivilegesNearestVertical);
        ListView states = (ListView) home.findViewById(R.id.listView_state);
        List<String> regions = new ArrayList<>();
        JSONArray items = request("GET", "settings/region_info", token, null).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) regions.add(items.getJSONObject(i).getString("name"));
        assertTrue(states.isShown());
        assertEquals(regions, titles(states, R.id.state_name));
        header(states, R.id.checkout_state_textview).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Host.nextStarted(1000).getAction());

        row(states, "Penang").performClick();
        // Choosing Penang fetches recommended deals again with state_code PNG.
        List<String> penang = withSignInRow(serverList("privileges/recommended?state_code=PNG", token, null));
        Host.waitUntil(() -> titles(deals.mListView, R.id.text).equals(penang), 10000);
    }

    @Test
    public void theRoadblockHeaderRotatesOnResumeAndOpensItsItem() throws Exception {
        ActivityController<NewHomeActivity> controller = Robolectric.buildActivity(NewHomeActivity.class).setup();
        DealsFragment deals = deals(controller.get());
        JSONArray roadblocks = request("GET", "roadblocks", token(controller.get()), null).getJSONArray("items");
        List<String> expected = new ArrayList<>(), opened = new ArrayList<>();
        for (int i = 0; i < roadblocks.length(); i++) {
            JSONObject b = roadblocks.getJSONObject(i);
            String type = b.getString("type");
            // Each expected launch is a class name and id, or VIEW and the URL for external links,
            // written in the same form as the opened entries below.
            expected.add(type.equals("article") ? "FeatureActivity " + b.getJSONObject("article").getLong("id")
                    : type.equals("external") ? "VIEW " + b.getString("external_url")
                    : type.equals("contest") ? "ContestActivity " + b.getLong("id")
                    : "DealActivity " + b.getJSONObject("privilege").getLong("id"));
        }
        Host.waitUntil(() -> header(deals.mListView, R.id.imageViewRoadBlock) != null, 10000);
        for (int i = 0; i < roadblocks.length(); i++) {
            header(deals.mListView, R.id.imageViewRoadBlock).performClick();
            Intent intent = Host.nextStarted(1000);
            // An implicit intent has no component and is recorded as VIEW with its data. Otherwise
            // the regex strips the package, and the id comes from whichever extra the target
            // carries.
            opened.add(intent.getComponent() == null ? "VIEW " + intent.getDataString()
                    : intent.getComponent().getShortClassName().replaceAll(".*\\.", "") + " "
                    + (intent.hasExtra("deal") ? ((Deal) intent.getParcelableExtra("deal")).getId()
                    : intent.hasExtra("article") ? ((Article) intent.getParcelableExtra("article")).getId()
                    : intent.getStringExtra("contest")));
            // Pause and resume move the header on to the next roadblock, so n taps cover all n
            // items in server order.
            controller.pause().resume();
        }
        assertEquals(expected, opened);
    }

    /** A new user taps "Later" on a device whose location is known and doesn't move. */
    @Test
    public void fromSplashLaterAKnownLocationListsNearbyAndTheHeaderNamesTheRebatesPage() throws Exception {
        locate(3.1466, 101.7110);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((ViewPager) splash.findViewById(R.id.pager)).setCurrentItem(3);
        // With the pager on item 3, Later starts home without a sign-in.
        splash.findViewById(R.id.later).performClick();
        NewHomeActivity home = (NewHomeActivity) Host.launch(Host.nextStarted(NewHomeActivity.class));
        DealsFragment deals = deals(home);
        String token = token(home);
        tap(deals, R.id.txtPrivilegesNearestVertical);
        List<String> nearby = withSignInRow(serverList("privileges/nearby", token, "geo:3.1466,101.711"));
        Host.waitUntil(() -> titles(deals.mListView, R.id.text).equals(nearby), 10000);
        // With a location known, the state browser stays hidden.
        assertFalse(home.findViewById(R.id.listView_state).isShown());

        home.mViewPager.setCurrentItem(1);
        List<String> header = Host.texts(home.findViewById(R.id.header_pager));
        // Sorting makes the check independent of the header's page order.
        Collections.sort(header);
        assertEquals(Arrays.asList(home.getString(R.string.privileges), home.getString(R.string.rebates)), header);
        assertEquals(View.GONE, home.mTopBarFeatures.getVisibility());
    }

    @Test
    public void whereRebatesAreNotOfferedTheSecondPageListsLatestAndSavedArticles() throws Exception {
        Host.signIn("home-articles@example.com", "secret1", "Aiko");
        locate(1.3000, 103.8400); // Singapore: no rebates there
        NewHomeActivity home = Robolectric.buildActivity(NewHomeActivity.class).setup().get();
        // The articles fragment appears later than the activity, so its communicator is polled
        // for.
        Host.waitUntil(() -> home.articlesFragmentCommunicator != null, 10000);
        ListView list = (ListView) ((ArticlesFragment) home.articlesFragmentCommunicator).getView().findViewById(R.id.listview);
        String token = token(home);
        showsServerList(list, R.id.text, "articles", token, null);

        // Article 202 is liked directly on the server so the saved tab has an item.
        request("POST", "likes?item_id=202&item_type=article", token, null);
        home.mArticlesSavedTextView.performClick();
        showsServerList(list, R.id.text, "articles/liked", token, null);
        home.mArticlesLatestTextView.performClick();
        showsServerList(list, R.id.text, "articles", token, null);
        // The first row must start the feature screen with the first server article as its Article
        // parcel.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(serverList("articles", token, null).get(0), ((Article)
                Host.nextStarted(FeatureActivity.class).getParcelableExtra("article")).getTitleText());
    }

    private static Location locate(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        // Only the GPS last-known fix is set; later updates are sent through simulateLocation.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static DealsFragment deals(NewHomeActivity home) throws Exception {
        Host.waitUntil(() -> home.dealsFragmentCommunicator != null, 10000);
        return (DealsFragment) home.dealsFragmentCommunicator;
    }

    private static String token(NewHomeActivity home) throws Exception {
        // The token exists only once the app's configuration has loaded, which is awaited for up
        // to 20 seconds.
        Host.waitUntil(() -> GLConfigurationHolder.getInstance(home).peekConfiguration() != null, 20000);
        return GLConfigurationHolder.getInstance(home).peekConfiguration().getAccount().authToken;
    }

    /** Taps a row of the filter dropdown. */
    private static void tap(DealsFragment deals, int id) {
        deals.mExpandedHeaderLayout.findViewById(id).performClick();
    }

    private static void showsServerList(ListView list, int textId, String path, String token, String geo) throws Exception {
        List<String> expected = serverList(path, token, geo);
        // An empty server list is rejected first, since an empty list shown while still loading
        // would match it.
        assertTrue(path + " is empty", !expected.isEmpty());
        Host.waitUntil(() -> titles(list, textId).equals(expected), 10000);
    }

    /** The rows' texts; the sign-in row shows as SIGN_IN_ROW. Headers and footers carry no item. */
    private static List<String> titles(ListView list, int textId) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Null items are headers and footers, which carry no data and are left out.
            if (adapter.getItem(i) == null) continue;
            TextView text = (TextView) adapter.getView(i, null, list).findViewById(textId);
            // A row with no title view is recorded as the sign-in row.
            out.add(text == null ? SIGN_IN_ROW : text.getText().toString());
        }
        return out;
    }

    private static List<Deal> deals(ListView list) {
        List<Deal> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Deal) out.add((Deal) list.getAdapter().getItem(i));
        }
        return out;
    }

    private static View row(ListView list, Object itemOrText) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View view = adapter.getItem(i) == null ? null : adapter.getView(i, null, list);
            // Items are compared by identity, so a Deal must be the very instance the adapter
            // holds; otherwise any text in the row equal to the argument matches.
            if (adapter.getItem(i) == itemOrText || view != null && Host.texts(view).contains(itemOrText)) return view;
        }
        throw new AssertionError("no row " + itemOrText);
    }

    /** The row at the settings' sign_in_page_row (3), or after the last. */
    private static List<String> withSignInRow(List<String> titles) {
        // Changes and returns the given list: with 2 titles the row goes at index 2, at the end;
        // with 5 titles it goes at index 3.
        titles.add(Math.min(3, titles.size()), SIGN_IN_ROW);
        return titles;
    }

    /** Taps the heart of the n-th deal row and returns the deal's title. */
    private static String like(ListView list, int n) {
        // n counts Deal items only, not headers or the sign-in row.
        Deal deal = deals(list).get(n);
        row(list, deal).findViewById(R.id.love).performClick();
        return deal.getTitleText();
    }

    private static View header(ListView list, int id) {
        // The cast holds only while the list has headers, because ListView then wraps its adapter;
        // null means no header matched, for use in waits.
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getHeadersCount(); i++) {
            View header = adapter.getView(i, null, list);
            if (header.getId() == id || header.findViewById(id) != null) return header;
        }
        return null;
    }

    private static List<String> serverList(String path, String token, String geo) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray items = request("GET", path, token, geo).getJSONArray("items");
        for (int i = 0; i < items.length(); i++) out.add(items.getJSONObject(i).getString("titletext"));
        return out;
    }

    private static JSONObject request(String method, String path, String token, String geo) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.PUMA_API_BASE_URL + "/api/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Token " + token);
        // The geolocation header is sent only for location-based lists.
        if (geo != null) connection.setRequestProperty("X-Geolocation", geo);
        // getInputStream throws for error statuses, so a failing request ends the test with an
        // IOException.
        return new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }
}
