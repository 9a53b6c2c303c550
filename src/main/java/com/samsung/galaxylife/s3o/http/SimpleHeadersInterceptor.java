/*
 * OkHttp interceptor that fills in Accept-Language, Accept and X-Client-Authorization on every
 * outgoing request, each only when the request lacks that header or has it empty, then passes the
 * rebuilt request down the chain.
 */
package com.samsung.galaxylife.s3o.http;

import android.text.TextUtils;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Locale;

/**
 * An {@link Interceptor} that adds a few values to the supplied
 * HTTP headers.
 *
 */
public class SimpleHeadersInterceptor implements Interceptor {
    private final String mClientTokenHeader;

    public SimpleHeadersInterceptor(String clientToken) {
        // Built once per interceptor; a token of "abc" gives the value "Token abc".
        mClientTokenHeader = "Token " + clientToken;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request oldRequest = chain.request();
        Request.Builder newRequest = oldRequest.newBuilder();

        // The original request is checked, so a caller that sets any of these headers itself keeps
        // its own value.
        if (TextUtils.isEmpty(oldRequest.header("Accept-Language"))) {
            newRequest.header("Accept-Language", localeValue());
        }

        if (TextUtils.isEmpty(oldRequest.header("Accept"))) {
            newRequest.header("Accept", S3OHttpUtil.MEDIA_TYPE_S3O_JSON.toString());
        }

        if (TextUtils.isEmpty(oldRequest.header("X-Client-Authorization"))) {
            newRequest.header("X-Client-Authorization", mClientTokenHeader);
        }

        return chain.proceed(newRequest.build());
    }

    /**
     * Builds a language tag from the default locale: en_US gives "en-US", and a locale with no
     * country, such as plain French, gives "fr". A missing locale or an empty language falls back
     * to "en".
     */
    private static String localeValue() {
        Locale currentLocale = Locale.getDefault();
        if (currentLocale == null) {
            currentLocale = Locale.ENGLISH;
        }
        String language = currentLocale.getLanguage();
        if (TextUtils.isEmpty(language)) {
            language = "en";
        }
        String country = currentLocale.getCountry();
        if (!TextUtils.isEmpty(country)) {
            language = language + "-" + country;
        }
        return language;
    }
}
