/*
 * Starts screens outside the current activity: a store page for installing an app, the sharing
 * screen for a deal, contest or article, and plain links. forceUpdate chains a five-second timer
 * into installSource and then closes the calling activity.
 */
package com.samsung.galaxylife.fm.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;

import com.samsung.galaxylife.fm.sns.SharingActivity;
import com.samsung.galaxylife.models.Article;
import com.samsung.galaxylife.models.Contest;
import com.samsung.galaxylife.models.Deal;

import java.util.concurrent.TimeUnit;

public class UtilsActions {
    static final String TAG = "UtilsActions";

    public static void installSource(Context context, String source, String id) {

        try {
            String base = "market://details?id=";
            // Any source other than samsung keeps the Play Store base, so ("google", id) yields
            // the market details URI with that id appended. A null source throws here and, like a
            // device with no store app, ends up in the catch.
            if (source.equals("samsung")) {
                base = "samsungapps://ProductDetail/";
            }
            Intent i = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the store.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            i.setData(Uri.parse(base + id));
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startShareActivity(Activity activity, Deal deal, String viewType,
            String sharePlatform) {

        Intent shareIntent = SharingActivity.newIntent(activity, deal, viewType, sharePlatform);
        activity.startActivity(shareIntent);
    }

    public static void startShareActivity(Activity activity, Contest contest, String viewType,
            String sharePlatform) {

        Intent shareIntent = SharingActivity.newIntent(activity, contest, viewType, sharePlatform);
        activity.startActivity(shareIntent);
    }

    public static void startShareActivity(Activity activity, Article article, String viewType,
            String sharePlatform) {

        Intent shareIntent = SharingActivity.newIntent(activity, article, viewType, sharePlatform);
        activity.startActivity(shareIntent);
    }

    public static void goToLink(Context context, String link) {
        goToLink(context, Uri.parse(link));
    }

    public static void goToLink(Context context, Uri link) {
        // Nothing is caught here, so an ActivityNotFoundException for a link no app can open
        // reaches the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, link);
        context.startActivity(intent);
    }

    public static void forceUpdate(final Activity activity) {
        // Create this on a thread with a Looper, such as the main thread. The one-second ticks do
        // nothing; after five seconds, onFinish opens this app's Play Store page and finishes the
        // activity.
        CountDownTimer cdt = new CountDownTimer(TimeUnit.SECONDS.toMillis(5),
                TimeUnit.SECONDS.toMillis(1)) {

            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                UtilsActions.installSource(activity, "google", "com.samsung.galaxylife");
                cancel();
                activity.finish();
            }
        };
        cdt.start();
    }
}
