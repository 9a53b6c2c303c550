/*
 * Builds the PUT request that sends a device JSON document to the devices endpoint, with the S3O
 * JSON media type, a client token header and an Accept-Language value taken from the default
 * locale.
 */
package com.samsung.galaxylife.s3o.http;

import android.text.TextUtils;

import com.samsung.galaxylife.util.RequestUtil;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.util.Locale;

public class PutDeviceRequest {

    public static Request getRequest(String deviceJson, final HttpUrl baseUrl) {

        Request.Builder requestBuilder = new Request.Builder()
                .url(baseUrl.resolve("/api/devices/"))
                .put(RequestBody.create(S3OHttpUtil.MEDIA_TYPE_S3O_JSON, deviceJson))
                .header("Accept-Language", localeValue())
                .header("Accept", S3OHttpUtil.MEDIA_TYPE_S3O_JSON.toString())
                .header("X-Client-Authorization", "Token " + RequestUtil.CHINCHILLA_CLIENT_ID);

        return requestBuilder.build();
    }

    /**
     * Example: en_US gives "en-US", a locale without a country gives just the language, and an
     * empty language falls back to "en".
     */
    private static String localeValue() {
        // Get the default locale
        Locale locale = Locale.getDefault();
        if (locale == null) {
            locale = Locale.ENGLISH;
        }

        // Format for Accept-Language header
        String value = locale.getLanguage();

        if (TextUtils.isEmpty(value)) {
            value = "en";
        }

        String country = locale.getCountry();
        if (!TextUtils.isEmpty(country)) {
            value += "-" + country;
        }

        return value;
    }
}
