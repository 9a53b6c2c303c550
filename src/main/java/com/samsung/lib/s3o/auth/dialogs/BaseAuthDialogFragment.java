/*
 * Base for provider sign-in dialogs. Subclasses report an account name and access token through
 * complete(name, token), which stores both before finishing the task. Subclasses also supply their
 * client id and provider name.
 */
package com.samsung.lib.s3o.auth.dialogs;

import android.os.Bundle;

public abstract class BaseAuthDialogFragment extends BaseTaskDialogFragment {
	private static final String ARG_STALE_TOKEN = "BaseAuthDialogFragment.staleToken";

	private String mAccessToken;
	private String mAccountName;


	protected void complete(String accountName, String accessToken) {
		mAccountName = accountName;
		mAccessToken = accessToken;
		complete();
	}


	/**
	 * Creates the arguments bundle when none exists yet, so the stale token always has a bundle to
	 * go into.
	 */
	public void addStaleTokenArgument(String authToken) {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
			setArguments(args);
		}
		args.putString(ARG_STALE_TOKEN, authToken);
	}


	protected String getStaleToken() {
		Bundle args = getArguments();
		return args != null ? args.getString(ARG_STALE_TOKEN) : null;
	}


	public String getAccountName() {
		return mAccountName;
	}


	public String getAccessToken() {
		return mAccessToken;
	}


	public abstract String getClientId();


	public abstract String getProvider();

}
