/*
 * Keeps one process-wide Volley RequestQueue running on an OkHttp client, plus the static account
 * and auth token used to build that client. Each client build adds EndOfLifeInterceptor, adds
 * GLAuthorizationInterceptor when an account is stored, and replaces the shared queue with one on
 * the new client. getRequestQueueWithConfig first looks up the current account and blocks for its
 * token, and returns null when no client results.
 */
package com.samsung.galaxylife.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.samsung.galaxylife.http.GLAuthorizationInterceptor;
import com.samsung.galaxylife.http.OkHttpStack;
import com.samsung.galaxylife.s3o.http.EndOfLifeInterceptor;
import com.samsung.galaxylife.s3o.http.S3OUtil;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class RequestUtil {
	private static RequestQueue mRequestQueue = null;
	public static String CHINCHILLA_CLIENT_ID;
	private static Account mAccount;
	private static String mAuthToken;
	private static OkHttpClient GLClient;

	/**
	 * Lazily creates the queue; usually already set if a buildOkHttpClient call happened first.
	 */
	public static synchronized RequestQueue getRequestQueue(Context context) {
		if (mRequestQueue == null) {
			if (GLClient == null) {
				GLClient = buildOkHttpClient(context);
			}
			mRequestQueue = Volley.newRequestQueue(context, new OkHttpStack(GLClient));
		}
		return mRequestQueue;
	}

	/**
	 * Blocks while the account and token are fetched; returns null without caching anything, so a
	 * later call retries the lookup.
	 */
	public static synchronized RequestQueue getRequestQueueWithConfig(Context context) {
		if (mRequestQueue == null) {
			if (GLClient == null) {
				GLClient = buildOkHttpClientWithConfig(context);
			}

			if(GLClient == null) {
				return null;
			} else {
				mRequestQueue = Volley.newRequestQueue(context, new OkHttpStack(GLClient));
			}
		}
		return mRequestQueue;
	}

	/**
	 * Each call replaces both GLClient and mRequestQueue, so requests added afterwards go through
	 * the new interceptors.
	 */
	public static synchronized OkHttpClient buildOkHttpClient(Context context) {
		GLClient = new OkHttpClient();

		GLClient.interceptors().add(new EndOfLifeInterceptor(context));
		// Without a stored account, the client has only the end-of-life interceptor.
		if (mAccount != null) {
			final Context applicationContext = context.getApplicationContext();
			AccountManager accountManager = AccountManager.get(applicationContext);
			GLAuthorizationInterceptor authorizationInterceptor = new GLAuthorizationInterceptor(context,
					accountManager, mAccount);
			if (mAuthToken != null) {
				authorizationInterceptor.setAuthToken(mAuthToken);
			}
			GLClient.interceptors().add(authorizationInterceptor);
		}

		mRequestQueue = Volley.newRequestQueue(context, new OkHttpStack(GLClient));

		return GLClient;
	}

	/**
	 * Stores the account and token in statics so later rebuilds through the one-argument form keep
	 * authorization.
	 */
	public static synchronized OkHttpClient buildOkHttpClient(Context context, Account account, String authToken) {
		mAccount = account;
		mAuthToken = authToken;

		return buildOkHttpClient(context);
	}

	/**
	 * The first call builds the client and queue if needed.
	 */
	public static void execute(Context context, Request request) {
		RequestQueue queue = getRequestQueue(context);
		queue.add(request);
	}

	public static void setChinchillaClientId(String chinchillaClientId) {
		CHINCHILLA_CLIENT_ID = chinchillaClientId;
	}

	public static String getChinchillaClientId() {
		return CHINCHILLA_CLIENT_ID;
	}

	public static String getAuthToken() {
		return mAuthToken;
	}

	/**
	 * Returns null when there is no current account or no token, or when any exception occurs. The
	 * only exception is an ExecutionException whose cause is not an Exception (an Error), which is
	 * rethrown wrapped in RuntimeException.
	 */
	private static OkHttpClient buildOkHttpClientWithConfig(Context context) {
		try {
			AccountManager accountManager = AccountManager.get(context);
			Pair<Account, Boolean> accountInfo = S3OUtil
					.getCurrentAccountInfo(context).get();
			String authToken = null;
			Account account = accountInfo.first;

			if (account != null) {
			    authToken = blockingGetAuthToken(accountManager, account);
				if (authToken != null) {
					return buildOkHttpClient(context, account, authToken);
				}
			}
		} catch (ExecutionException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof Exception) {
			} else {
				throw new RuntimeException(cause);
			}
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * notifyAuthFailure is false, so a token needing user interaction comes back null and is
	 * turned into OperationCanceledException.
	 */
	private static String blockingGetAuthToken(@NonNull AccountManager accountManager, @NonNull Account account)
			throws AuthenticatorException, OperationCanceledException, IOException {
		String authToken = accountManager.blockingGetAuthToken(account, "default", false);
		if (authToken == null) {
			throw new OperationCanceledException("User interaction required");
		} else {
			return authToken;
		}
	}
}
