/*
 * Robolectric tests of the settings screen's cards. Each test signs in an account on the Host
 * server and opens SettingsActivity from the home header. It then polls a card fragment until its
 * data has loaded, checks the card's text, clicks it and checks the screen that is started.
 * Host.freshStart runs before every test. openSettings reloads the configuration before launching
 * home, so the cards see the account signed in last. Cards are found by fragment id, and
 * Host.waitUntil polls them because their content arrives after the screen opens.
 */
package com.samsung.galaxylife.fragments;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.galaxylife.AboutActivity;
import com.samsung.galaxylife.DealActivity;
import com.samsung.galaxylife.MyNotifications;
import com.samsung.galaxylife.MyPrivileges;
import com.samsung.galaxylife.NewHomeActivity;
import com.samsung.galaxylife.R;
import com.samsung.galaxylife.SettingsActivity;
import com.samsung.galaxylife.config.GLConfigurationHolder;
import com.samsung.galaxylife.fm.datamodels.Interest;
import com.samsung.galaxylife.fm.datamodels.NotificationObject;
import com.samsung.galaxylife.fm.dialogs.InterestActivity;
import com.samsung.galaxylife.models.Deal;
import com.samsung.galaxylife.models.Entity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

import java.util.Arrays;
import java.util.List;

import host.Host;

import static host.Host.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsCardsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.freshStart();
        app = RuntimeEnvironment.getApplication();
    }

    /** Opens settings from the home header's profile picture, for the user signed in last. */
    private Activity openSettings() throws Exception {
        // As the sign-in's caller does, the configuration is reloaded for the new account.
        GLConfigurationHolder.getInstance(app).forceRefresh(null);
        // Clicking the profile picture starts SettingsActivity, and nextStarted hands back that
        // intent so it can be launched.
        Activity home = Host.launch(NewHomeActivity.newIntent(app));
        home.findViewById(R.id.img_profile).performClick();
        return Host.launch(nextStarted(SettingsActivity.class));
    }

    /**
     * Returns the root view of the card fragment with this id on the settings activity. If no
     * fragment has the id, a NullPointerException follows.
     */
    private static View card(Activity settings, int id) {
        return settings.getFragmentManager().findFragmentById(id).getView();
    }

    /**
     * The view under root must exist and be a TextView, or this throws.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutCardOpensAbout() throws Exception {
        Host.signIn("cards-about@example.com", "pw123456", "Sam");
        Activity settings = openSettings();
        final View card = card(settings, R.id.card_about);
        // The card fills in after loading, so the test polls for up to 20000 ms until a click
        // listener is attached and the rating has text.
        Host.waitUntil(() -> card.hasOnClickListeners() && text(card, R.id.txtRating).length() > 0, 20000);
        assertEquals("Privileges, stories and contests near you.", text(card, R.id.textViewSummary));
        assertEquals("one hundred twenty five thousand", text(card, R.id.txtDownloads));
        assertEquals("4.3", text(card, R.id.txtRating));

        card.performClick();
        View about = Host.launch(nextStarted(AboutActivity.class)).getWindow().getDecorView();
        assertEquals("Privileges, stories and contests near you.", text(about, R.id.aboutTextView));
        assertEquals("support@127.0.0.1", text(about, R.id.contactTextView));
    }

    @Test
    public void notificationsCardOpensInboxWithoutExpired() throws Exception {
        long now = System.currentTimeMillis();
        // This deal is written eight days back, 8 × 86400000 = 691200000 ms before now. It is
        // expected to count as expired and to be left out of both the card and the inbox.
        NotificationObject.writeNotification(app, new NotificationObject(104, Entity.Type.DEAL, "Old protector", null, now - 8 * 86400000L));
        NotificationObject.writeNotification(app, new NotificationObject(101, Entity.Type.DEAL, "Free upsize", null, now));
        NotificationObject.writeNotification(app, new NotificationObject(501, Entity.Type.CONTEST, "Coffee photo", null, now));
        NotificationObject.writeNotification(app, new NotificationObject(201, Entity.Type.ARTICLE, "Story", null, now));
        NotificationObject.writeNotification(app, new NotificationObject(103, Entity.Type.DEAL, "Online sale", null, now));
        Host.signIn("cards-notes@example.com", "pw123456", "Sam");
        final View card = card(openSettings(), R.id.card_notifications);
        Host.waitUntil(() -> Host.texts(card).size() == 4, 20000); // the card itself listens from the start
        // Five notifications were written and one has expired. The card shows its heading plus the
        // three written last, newest first, so "Free upsize" is missing here but is among the
        // inbox's four rows.
        assertEquals(Arrays.asList("Notifications", "Online sale", "Story", "Coffee photo"), Host.texts(card));

        card.performClick();
        Activity inbox = Host.launch(nextStarted(MyNotifications.class));
        TextView barTitle = (TextView) inbox.getActionBar().getCustomView().findViewById(R.id.titleTextView);
        // Climbs from the title through its parents to the first view with a plain colour
        // background. The title's luminance must differ from that colour's by more than 0.5.
        View behind = barTitle;
        while (!(behind.getBackground() instanceof ColorDrawable)) behind = (View) behind.getParent();
        assertTrue("the bar's title reads", Math.abs(Color.luminance(barTitle.getCurrentTextColor())
                - Color.luminance(((ColorDrawable) behind.getBackground()).getColor())) > 0.5f);
        ListView list = (ListView) inbox.findViewById(R.id.notificationsListView);
        assertEquals(4, list.getAdapter().getCount());
        // Runs the main looper so the ListView lays out its rows before getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = (TextView) list.getChildAt(0).findViewById(R.id.titleTextView);
        assertEquals("Online sale", title.getText().toString());
        // Robolectric's legacy typeface shadow records the asset path the typeface was loaded
        // from, and that path is compared here.
        assertEquals("fonts/Roboto-Light.ttf", ((ShadowLegacyTypeface) Shadow.extract(title.getTypeface()))
                .getFontDescription().getFamilyName());
        list.getChildAt(0).performClick();
        // The first row is deal 103, and its id reaches DealActivity as a string extra.
        assertEquals("103", nextStarted(DealActivity.class).getStringExtra("itemid"));
    }

    @Test
    public void interestsCardEditsInterestsAndReloads() throws Exception {
        String email = "cards-interests@example.com";
        Host.signIn(email, "pw123456", "Sam");
        // Interests 1 to 6 are marked as chosen on the server before settings opens, so the card
        // starts with six icons.
        JSONArray six = new JSONArray();
        for (int id = 1; id <= 6; id++) {
            six.put(new JSONObject().put("id", id).put("interested", true));
        }
        Host.call("POST", "api/interests/", Host.login(email, "pw123456"), six);
        Activity settings = openSettings();
        final View card = card(settings, R.id.card_interests);
        final ViewGroup icons = (ViewGroup) card.findViewById(R.id.container_interests);
        Host.waitUntil(() -> icons.getChildCount() == 6, 20000);
        assertEquals("Food & Drink", icons.getChildAt(0).getContentDescription());
        assertEquals("Movies", icons.getChildAt(3).getContentDescription());
        assertEquals("+2", text(card, R.id.text_login));

        card.performClick();
        Intent pick = nextStarted(InterestActivity.class);
        List<Interest> passed = pick.getParcelableArrayListExtra("mDeal");
        // The picker is handed the full list of ten interests, not just the six that are chosen.
        assertEquals(10, passed.size());
        Activity interests = Host.launch(pick);
        for (int item : new int[]{R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6}) {
            interests.findViewById(item).performClick();
        }
        interests.findViewById(R.id.okTextView).performClick();
        // Pressing OK finishes the picker, and the test waits for that before reading its result
        // code.
        Host.waitUntil(interests::isFinishing, 10000);
        // Robolectric does not route the picker's result back by itself, so its result code is
        // passed to settings. After that the card is expected to reload to three icons and an
        // empty text_login.
        shadowOf(settings).receiveResult(pick, shadowOf(interests).getResultCode(), null);
        Host.waitUntil(() -> icons.getChildCount() == 3, 20000);
        assertEquals("Food & Drink", icons.getChildAt(0).getContentDescription());
        assertEquals("", text(card, R.id.text_login));
    }

    @Test
    public void dealsCardOpensRedemptionHistory() throws Exception {
        String email = "cards-deals@example.com";
        Host.signIn(email, "pw123456", "Sam");
        String token = Host.login(email, "pw123456");
        // Each deal's redemption is started with a POST, whose reply gives the redemption id, and
        // is then completed with a PUT on that id.
        for (long deal : new long[]{101, 103, 104}) {
            String rid = Host.call("POST", "api/privileges/" + deal + "/redemptions/?start_redemption=1", token, null).getString("rid");
            Host.call("PUT", "api/privileges/" + deal + "/redemptions/" + rid + "/", token, new JSONObject());
        }
        final View card = card(openSettings(), R.id.card_deals);
        // Seven texts are the heading plus a merchant name and a validity line for each of the
        // three redeemed deals.
        Host.waitUntil(() -> Host.texts(card).size() == 7, 20000);
        String valid = Host.texts(card).get(2);
        // The regex accepts May 17 or May 18, and the same validity text is then expected under
        // all three merchants.
        assertTrue(valid, valid.matches("Valid until May 1[78]"));
        assertEquals(Arrays.asList("My privileges", "Experience Store", valid, "Online Outfitters", valid,
                "Kopi Corner", valid), Host.texts(card));

        card.performClick();
        Activity history = Host.launch(nextStarted(MyPrivileges.class));
        final ListView list = (ListView) history.findViewById(R.id.privilegesListView);
        Host.waitUntil(() -> list.getAdapter() != null, 20000);
        // The adapter holds four rows for three redemptions, and the list also contains the "Past
        // redemptions (3)" label.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Past redemptions (3)", text(list, R.id.redemptionsTextView));
        // Lays out the rows so one can be clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // Row 2 is expected to open DealActivity with deal 103 as a Parcelable "deal" extra.
        list.getChildAt(2).performClick();
        Deal opened = nextStarted(DealActivity.class).getParcelableExtra("deal");
        assertEquals(103, opened.getId());
    }

    @Test
    public void debugCardShowsConfiguration() throws Exception {
        Host.signIn("cards-debug@example.com", "pw123456", "Sam");
        final View card = card(openSettings(), R.id.card_debug);
        // The card counts as filled once its first child group has rows.
        Host.waitUntil(() -> ((ViewGroup) ((ViewGroup) card).getChildAt(0)).getChildCount() > 0, 20000);
        List<String> rows = Host.texts(card);
        // Rows read as a label then its value, so each value is found one place after its label. A
        // missing label gives index -1, which reads row 0.
        assertEquals("cards-debug@example.com", rows.get(rows.indexOf("Account") + 1));
        assertEquals("no", rows.get(rows.indexOf("Anonymous?") + 1));
        assertEquals("Malaysia", rows.get(rows.indexOf("Country") + 1));
        // The app secret stays on the server: the package holds none and the card shows none.
        assertEquals(0, app.getResources().getIdentifier("facebook_app_secret", "string", app.getPackageName()));
        assertFalse(rows.contains("Facebook App Secret"));
    }
}
