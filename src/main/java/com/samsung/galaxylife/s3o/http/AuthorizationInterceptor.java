/*
 * Adds an "Authorization: Token ..." header to each OkHttp request that lacks one, using an
 * AccountManager token for one account. The token lives in one shared Future in mAuthTokenFuture:
 * getAuthToken reuses it while it is pending or holds a token, and otherwise starts a new
 * background fetch, so concurrent requests wait on one fetch. A 401 invalidates the token and
 * retries once with a fresh one. setAuthToken seeds a finished Future; clearAuthToken and
 * invalidateAuthToken drop it so the next request fetches again.
 */
package com.samsung.galaxylife.s3o.http;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.samsung.galaxylife.util.LocalyticsUtil;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class AuthorizationInterceptor implements Interceptor {

    private final AccountManager mAccountManager;
    private final Account mAccount;
    private Context mContext;

    /**
     * Volatile so the lock-free reads in getAuthToken and peekAuthToken see the latest Future
     * written under the lock.
     */
    private volatile Future<String> mAuthTokenFuture;

    /**
     * Turns a failed token fetch into a synthetic 418 response whose body is the exception
     * message, or "Unknown error" when that is null or empty, so callers get a response instead of
     * an exception.
     */
    @NonNull
    private static Response authenticatorErrorResponse(Request request,
                                                       Throwable ex) {
        String message = (ex != null) ? ex.getMessage() : null;

        if (TextUtils.isEmpty(message)) {
            message = "Unknown error";
        }

        return new Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_0)
                .code(418)
                .message("S3O Authenticator Error")
                .body(ResponseBody.create(
                        MediaType.parse("text/plain; charset=utf-8"), message))
                .build();
    }

    public AuthorizationInterceptor(@NonNull Context context,
                                    @NonNull AccountManager accountManager,
                                    @NonNull Account account) {
        mContext = context;
        mAccountManager = accountManager;
        mAccount = account;
    }

    @Override
    public Response intercept(final Interceptor.Chain chain) throws IOException {
        final Request request = chain.request();
        Response response;

        // If request already contains an Authorization header, do not
        // add again.
        if (!TextUtils.isEmpty(request.header("Authorization"))) {
            return chain.proceed(request);
        }

        try {
            // Blocks the calling OkHttp thread until the shared fetch finishes.
            final String authToken = getAuthToken().get();

            response = chain.proceed(authorizedRequest(request, authToken));
            if (!response.isSuccessful()) {
                LocalyticsUtil.trackNetworkServiceError(mContext, response);
            }
            // Only one retry: the second response is returned as is, even if it is also 401. The
            // first response has already been tracked as an error above.
            if (response.code() == 401) {
                // Token was rejected: drop it and retry once with a fresh one
                invalidateAuthToken(authToken);
                // invalidateAuthToken has just cleared the cached Future, so this normally starts
                // a new fetch from AccountManager.
                final String newAuthToken = getAuthToken().get();
                return chain.proceed(authorizedRequest(request, newAuthToken));
            }
        } catch (InterruptedException ie) {
            response = authenticatorErrorResponse(request, ie);
        } catch (ExecutionException ee) {
            // The cause is what the fetch threw, e.g. IllegalStateException("auth token is null"),
            // whose message becomes the response body.
            response = authenticatorErrorResponse(request, ee.getCause());
        }

        return response;
    }

    @NonNull
    public Account getAccount() {
        return mAccount;
    }

    /**
     * Never blocks: returns the token only if the current fetch has finished without failure or
     * cancellation, else null.
     */
    @Nullable
    public String peekAuthToken() {
        final Future<String> future = mAuthTokenFuture;
        String authToken = null;

        if (future != null && future.isDone() && !future.isCancelled()) {
            try {
                authToken = future.get();
            } catch (InterruptedException | ExecutionException ignored) {
            }
        }

        return authToken;
    }

    @NonNull
    public Future<String> getAuthToken() {
        // double-check idiom
        Future<String> result = mAuthTokenFuture;
        // Fast path without the lock; inside the lock the check is repeated, so only one thread
        // replaces a missing or failed fetch.
        if (!isReusable(result)) {
            synchronized (this) {
                if (isReusable(mAuthTokenFuture)) {
                    result = mAuthTokenFuture;
                } else {
                    mAuthTokenFuture = result = createAuthTokenFuture();
                }
            }
        }

        return result;
    }

    /** A fetch that is missing, or done without a token (it failed), is not reused. */
    private boolean isReusable(Future<String> future) {
        // A pending fetch counts as reusable, so callers share it; a cancelled one is done with no
        // token and is replaced.
        return future != null && !(future.isDone() && peekAuthToken() == null);
    }

    public void setAuthToken(@NonNull final String authToken) {
        // Create a task and complete it immediately so that it is already done
        // when handed to a getAuthToken() caller.
        final FutureTask<String> authTokenFuture = new FutureTask<>(
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        return authToken;
                    }
                });

        // Run immediately
        authTokenFuture.run();

        synchronized (this) {
            mAuthTokenFuture = authTokenFuture;
        }
    }

    public void clearAuthToken() {
        synchronized (this) {
            if (mAuthTokenFuture != null) {
                // cancel(true) interrupts a fetch still running on the pool, and nulling the field
                // makes the next getAuthToken start a new one.
                mAuthTokenFuture.cancel(true);
                mAuthTokenFuture = null;
            }
        }
    }

    public void invalidateAuthToken(@NonNull final String token) {
        synchronized (this) {
            // Acts only when the rejected token is still the cached one, so a token another thread
            // has already refreshed is kept. AccountManager.invalidateAuthToken removes it from
            // the account's cache, so the next blocking fetch does not return it again.
            if (token.equals(peekAuthToken())) {
                clearAuthToken();
                mAccountManager.invalidateAuthToken(mAccount.type, token);
            }
        }
    }

    @NonNull
    private Future<String> createAuthTokenFuture() {
        final FutureTask<String> authTokenTask = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String authToken = null;

                // We should be on a background thread.
                authToken = mAccountManager.blockingGetAuthToken(mAccount,
                        "default", false);

                if (authToken == null) {
                    throw new IllegalStateException("auth token is null");
                }

                return authToken;
            }
        });

        // blockingGetAuthToken must not run on the main thread, so the task runs on the shared
        // AsyncTask pool while callers wait on the Future.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(authTokenTask);

        return authTokenTask;
    }

    /**
     * Creates copy of a <code>Request</code> and adds the "Authorization" header with the
     * formatted <code>Token</code> value.
     *
     * @param request the original <code>Request</code>
     * @param token   the Chinchilla auth token
     * @return a new <code>Request</code> object with the "Authorization" header set
     */
    private Request authorizedRequest(Request request, final String token)
            throws ExecutionException, InterruptedException {
        return request.newBuilder()
                .header("Authorization",
                        "Token " + token)
                .build();
    }

}
