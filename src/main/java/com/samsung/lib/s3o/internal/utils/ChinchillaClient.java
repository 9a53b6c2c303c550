/*
 * Builds and sends HTTP requests to the Chinchilla service over OkHttp and reads its JSON replies.
 * The create factories parse the base URL, set timeouts and, in debug mode, add a logging
 * interceptor. Callers then start requests with buildS3ORequest, which adds the locale, accept,
 * client token and optional requester headers, and run them with newCall. The static helpers turn
 * a Map into an S3O JSON body and turn a response body back into a JSONObject, closing it as they
 * go.
 */
package com.samsung.lib.s3o.internal.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.samsung.lib.s3o.S3OConfiguration;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class ChinchillaClient {

    static final String TAG = "ChinchillaClient";

    /**
     * S3O media type.
     */
    public static final MediaType MEDIA_TYPE_S3O = MediaType.parse(
            "application/vnd.mscsea.s3o+json; version=1.0");

    /**
     * Shared by every call made through this client, so the timeouts and interceptor set in create
     * apply to all of them.
     */
    private final OkHttpClient mHttpClient;
    private final HttpUrl mBaseUrl;
    /**
     * Sent as the X-Client-Authorization token on every request built here.
     */
    private final String mClientId;
    /**
     * May be null; the X-Requestor-Id header is then left off.
     */
    private final String mRequesterId;

    ChinchillaClient(@NonNull OkHttpClient httpClient, @NonNull HttpUrl baseUrl,
                     @NonNull String chinchillaClientId, @Nullable String requesterId) {
        mHttpClient = httpClient;
        mBaseUrl = baseUrl;
        mClientId = chinchillaClientId;
        mRequesterId = requesterId;
    }

    public static ChinchillaClient create(S3OConfiguration configuration) {
        return create(configuration, null);
    }

    /**
     * Takes the URL, client id and debug flag from the configuration and leaves the rest to the
     * four-argument factory.
     */
    public static ChinchillaClient create(S3OConfiguration configuration, String requesterId) {
        return create(configuration.getChinchillaUrl(),
                configuration.getChinchillaClientId(),
                requesterId,
                configuration.isDebug());
    }

    public static ChinchillaClient create(String chinchillaUrl, String chinchillaClientId) {
        return create(chinchillaUrl, chinchillaClientId, null, false);
    }

    /**
     * HttpUrl.parse gives null for a string it cannot parse; the client is still built, and the
     * null first matters when buildS3ORequest resolves a path against it.
     */
    public static ChinchillaClient create(String chinchillaUrl, String chinchillaClientId,
                                          String requesterId, boolean debug) {
        final HttpUrl baseUrl = HttpUrl.parse(chinchillaUrl);
        final OkHttpClient httpClient = new OkHttpClient();

        // Connect waits up to 10 s, sending a request up to 5 s, and reading a response up to 20
        // s.
        httpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        httpClient.setWriteTimeout(5, TimeUnit.SECONDS);
        httpClient.setReadTimeout(20, TimeUnit.SECONDS);

        // Added to the application interceptors, so the logger sees each call once, before OkHttp
        // follows redirects or retries.
        if (debug) {
            httpClient.interceptors().add(new LoggingInterceptor());
        }
        return new ChinchillaClient(httpClient, baseUrl, chinchillaClientId, requesterId);
    }

    @Nullable
    public static JSONObject parseJson(Response response) throws IOException, JSONException  {
        return parseJson(response.body());
    }

    /**
     * Yields null when the body is absent or not JSON, and throws JSONException when a JSON body
     * is malformed.
     */
    @Nullable
    public static JSONObject parseJson(@Nullable ResponseBody body)
            throws IOException, JSONException {
        final String jsonString = readJsonString(body);
        return jsonString == null ? null : new JSONObject(jsonString);
    }

    /**
     * Reads a JSON response body as a string and closes {@code body}.
     *
     * @param body response body
     * @return response body as a string, or null if there is no body or it is not JSON
     */
    @Nullable
    public static String readJsonString(@Nullable ResponseBody body) throws IOException {
        if (body != null) {
            try {
                MediaType contentType = body.contentType();
                // Any subtype holding "json" counts: for this client's media type the subtype is
                // "vnd.mscsea.s3o+json", which matches, as does plain "json".
                if (contentType != null && contentType.subtype().contains("json")) {
                    return body.string();
                }
            } finally {
                // Runs on every path, so a non-JSON body is closed too and cannot be read again
                // after this call.
                body.close();
            }
        }
        return null;
    }

    /**
     * The map becomes a JSON object whose UTF-8 text is sent with the S3O media type, version 1.0.
     */
    public static RequestBody createBody(Map parameters) {
        JSONObject bodyJson = new JSONObject(parameters);
        return RequestBody.create(MEDIA_TYPE_S3O, ByteString.encodeUtf8(bodyJson.toString()));
    }

    /**
     * Builds an Accept-Language value from the default locale: French in Canada gives "fr-CA", a
     * locale with no country gives only the language such as "de", and an empty language becomes
     * "en".
     */
    private static String getLocaleValue() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            locale = Locale.US;
        }

        String language = locale.getLanguage();
        if (language.length() == 0) {
            language = "en";
        }

        String country = locale.getCountry();
        if (country.length() != 0) {
            language = language + '-' + country;
        }
        return language;
    }

    public OkHttpClient getHttpClient() {
        return mHttpClient;
    }

    public String getClientId() {
        return mClientId;
    }

    public HttpUrl getBaseUrl() {
        return mBaseUrl;
    }

    public Call newCall(Request request) {
        return mHttpClient.newCall(request);
    }

    /**
     * The path is resolved against the base URL, so a relative path is joined to it and an
     * absolute URL replaces it. Each header call replaces any earlier value under that name, so
     * callers can override these on the returned builder.
     */
    public Request.Builder buildS3ORequest(String url) {
        final Request.Builder builder = new Request.Builder()
                .header("Accept-Language", getLocaleValue())
                .header("Accept", MEDIA_TYPE_S3O.toString())
                .header("X-Client-Authorization", "Token " + mClientId)
                .url(mBaseUrl.resolve(url));

        if (mRequesterId != null) {
            builder.header("X-Requestor-Id", "Token " + mRequesterId);
        }
        return builder;
    }

    /**
     * Same as the one-argument form, with the user token added as the Authorization header.
     */
    public Request.Builder buildS3ORequest(String url, String authToken) {
        return buildS3ORequest(url)
                .header("Authorization", "Token " + authToken);
    }

    /**
     * Logs each request as a curl command at debug level, and its URL, connection and
     * token-redacted headers at verbose level, then logs the response code, headers and elapsed
     * time.
     */
    public static class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {

            final Request request = chain.request();

            // Timing starts before the log calls, so the reported milliseconds include the time
            // spent logging the request.
            long t1 = System.nanoTime();
            Log.d(TAG, "> " + curlRequest(request));

            Log.v(TAG, String.format(">>> Sending request %s on %s%n%s",
                    request.url(), chain.connection(), redactHeaders(request.headers())));

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();

            // The nanosecond difference divided by 1e6 gives milliseconds, for example 12,345,678
            // ns prints as 12.3ms.
            Log.v(TAG, String.format("<<< Received response for %s in %.1fms%nHTTP %d%n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.code(),
                    response.headers()));

            return response;
        }

        // Hides token values so they do not end up in the log.
        private static Headers redactHeaders(Headers headers) {
            // set replaces every value under the name, and only headers already present are
            // touched, so no placeholder header is added to a request that lacked it.
            Headers.Builder builder = headers.newBuilder();
            for (String name : new String[] {"Authorization", "X-Client-Authorization"}) {
                if (headers.get(name) != null) {
                    builder.set(name, "<redacted>");
                }
            }
            return builder.build();
        }

        /**
         * Rebuilds the request as a one-line curl command: method, body and its content type,
         * every header after redaction, then the URL in double quotes.
         */
        private static String curlRequest(Request request) {
            StringBuilder builder = new StringBuilder();
            builder.append("curl -i -X '").append(request.method()).append("'");

            RequestBody body = request.body();
            if (body != null) {
                try {
                    // The body is written into a separate in-memory buffer for the log; if that
                    // fails the command is logged without its -d part.
                    Buffer buffer = new Buffer();
                    body.writeTo(buffer);
                    String json = buffer.readUtf8().replaceAll("\"", "\\\"");
                    builder.append(" -d '").append(json).append("'");
                } catch (IOException e) {
                    Log.v(TAG, "!!! Unable include request body in curl command");
                }
                builder.append(" -H 'Content-Type: ").append(body.contentType().toString())
                        .append("'");
            }

            Headers headers = redactHeaders(request.headers());
            for (String name : headers.names()) {
                for (String value : headers.values(name)) {
                    builder.append(" -H '").append(name).append(": ").append(value).append("'");
                }
            }

            return builder.append(" \"").append(request.urlString()).append("\"").toString();
        }
    }
}
