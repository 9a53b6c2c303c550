// Stand-in for the Appboy SDK entry point: keeps its users and custom events in memory and sends nothing.
package com.appboy;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.appboy.models.outgoing.AppboyProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Appboy {

    private static final String TAG = "Appboy";
    private static Appboy sInstance;

    private final Map<String, AppboyUser> mUsers = new HashMap<>();
    private final List<Pair<String, AppboyProperties>> mEvents = new ArrayList<>();
    // Until changeUser is called the attributes go to an anonymous user, as on a fresh install.
    private AppboyUser mCurrentUser = new AppboyUser(null);

    public static synchronized Appboy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Appboy();
        }
        return sInstance;
    }

    /**
     * A null id is stored like any other and makes a user apart from the first anonymous one,
     * whereas the Appboy SDK ignores a null or empty id.
     */
    public synchronized void changeUser(String userId) {
        AppboyUser user = mUsers.get(userId);
        if (user == null) {
            user = new AppboyUser(userId);
            mUsers.put(userId, user);
        }
        mCurrentUser = user;
    }

    public synchronized AppboyUser getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized void logCustomEvent(String eventName, AppboyProperties properties) {
        Log.d(TAG, "custom event " + eventName + " for user " + mCurrentUser.getUserId());
        mEvents.add(new Pair<>(eventName, properties));
    }

    /** The custom events logged so far, oldest first. */
    public synchronized List<Pair<String, AppboyProperties>> getLoggedEvents() {
        return new ArrayList<>(mEvents);
    }
}
