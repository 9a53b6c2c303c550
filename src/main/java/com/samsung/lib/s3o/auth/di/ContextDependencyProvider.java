/*
 * Hands out an AccountManager and a WhitelistValidator, both looked up from the single context
 * given at construction; this class keeps no instance of either and performs the lookup again on
 * each call.
 */
package com.samsung.lib.s3o.auth.di;

import android.accounts.AccountManager;
import android.content.Context;

import com.samsung.lib.s3o.auth.utils.WhitelistValidator;

@SuppressWarnings("WeakerAccess")
public class ContextDependencyProvider {

	private final Context mContext;


	public ContextDependencyProvider(Context applicationContext) {
		mContext = applicationContext;
	}


	public AccountManager provideAccountManager() {
		return AccountManager.get(mContext);
	}


	public WhitelistValidator provideWhitelistValidator() {
		return WhitelistValidator.get(mContext);
	}

}
