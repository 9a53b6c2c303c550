/*
 * Helpers for reading and writing org.json objects. Writers store Java null as JSONObject.NULL and
 * calendars as "yyyy-MM-dd" text. Readers treat a missing key and an explicit JSON null alike,
 * returning the default or null, and optCalendar parses the same date pattern back in UTC.
 */
package com.samsung.lib.s3o.internal.utils;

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
     * Never throws: null, empty or malformed text each give an empty JSONObject.
     */
    public static JSONObject fromJsonString(String jsonString) {
        JSONObject json;
        try {
            json = TextUtils.isEmpty(jsonString) ? new JSONObject() : new JSONObject(jsonString);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Puts value to JSONObject under name key. If value is null,
     * puts {@link JSONObject#NULL}.
     *
     * @param obj {@link JSONObject} to add value.
     * @param key name for the value.
     * @param value value to store.
     */
    public static void putNullable(@NonNull JSONObject obj,
                                   @NonNull String key,
                                   @Nullable Object value) {
        value = value == null ? JSONObject.NULL : value;
        try {
            // put throws JSONException only for values org.json rejects, such as a NaN or infinite
            // double; that case surfaces here as a RuntimeException.
            obj.put(key, value);
        } catch (JSONException e) {
            // not expected for valid values, rethrown unchecked
            throw new RuntimeException(e);
        }
    }

    public static void putCalendar(@NonNull JSONObject obj,
                                   @NonNull String key,
                                   @Nullable Calendar calendar) {
        if (calendar == null) {
            putNullable(obj, key, JSONObject.NULL);
        } else {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // The formatter uses the calendar's own time zone, so the written day is the day as
            // that calendar sees it, not as UTC sees it.
            dateFormat.setCalendar(calendar);
            final String date = dateFormat.format(calendar.getTime());
            putNullable(obj, key, date);
        }
    }

    public static String optString(@NonNull JSONObject obj, @NonNull String key)
            throws JSONException {
        return optString(obj, key, null);
    }

    public static String optString(@NonNull JSONObject obj, @NonNull String key, @Nullable String defValue)
            throws JSONException {
        // org.json's optString turns an explicit JSON null into the text "null", so null values
        // are sent to defValue before that call.
        return obj.has(key) && !obj.isNull(key) ? obj.optString(key, defValue) : defValue;
    }

    /**
     * Gives null for a missing key, a JSON null or an empty string; otherwise parses "yyyy-MM-dd"
     * as midnight UTC, and text that does not match the pattern becomes a JSONException.
     */
    public static Calendar optCalendar(@NonNull JSONObject obj, @NonNull String key)
            throws JSONException {
        try {
            GregorianCalendar calendar = null;
            if (obj.has(key) && !obj.isNull(key)) {
                final String dateValue = optString(obj, key);
                if (!TextUtils.isEmpty(dateValue)) {
                    final TimeZone timeZone = TimeZone.getTimeZone("UTC");
                    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
                            Locale.US);
                    dateFormat.setTimeZone(timeZone);
                    calendar = new GregorianCalendar(timeZone);
                    calendar.setTime(dateFormat.parse(dateValue));
                }
            }
            return calendar;
        } catch (ParseException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
