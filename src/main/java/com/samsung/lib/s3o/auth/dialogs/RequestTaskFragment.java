/*
 * Base for tasks that make a single HTTP call to the server. onCreate builds a client from the
 * configuration, asks the subclass for the request and callback, and enqueues the call right away.
 * The Builder stores the account data, auth token and request parameters under prefixed argument
 * keys, and parameter keys carry a further param. prefix so bodyFromArguments can collect them.
 * AbstractJsonCallback parses a successful response as JSON for the subclass and turns any other
 * outcome into a task failure.
 */
package com.samsung.lib.s3o.auth.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.samsung.lib.s3o.auth.utils.AccountData;
import com.samsung.lib.s3o.errors.ChinchillaError;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.samsung.lib.s3o.internal.utils.Preconditions;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestTaskFragment extends BaseTaskDialogFragment {
	private static final String PREFIX = "RequestTaskFragment.";
	private static final String ARG_ACCOUNT_DATA = PREFIX + "accountData";
	private static final String ARG_AUTH_TOKEN = PREFIX + "authToken";
	private static final String ARG_PARAM_PREFIX = PREFIX + "param.";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ChinchillaClient client = getConfiguration().buildChinchillaClient();
		Request request = createRequest(client);
		Callback callback = createCallback();
		client.newCall(request).enqueue(callback);
	}


	protected abstract Request createRequest(ChinchillaClient client);


	protected abstract Callback createCallback();


	protected AccountData getAccountData() {
		return getArguments().getParcelable(ARG_ACCOUNT_DATA);
	}


	protected String getAuthToken() {
		return getArguments().getString(ARG_AUTH_TOKEN);
	}


	public String getStringParam(String name) {
		return getArguments().getString(ARG_PARAM_PREFIX + name);
	}

	/**
	 * Only keys with the parameter prefix are collected, with the prefix stripped: for example,
	 * argument RequestTaskFragment.param.email becomes body field email. The account data and auth
	 * token stay out of the body.
	 */
	protected RequestBody bodyFromArguments() {
		Bundle args = getArguments();
		HashMap<String, Object> requestParams = new HashMap<>(args.size());
		for (String key : args.keySet()) {
			if (key.startsWith(ARG_PARAM_PREFIX)) {
				String name = key.substring(ARG_PARAM_PREFIX.length());
				requestParams.put(name, args.get(key));
			}
		}
		return ChinchillaClient.createBody(requestParams);
	}

	public static class Builder<T extends RequestTaskFragment> {
		protected final Bundle mArgs = new Bundle();
		private final T mFragment;


		public Builder(@NonNull T fragment) {
			mFragment = fragment;
		}


		public Builder<T> setAccountData(@NonNull AccountData accountData) {
			Preconditions.checkNotNull(accountData, "account data cannot be null");
			mArgs.putParcelable(ARG_ACCOUNT_DATA, accountData);
			// A null token in the account data leaves any token already set untouched, instead of
			// failing the non-null check in setAuthToken.
			if (accountData.authToken != null) {
				setAuthToken(accountData.authToken);
			}
			return this;
		}


		public Builder<T> setAuthToken(@NonNull String authToken) {
			Preconditions.checkNotNull(authToken, "auth token cannot be null");
			mArgs.putString(ARG_AUTH_TOKEN, authToken);
			return this;
		}


		public Builder<T> setParam(@NonNull String name, @Nullable String value) {
			Preconditions.checkNotNull(name, "request parameter name cannot be null");
			mArgs.putString(ARG_PARAM_PREFIX + name, value);
			return this;
		}


		public Builder<T> setParam(@NonNull String name, boolean value) {
			mArgs.putBoolean(ARG_PARAM_PREFIX + name, value);
			return this;
		}


		/**
		 * Replaces any arguments the fragment already had with the builder's bundle.
		 */
		@NonNull
		public T build() {
			mFragment.setArguments(mArgs);
			return mFragment;
		}
	}


	public abstract class AbstractJsonCallback implements Callback {
		@Override
		public void onResponse(Response response) throws IOException {
			String body = ChinchillaClient.readJsonString(response.body());
			// A success status with a null body and any error status both go to fail, with a
			// ChinchillaError built from the status code and body.
			if (response.isSuccessful() && body != null) {
				try {
					onSuccess(new JSONObject(body));
				}
				catch (JSONException e) {
					// A body that is not a JSON object, or a JSONException thrown by the subclass,
					// fails the task.
					fail(e);
				}
			}
			else {
				fail(ChinchillaError.fromJsonString(response.code(), body));
			}
		}


		@Override
		public void onFailure(Request request, IOException e) {
			fail(e);
		}


		protected abstract void onSuccess(JSONObject json) throws JSONException;
	}
}
