/*
 * Translates each Volley request into an OkHttp request on a per-call copy of the shared client
 * and runs it synchronously on the calling thread. The copy takes the request's timeout, and
 * headers, method and body are carried across. The status, every response header and the body
 * stream then go back to Volley as an HttpResponse.
 */
package com.samsung.galaxylife.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Volley HTTP stack that runs each request on the given OkHttp client, so the client's
 * interceptors (end of life, authorization) apply to every Volley request.
 */
public class OkHttpStack extends BaseHttpStack {

    /** HTTP method names indexed by Volley's Request.Method constants. */
    private static final String[] METHODS = {
            "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH"};

    /**
     * Shared base client; it is cloned for each request and never changed here.
     */
    private final OkHttpClient mClient;

    public OkHttpStack(OkHttpClient client) {
        mClient = client;
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // A copy shares the interceptors and connections but takes this request's timeout.
        OkHttpClient client = mClient.clone();
        // A 2500 ms Volley timeout sets the connect, read and write timeouts to 2500 ms each.
        int timeoutMs = request.getTimeoutMs();
        client.setConnectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        client.setReadTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        client.setWriteTimeout(timeoutMs, TimeUnit.MILLISECONDS);

        com.squareup.okhttp.Request.Builder builder = new com.squareup.okhttp.Request.Builder()
                .url(request.getUrl());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // header() replaces a value with the same name, so an additional header wins over the
        // request's own.
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        // Volley's method constant picks the name, so 1 gives POST.
        String method = METHODS[request.getMethod()];
        byte[] body = request.getBody();
        RequestBody requestBody = null;
        // OkHttp wants a body on POST, PUT and PATCH even when Volley has none, and none on GET
        // or HEAD (GL requests give every method an empty body).
        if (!method.equals("GET") && !method.equals("HEAD") && (body != null
                || method.equals("POST") || method.equals("PUT") || method.equals("PATCH"))) {
            // A PUT without a body sends an empty byte array tagged with the request's content
            // type; a DELETE sends a body only when Volley gives one.
            requestBody = RequestBody.create(MediaType.parse(request.getBodyContentType()),
                    body != null ? body : new byte[0]);
        }
        builder.method(method, requestBody);

        // Blocks the calling thread until the response arrives.
        Response response = client.newCall(builder.build()).execute();

        List<Header> headers = new ArrayList<>();
        Headers responseHeaders = response.headers();
        // Copied by index, so a header repeated in the response stays as separate entries.
        for (int i = 0; i < responseHeaders.size(); i++) {
            headers.add(new Header(responseHeaders.name(i), responseHeaders.value(i)));
        }
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            // A response without a body has no content to hand on.
            return new HttpResponse(response.code(), headers);
        }
        // The body is handed over as an open stream with the length the response declares; Volley
        // reads from it after this returns.
        return new HttpResponse(response.code(), headers, (int) responseBody.contentLength(),
                responseBody.byteStream());
    }
}
