/*
 * Null-aware wrappers over org.json lookups that return null for a missing or JSON-null key
 * instead of throwing or supplying a default.
 */
package com.samsung.galaxylife.util;

import com.samsung.galaxylife.models.ModelFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    public static String getString(JSONObject object, String key) throws JSONException {
        if (object.isNull(key)) {
            return null;
        }
        return object.getString(key);
    }

    public static String optString(JSONObject object, String key) throws JSONException {
        if (object.isNull(key)) {
            return null;
        }
        return object.optString(key);
    }

    /**
     * Unlike the other helpers, a missing or non-array value yields a new empty array, so callers
     * can loop over the result without a null check.
     */
    public static JSONArray optJsonArray(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        if (array == null) {
            array = new JSONArray();
        }
        return array;
    }

    public static Double optDouble(JSONObject object, String key) throws JSONException {
        Double value = null;
        if (!object.isNull(key)) {
            // getDouble throws JSONException when the value cannot be read as a number.
            value = object.getDouble(key);
        }
        return value;
    }

    public static <T> T optJsonObject(JSONObject json, String key, ModelFactory.Base<T> factory) throws JSONException {
        T value = null;
        if (!json.isNull(key)) {
            // If the value is not an object, entry is null and the factory receives that null.
            JSONObject entry = json.optJSONObject(key);
            value = factory.fromJsonObject(entry);
        }
        return value;
    }

    public static String[] getStringArray(JSONArray array) {
        // Returns null rather than an empty array for null or empty input; non-string elements
        // come back in their string form.
        String[] result = null;
        if (array != null) {
            int count = array.length();
            if (count != 0) {
                result = new String[count];
                for (int i = 0; i < count; i++) {
                    result[i] = array.optString(i);
                }
            }
        }
        return result;
    }
}
