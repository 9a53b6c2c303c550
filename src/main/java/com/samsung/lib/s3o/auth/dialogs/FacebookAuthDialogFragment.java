/*
 * Signs the user in with Facebook and completes with the access token, plus the account's email
 * when email permission was granted. It reads the Facebook app id from manifest metadata,
 * initializes the SDK and reuses a current access token if one exists. Otherwise it starts a login
 * asking for email permission, and activity results reach the login callback through the callback
 * manager. A login cancel or error cancels or fails the task.
 */
package com.samsung.lib.s3o.auth.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collections;

import org.json.JSONObject;

public class FacebookAuthDialogFragment extends BaseAuthDialogFragment {
	private static final String PERMISSION_EMAIL = "email";
	private static final String METADATA_FB_APP_ID = "com.facebook.sdk.ApplicationId";

	private String mAppId;
	private CallbackManager mCallbackManager;

	final FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			onAccessToken(loginResult.getAccessToken());
		}

		@Override
		public void onCancel() {
			cancel();
		}


		@Override
		public void onError(FacebookException e) {
			fail(e);
		}
	};

	/**
	 * A missing metadata bundle leaves ai.metaData null; that NullPointerException is turned into
	 * the same IllegalStateException as an unknown package.
	 */
	private static String getApplicationId(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA);
			return ai.metaData.getString(METADATA_FB_APP_ID);
		}
		catch (PackageManager.NameNotFoundException | NullPointerException e) {
			throw new IllegalStateException("Must add metadata in the AndroidManifest: " + METADATA_FB_APP_ID);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context applicationContext = getContext().getApplicationContext();
		mAppId = getApplicationId(applicationContext);
		FacebookSdk.sdkInitialize(applicationContext);
		mCallbackManager = CallbackManager.Factory.create();
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			onAccessToken(accessToken);
		}
		else {
			LoginManager loginManager = LoginManager.getInstance();
			loginManager.registerCallback(mCallbackManager, mFacebookCallback);
			loginManager.logInWithReadPermissions(this, Collections.singleton(PERMISSION_EMAIL));
		}
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The registered login callback receives the login result only through this forwarding.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public String getClientId() {
		return mAppId;
	}


	@Override
	public String getProvider() {
		return "facebook";
	}

	private void onAccessToken(final AccessToken accessToken) {
		// Without email permission there is nothing to look up, so the task completes with a null
		// account name.
		if (!accessToken.getPermissions().contains(PERMISSION_EMAIL)) {
			complete(null, accessToken.getToken());
		}
		else {
			GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(JSONObject obj, GraphResponse response) {
					FacebookRequestError error = response.getError();
					if (error == null) {
						// optString returns an empty string when the email field is missing, so
						// the account name may be empty rather than null.
						String accountName = obj.optString("email");
						complete(accountName, accessToken.getToken());
					}
					else {
						fail(error.getException());
					}
				}
			});
			// Only the email field is requested from the me endpoint.
			Bundle params = new Bundle();
			params.putString("fields", "email");
			request.setParameters(params);
			request.executeAsync();
		}
	}

}
