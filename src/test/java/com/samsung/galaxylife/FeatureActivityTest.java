/*
 * Robolectric test that opens the feature screen for article 202 on a freshly started app with the
 * terms accepted. It waits until the YouTube player has cued a video, then checks the article text
 * and recommended deals. Finally it checks that the last recommended row starts the deal screen
 * with itemid 102.
 */
package com.samsung.galaxylife;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeatureActivityTest {

    @Test
    public void openedByIdShowsTheArticleCuesItsVideoAndOpensARecommendedDeal() throws Exception {
        Host.freshStart();
        Host.termsAccepted();
        final Activity feature = Host.launch(FeatureActivity.newIntent(RuntimeEnvironment.getApplication(), "202"));
        final YouTubePlayerView player = (YouTubePlayerView) feature.findViewById(R.id.youtube_view);
        // The video is cued only after the article loads, so the cued id is polled for up to 20
        // seconds.
        Host.waitUntil(() -> player.getPlayer().getCuedVideoId() != null, 20000);

        assertEquals("aqz-KE-bpKQ", player.getPlayer().getCuedVideoId());
        assertEquals("Film night", ((TextView) feature.findViewById(R.id.title)).getText().toString());
        assertEquals("Press play.", ((TextView) feature.findViewById(R.id.main_text)).getText().toString().trim());
        ViewGroup deals = (ViewGroup) feature.findViewById(R.id.recommended_privileges_container);
        assertEquals(View.VISIBLE, deals.getVisibility());
        assertTrue(Host.texts(deals).contains("Cinema Seven: 1 + 1 tickets"));

        // The last child of the container is the row expected to hold deal 102.
        deals.getChildAt(deals.getChildCount() - 1).findViewById(R.id.recommended_row_button).performClick();
        Intent deal = Host.nextStarted(1000);
        assertEquals(DealActivity.class.getName(), deal.getComponent().getClassName());
        assertEquals("102", deal.getStringExtra("itemid"));
    }
}
