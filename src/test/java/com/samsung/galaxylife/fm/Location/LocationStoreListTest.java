/*
 * Checks the list of stores opened from a deal's map. The device position is set near one store, a
 * marker tap opens the list, and the rows are built through the adapter to check names, order by
 * distance, and the intents started by the call, website and directions buttons. Directions is
 * tried twice: first with no maps app installed, where a dialog leads to its store page, then with
 * a maps package registered that resolves the navigation intent, which is then started itself. The
 * DealActivityTest helpers set the position, tap a marker and take the started intent.
 */
package com.samsung.galaxylife.fm.Location;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.samsung.galaxylife.DealActivity;
import com.samsung.galaxylife.DealActivityTest;
import com.samsung.galaxylife.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// A phone's height: on Robolectric's 470dp screen only the first row fits, and the list's smooth scroll
// to a chosen row below it asks for a new frame on every frame, so idle() never returns.
@Config(qualifiers = "h640dp")
public class LocationStoreListTest {

    @Test
    public void storesAreListedNearestFirstAndEachActionFiresItsIntent() throws Exception {
        DealActivityTest.device(5.41, 100.33); // George Town
        Application app = RuntimeEnvironment.getApplication();
        Activity deal = Host.launch(DealActivity.newIntent(app, "101"));
        Host.waitUntil(() -> deal.findViewById(R.id.mapview).isShown(), 10000);
        DealActivityTest.tapMarker((MapView) deal.findViewById(R.id.mapview), 5.4148, 100.3371);
        Activity stores = Host.launch(DealActivityTest.started(LocationStoreList.class));

        ListView list = (ListView) stores.findViewById(R.id.storesListView);
        // Two stores for this deal, the nearer one first.
        assertEquals(2, list.getAdapter().getCount());
        // Rows are built straight from the adapter, so they are read even if the list has not laid
        // them out.
        View first = list.getAdapter().getView(0, null, list), row = list.getAdapter().getView(1, null, list);
        assertEquals("Georgetown", text(first, R.id.merchantTextView));
        // Distances under a kilometre show in metres and larger ones in whole kilometres, as 949m
        // here and 294km below show.
        assertEquals("949m", text(first, R.id.textViewDistance));
        assertEquals("Bukit Bintang", text(row, R.id.merchantTextView));
        assertEquals("294km", text(row, R.id.textViewDistance));

        row.findViewById(R.id.buttonCallStore).performClick();
        // toUri(0) compares action and data together, since Intent has no value equality.
        assertEquals(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+60 3 2141 0001")).toUri(0), Host.nextStarted(1000).toUri(0));
        row.findViewById(R.id.textViewWebsite).performClick();
        assertEquals("http://127.0.0.1:8765/web/kopi.html", Host.nextStarted(1000).getDataString());

        // Without Google Maps, Directions offers its Play Store page.
        row.findViewById(R.id.buttonNavigateStore).performClick();
        // The dialog's OK leads to the maps app's page in the store.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
        assertEquals("market://details?id=com.google.android.apps.maps", Host.nextStarted(1000).getDataString());

        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // Both the package and an activity resolving the navigation intent are registered, so the
        // intent has a handler to go to.
        shadowOf(app.getPackageManager()).installPackage(maps);
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=3.1466,101.711"))
                .setPackage(maps.packageName);
        ResolveInfo navigator = new ResolveInfo();
        navigator.activityInfo = new android.content.pm.ActivityInfo();
        navigator.activityInfo.packageName = maps.packageName;
        navigator.activityInfo.name = "Navigator";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(navigation, navigator);
        row.findViewById(R.id.buttonNavigateStore).performClick();
        // With a handler present, Directions starts the navigation intent directly and shows no
        // dialog.
        assertEquals(navigation.toUri(0), Host.nextStarted(1000).toUri(0));
    }

    /**
     * Reads a row's text view; the cast fails if the id names another kind of view.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
