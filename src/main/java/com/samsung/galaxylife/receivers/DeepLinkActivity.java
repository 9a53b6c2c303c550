/*
 * Turns an incoming VIEW link into a screen: getType(Intent) classifies the link by host, query
 * and path, dispatchIntent starts the matching activity, and onCreate then finishes at once. Links
 * on other hosts, links with no data and non-VIEW actions come out INVALID and open the splash
 * screen. Rebate links open the home screen with the target URL as an extra. Entity links build a
 * stack of home then the entity screen, so Back returns home.
 */
package com.samsung.galaxylife.receivers;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.samsung.galaxylife.NewHomeActivity;
import com.samsung.galaxylife.SplashActivity;
import com.samsung.galaxylife.models.Entity;

import java.util.List;

/**
 * Receives all deep links to the app.
 */
public class DeepLinkActivity extends Activity {

    /**
     * Only a VIEW intent with data on one of the two accepted hosts can yield a type other than
     * INVALID; the host check is exact, so any subdomain other than www is rejected.
     */
    public static Entity.Type getType(@NonNull Intent intent) {

        Entity.Type type;
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            final Uri data = intent.getData();

            if (data == null) {
                type = Entity.Type.INVALID;
            } else {
                String host = data.getHost();
                // getHost can return null for a relative or opaque URI, which is not ours.
                if ("deals-portal.example".equals(host)
                        || "www.deals-portal.example".equals(host)) {

                    // Using different url styles
                    //  1. /link2rebates?url=http://...
                    //  2. ?url=http://...
                    //  3. /link2rebates/http://...
                    if (data.getQuery() != null && data.getQuery().contains("url")) {

                        //  1. or 2.
                        type = Entity.Type.REBATE;
                    } else {
                        //  3. and other styles
                        type = getType(data);
                    }

                } else {
                    type = Entity.Type.INVALID;
                }
            }
        } else {
            type = Entity.Type.INVALID;
        }

        return type;
    }

    /**
     * Tries the "item" query parameter first, and the path only when that parameter is missing or
     * shorter than two characters. Example: ?item=e226417 gives fromChar('e'); /link2app/e226417
     * gives the same letter from the second path segment; /link2rebates/anything gives REBATE.
     * Fewer than two path segments, or an unknown first segment, gives INVALID.
     */
    private static Entity.Type getType(Uri data) {
        Entity.Type type;

        final String query = data.getQueryParameter("item");
        if (query != null && query.length() >= 2) {
            // URL: ?item=e226417
            char first = Character.toLowerCase(query.charAt(0));
            type = Entity.Type.fromChar(first);
        } else {
            final List<String> paths = data.getPathSegments();
            if (paths != null && paths.size() >= 2) {
                if (paths.get(0).equals("link2rebates")) {  // New rebates url
                    type = Entity.Type.REBATE;
                } else if (paths.get(0).equals("link2app")) {   // Any other url
                    char first = Character.toLowerCase(paths.get(1).charAt(0));
                    type = Entity.Type.fromChar(first);
                } else {    // Start splash for any thing else
                    type = Entity.Type.INVALID;
                }
            } else {
                type = Entity.Type.INVALID;
            }
        }
        return type;
    }

    public void dispatchIntent(Context context, Intent intent) {

        Uri uri;
        switch (getType(intent)) {
            case INVALID:
                context.startActivity(SplashActivity.newInstance((context)));
                break;
            case REBATE:
                uri = intent.getData();
                String url = uri.getQueryParameter("url");

                if (url == null) {
                    String path = uri.getPath();
                    if (path == null || !path.startsWith("/link2rebates/")) {
                        context.startActivity(SplashActivity.newInstance((context)));
                        break;
                    }
                    // Url is encoded in path, not a query parameter: all after "/link2rebates/"
                    // with its query, since its own slashes split it into path segments.
                    url = path.substring("/link2rebates/".length())
                            + (uri.getEncodedQuery() == null ? "" : "?" + uri.getEncodedQuery());
                }

                Intent i = NewHomeActivity.newIntent(context);
                i.putExtra("DEEPLINK_URL", url);
                startActivity(i);
                break;
            default:
                uri = intent.getData();
                String it = uri.getQueryParameter("item");
                // Needs two characters at least, as getType does: one type letter plus an id.
                if (it != null && it.length() >= 2) {
                    // URL: ?item=e226417
                    char first = Character.toLowerCase(it.charAt(0));
                    // Entity.getItemId gets the whole parameter, type letter included, and the
                    // type comes from its lowercased first letter.
                    Intent entity = Entity.newIntent(context,
                            Entity.getItemId(it),
                            Entity.Type.fromChar(first));

                    // Home goes first so the entity screen opens on top of it and Back returns
                    // home rather than leaving the app.
                    Intent home = NewHomeActivity.newIntent(context);
                    TaskStackBuilder.create(context)
                            .addNextIntent(home)
                            .addNextIntent(entity)
                            .startActivities();
                } else {
                    // Using a different style of url
                    //      /link2app/[event, redeem, etc... ]/XXXXXX
                    List<String> paths = uri.getPathSegments();
                    // Reached only when getType took its path route with link2app first, so at
                    // least two segments exist; the first letter of the second segment picks the
                    // type.
                    char first = Character.toLowerCase(paths.get(1).charAt(0));

                    Intent entity = Entity.newIntent(context,
                            Entity.getItemId(paths.get(1).substring(0)),
                            Entity.Type.fromChar(first));

                    Intent home = NewHomeActivity.newIntent(context);
                    TaskStackBuilder.create(context)
                            .addNextIntent(home)
                            .addNextIntent(entity)
                            .startActivities();
                }
        }
    }

    /**
     * Dispatches the link and finishes at once, so no UI shows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dispatchIntent(this, getIntent());
        finish();
    }
}
