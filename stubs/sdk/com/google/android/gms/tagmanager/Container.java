/*
 * Stand-in for Google Tag Manager's Container: the key/value pairs of a container, read here
 * from the app's default container resource (a JSON object).
 */
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public class Container {
    private final JSONObject mValues;

    Container(JSONObject values) {
        mValues = values;
    }

    /** The value for the key, or "" when the container has none. */
    public String getString(String key) {
        return mValues.optString(key, "");
    }
}
