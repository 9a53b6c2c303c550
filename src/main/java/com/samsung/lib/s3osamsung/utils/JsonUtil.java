/*
 * Helpers for reading and writing org.json objects without throwing on the common missing or null
 * cases. Parsing tolerates empty or malformed text, writes map a Java null to JSONObject.NULL, and
 * dates travel as yyyy-MM-dd strings. optCalendar builds on optString, and putCalendar on
 * putNullable.
 */
package com.samsung.lib.s3osamsung.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    /**
     * Never returns null: null, empty and unparsable input all yield an empty object, so callers
     * cannot tell bad JSON from no JSON.
     */
    public static @NonNull JSONObject fromJsonString(@Nullable String jsonString) {
        JSONObject result;
        try {
            result = TextUtils.isEmpty(jsonString)
                    ? new JSONObject()
                    : new JSONObject(jsonString);
        } catch (JSONException e) {
            result = new JSONObject();
        }

        return result;
    }

    public static void putNullable(@NonNull JSONObject json,
                                   @NonNull String name,
                                   @Nullable Object value) {
        // Storing JSONObject.NULL keeps the key present with an explicit null, whereas put with a
        // Java null would remove the key.
        Object newValue = (value == null) ? JSONObject.NULL : value;
        try {
            json.put(name, newValue);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked; put raises it, for example, for a
            // NaN or infinite number.
            throw new RuntimeException(e);
        }
    }

    public static void putCalendar(@NonNull JSONObject json,
                                   @NonNull String name,
                                   @Nullable Calendar calendar) {
        if (calendar == null) {
            putNullable(json, name, JSONObject.NULL);
        } else {
            // Locale.US keeps the digits ASCII. The calendar's own time zone decides which day is
            // written, so the same instant can give different dates for calendars in different
            // zones.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dateFormat.setCalendar(calendar);
            putNullable(json, name, dateFormat.format(calendar.getTime()));
        }
    }

    public static String optString(@NonNull JSONObject json,
                                   @NonNull String name) throws JSONException {
        return optString(json, name, null);
    }

    public static String optString(@NonNull JSONObject json,
                                   @NonNull String name,
                                   @Nullable String fallback) throws JSONException {
        // A missing or JSON-null key gives the fallback; a present non-string value comes back in
        // its string form, e.g. 5 becomes "5".
        return json.has(name) && !json.isNull(name)
                ? json.optString(name, fallback)
                : fallback;
    }

    public static Calendar optCalendar(@NonNull JSONObject json,
                                       @NonNull String name) throws JSONException {
        try {
            Calendar result = null;
            // A missing, null or empty value returns null. Otherwise yyyy-MM-dd text becomes a UTC
            // calendar set to midnight of that day.
            if (json.has(name) && !json.isNull(name)) {
                String jsonValue = optString(json, name);
                if (!TextUtils.isEmpty(jsonValue)) {
                    TimeZone timeZone = TimeZone.getTimeZone("UTC");
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    dateFormat.setTimeZone(timeZone);
                    result = new GregorianCalendar(timeZone);
                    result.setTime(dateFormat.parse(jsonValue));
                }
            }
            return result;
        } catch (ParseException e) {
            // A malformed date surfaces as a JSONException, so callers handle one exception type.
            throw new JSONException(e.getMessage());
        }
    }
}
