// Stand-in for the Appboy SDK's custom event properties: a plain map of the values added.
package com.appboy.models.outgoing;

import java.util.HashMap;
import java.util.Map;

public class AppboyProperties {

    private final Map<String, Object> mProperties = new HashMap<>();

    public void addProperty(String key, String value) {
        mProperties.put(key, value);
    }

    public void addProperty(String key, long value) {
        mProperties.put(key, value);
    }

    public Object getProperty(String key) {
        return mProperties.get(key);
    }
}
