/*
 * Adds an account auth token to OkHttp requests and shares one token fetch across calls.
 * getAuthToken hands out a Future that runs AccountManager.blockingGetAuthToken on the AsyncTask
 * pool, and intercept waits on it, sets the Authorization header and sends the request. On a 401
 * the used token is invalidated, which drops the cached Future, so the next getAuthToken starts a
 * fresh fetch for the single retry. mAuthTokenFuture is read without a lock but is replaced only
 * inside synchronized (this).
 */
package com.samsung.galaxylife.http;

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

import org.json.JSONException;
import org.json.JSONObject;

public class GLAuthorizationInterceptor implements Interceptor
{
    /**
     * Turns a token failure into a synthetic 418 response instead of an IOException; the body is
     * the throwable's message, or "Unknown error" when there is none or it is empty.
     */
    @NonNull
    private static Response authenticatorErrorResponse(Request request, Throwable t)
    {
        String reason = t != null ? t.getMessage() : null;
        if (TextUtils.isEmpty(reason))
            reason = "Unknown error";
        return new Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_0)
                .code(418)
                .message("S3O Authenticator Error")
                .body(ResponseBody.create(MediaType.parse("text/plain; charset=utf-8"), reason))
                .build();
    }

    private Context mContext;

    private final AccountManager mAccountManager;
    private final Account mAccount;
    private volatile Future<String> mAuthTokenFuture;

    public GLAuthorizationInterceptor(@NonNull Context context, @NonNull AccountManager accountManager, @NonNull Account account)
    {
        mContext = context;
        mAccountManager = accountManager;
        mAccount = account;
    }

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        Response res;
        String authHeader;
        Request request = chain.request();
        authHeader = request.header("Authorization");
        // A caller-set Authorization header is sent as is, with no analytics and no retry.
        if(!TextUtils.isEmpty(authHeader)) {
            res = chain.proceed(request);
        } else {
            try {
                // Blocks until the shared fetch ends; a failed fetch throws ExecutionException,
                // which becomes a 418 below.
                String authToken = getAuthToken().get();
                res = chain.proceed(authorizedRequest(request, authToken));
                if (!res.isSuccessful() && res.code() != 304 && res.code() != 409) {
                    LocalyticsUtil.trackNetworkServiceError(mContext, res);
                }

                if (res.code() == 401) {
                    // Without a device id every 401 gets one retry, and the retried response is
                    // returned whatever its code.
                    if(TextUtils.isEmpty(request.header("X-Device-ID"))) {
                        invalidateAuthToken(authToken);
                        authToken = getAuthToken().get();
                        res = chain.proceed(authorizedRequest(request, authToken));
                    }else {
                        int code = 0;

                        // Requests carrying a device id report the reason in the body's error_code
                        String detachedJsonString = res.body().string();
                        // A body can be read only once, so the response is rebuilt around the read
                        // string for the caller.
                        res = res.newBuilder().body(ResponseBody.create(res.body().contentType(), detachedJsonString)).build();
                        JSONObject errorBody = new JSONObject(detachedJsonString);
                        // No error_code leaves code at 0, so only an explicit 401 retries and any
                        // other value returns this 401; a body that is not a JSON object gives a
                        // 418.
                        if (errorBody.has("error_code"))
                            code = errorBody.getInt("error_code");

                        switch (code) {
                            case 401:
                                // Fetch a fresh token, then retry
                                invalidateAuthToken(authToken);
                                String newAuthToken = getAuthToken().get();
                                res = chain.proceed(authorizedRequest(request, newAuthToken));
                                break;
                        }
                    }
                }
            } catch (InterruptedException e) {
                res = authenticatorErrorResponse(request, e);
            } catch (ExecutionException e) {
                res = authenticatorErrorResponse(request, e.getCause());
            } catch (JSONException e) {
                res = authenticatorErrorResponse(request, e);
            }
        }
        return res;
    }

    @SuppressWarnings("ConstantConditions")
    @NonNull
    public Account getAccount()
    {
        return mAccount;
    }

    @Nullable
    public String peekAuthToken()
    {
        // Only a fetch that finished normally yields a token, so this never blocks on an in-flight
        // fetch.
        Future<String> future = mAuthTokenFuture;
        if (future == null || !future.isDone() || future.isCancelled()) {
            return null;
        }
        try {
            return future.get();
        } catch (InterruptedException | ExecutionException e) {
            return null;
        }
    }

    @NonNull
    public Future<String> getAuthToken()
    {
        // The unlocked read returns a fetch that is still running or that yielded a token; a
        // failed or cleared one falls through to a new fetch.
        Future<String> future = mAuthTokenFuture;
        // Avoid synchronization if possible
        if (isReusable(future)) return future;
        synchronized (this) {
            // In case someone else could have already init'd it
            if (isReusable(mAuthTokenFuture)) return mAuthTokenFuture;
            future = createAuthTokenFuture();
            //noinspection NonAtomicOperationOnVolatileField
            mAuthTokenFuture = future;
        }
        return future;
    }

    /** A fetch that is missing, or done without a token (it failed), is not reused. */
    private boolean isReusable(Future<String> future) {
        return future != null && !(future.isDone() && peekAuthToken() == null);
    }

    public void setAuthToken(@NonNull final String authToken)
    {
        // The task runs here, so the Future is already done and peekAuthToken returns the token at
        // once; an earlier fetch is replaced without being cancelled.
        FutureTask<String> future = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception
            {
                return authToken;
            }
        });
        future.run();
        synchronized (this) {
            mAuthTokenFuture = future;
        }
    }

    public void clearAuthToken()
    {
        synchronized (this) {
            if (mAuthTokenFuture != null) {
                mAuthTokenFuture.cancel(true);
                mAuthTokenFuture = null;
            }
        }
    }

    public void invalidateAuthToken(@NonNull String authToken)
    {
        synchronized (this) {
            // Only the token still cached is dropped. Example: two requests get 401 with token A;
            // the first clears the cache and invalidates A, and the second finds the cache empty
            // or holding a newer token, so it leaves it alone.
            boolean clear = authToken.equals(peekAuthToken());
            if (clear) {
                clearAuthToken();
                mAccountManager.invalidateAuthToken(mAccount.type, authToken);
            }
        }
    }

    @NonNull
    private Future<String> createAuthTokenFuture()
    {
        FutureTask<String> future = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception
            {
                // A null token becomes an exception, so waiters get ExecutionException rather than
                // a null token.
                String token = mAccountManager.blockingGetAuthToken(mAccount, "default", false);
                if (token == null)
                    throw new IllegalStateException("auth token is null");
                return token;
            }
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(future);
        return future;
    }

    private Request authorizedRequest(Request request, String authToken) throws ExecutionException, InterruptedException
    {
        // header() replaces any existing value; token abc gives "Token abc".
        return request.newBuilder().header("Authorization", "Token " + authToken).build();
    }
}
