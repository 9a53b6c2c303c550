/*
 * Turns login data into a device account. It fetches the current user's profile from the server
 * with the given auth token and fills the account name from the returned username. It then asks
 * AccountManager to add an account of type com.samsung.s3o with those credentials. The
 * AccountManager callback run() finishes the task with the new Account, fails it when no name or
 * type comes back, or cancels it when the operation is cancelled.
 */
package com.samsung.lib.s3o.auth.dialogs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.samsung.lib.s3o.auth.S3OAuthUtils;
import com.samsung.lib.s3o.auth.utils.AccountData;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAccountTaskFragment extends RequestTaskFragment implements AccountManagerCallback<Bundle> {
	private static final String ARG_ACCOUNT_DATA = "ProfileTaskFragment.accountData";

	private AccountData mAccountData;
	private AccountManager mAccountManager;
	private Account mAccount;


	/**
	 * The auth token goes through the builder into the base request arguments. The whole
	 * AccountData is stored under this class's own key rather than the base class key, which is
	 * why getAccountData is overridden to read from it.
	 */
	public static AddAccountTaskFragment from(@NonNull AccountData accountData) {
		AddAccountTaskFragment fragment = new AddAccountTaskFragment.Builder<>(new AddAccountTaskFragment())
			.setAuthToken(accountData.authToken)
			.build();
		fragment.getArguments().putParcelable(ARG_ACCOUNT_DATA, accountData);
		return fragment;
	}


	public Account getAccount() {
		return mAccount;
	}


	@Override
	public AccountData getAccountData() {
		return mAccountData;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both fields are set before super.onCreate because the base onCreate immediately builds
		// the callback that uses them and enqueues the request.
		mAccountManager = AccountManager.get(getContext());
		mAccountData = getArguments().getParcelable(ARG_ACCOUNT_DATA);
		super.onCreate(savedInstanceState);
	}


	@Override
	protected Request createRequest(ChinchillaClient client) {
		return client.buildS3ORequest("/api/users/me/", getAuthToken()).build();
	}


	@Override
	protected Callback createCallback() {
		return new AbstractJsonCallback() {
			@Override
			protected void onSuccess(JSONObject json) throws JSONException {
				if (json == null) {
					fail("Empty profile returned");
					return;
				}
				mAccountData.name = json.getString("username");

				// The add-account step runs only if the task was not cancelled or failed while the
				// profile request was in flight.
				if (isOngoing()) {
					Bundle data = S3OAuthUtils.buildAddLoginAccountOptions(
						mAccountData.name,
						mAccountData.secret,
						mAccountData.authToken,
						mAccountData.provider,
						null
					);
					mAccountManager.addAccount(
						"com.samsung.s3o",
						"default",
						new String[]{"login"},
						data,
						null,
						AddAccountTaskFragment.this,
						null
					);
				}
			}
		};
	}


	@Override
	public void run(AccountManagerFuture<Bundle> future) {
		try {
			Bundle result = future.getResult();
			String name = result.getString(AccountManager.KEY_ACCOUNT_NAME);
			String type = result.getString(AccountManager.KEY_ACCOUNT_TYPE);
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type)) {
				fail(new Exception("No account returned"));
				return;
			}
			mAccount = new Account(name, type);
			complete();
		}
		catch (OperationCanceledException e) {
			cancel();
		}
		catch (IOException | AuthenticatorException e) {
			fail(e);
		}
	}
}
