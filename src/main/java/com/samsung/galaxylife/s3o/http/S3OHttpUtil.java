/*
 * Builds the OkHttp client for the S3O API and reads response bodies from it. buildClient also
 * stores the API base URL in the static BASE_URL, which stays null until the first call, and
 * chains the interceptors in a fixed order. readSuccessBody returns a successful body as text and
 * turns an error body into a ChinchillaError.
 */
package com.samsung.galaxylife.s3o.http;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.samsung.lib.s3o.S3O;
import com.samsung.lib.s3o.errors.ChinchillaError;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

public class S3OHttpUtil {
    public static final String API_VERSION = "1.0";

    public static final MediaType MEDIA_TYPE_S3O_JSON = MediaType.parse(
            "application/vnd.mscsea.s3o+json; version=" + API_VERSION);
    public static final MediaType MEDIA_TYPE_IMAGE_PNG = MediaType.parse("image/png");
    public static HttpUrl BASE_URL;

    @NonNull
    public static OkHttpClient buildClient(
            @NonNull final Context contextForLogging,
            @NonNull final Account account,
            @NonNull final String chinchillaClientToken,
            @Nullable final String chinchillaAuthToken,
            boolean logRequests) {
        // Overwritten on each call from the current configuration.
        BASE_URL = HttpUrl.parse(S3O.getConfiguration(contextForLogging).getChinchillaUrl());

        final Context appContext = contextForLogging.getApplicationContext();
        final AccountManager accountManager = AccountManager.get(appContext);

        AuthorizationInterceptor authorizationInterceptor =
                new AuthorizationInterceptor(contextForLogging, accountManager, account);
        // With a token already known, the first request skips the AccountManager fetch.
        if (chinchillaAuthToken != null) {
            authorizationInterceptor.setAuthToken(chinchillaAuthToken);
        }

        OkHttpClient okHttpClient = new OkHttpClient();
        // Application interceptors run in the order added: the end-of-life check comes first and
        // can answer without the others, and logging, when on, comes last and sees the request
        // with its added headers.
        okHttpClient.interceptors().add(new EndOfLifeInterceptor(contextForLogging));
        okHttpClient.interceptors().add(new SimpleHeadersInterceptor(chinchillaClientToken));
        okHttpClient.interceptors().add(authorizationInterceptor);
        if (logRequests) {
            okHttpClient.interceptors().add(new LoggingInterceptor());
        }

        return okHttpClient;
    }

    @WorkerThread
    public static String readSuccessBody(Response response)
            throws IOException, ChinchillaError {
        final ResponseBody body = response.body();

        try {
            // The body is read before the status check so an error body can be parsed; finally
            // closes it on both paths.
            final String result = body.string();

            if (!response.isSuccessful()) {
                throw ChinchillaError.fromJsonString(response.code(), result);
            }

            return result;
        } finally {
            body.close();
        }
    }
}
