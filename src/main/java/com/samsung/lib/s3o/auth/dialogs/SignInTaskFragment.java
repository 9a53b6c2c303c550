/*
 * Posts the username and password to the login endpoint; on a JSON success response it stores the
 * returned key as the auth token on an AccountData built from the same name and password. create
 * puts the account data and form parameters into the fragment through the shared Builder.
 * createRequest captures that account data into mSignInData before the request runs, so the
 * callback has an object to write the token into before it calls complete.
 */
package com.samsung.lib.s3o.auth.dialogs;

import com.samsung.lib.s3o.auth.utils.AccountData;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInTaskFragment extends RequestTaskFragment {

    private AccountData mSignInData;

    public static SignInTaskFragment create(String accountName, String password) {
        AccountData accountData = new AccountData();
        accountData.name = accountName;
        accountData.secret = password;
        accountData.anonymous = false;

        return new Builder<>(new SignInTaskFragment())
                .setAccountData(accountData)
                .setParam("username", accountName)
                .setParam("password", password)
                .build();
    }

    public SignInTaskFragment() {
    }

    /**
     * Null until createRequest has run; authToken is filled only after a successful response.
     */
    public AccountData getSignInData() {
        return mSignInData;
    }

    @Override
    protected Request createRequest(ChinchillaClient chinchillaClient) {
        mSignInData = getAccountData();
        return chinchillaClient.buildS3ORequest("/api/accounts/login/").post(bodyFromArguments()).build();
    }

    @Override
    protected Callback createCallback() {
        return new AbstractJsonCallback() {
            @Override
            protected void onSuccess(JSONObject responseJson) throws JSONException {
                // getString throws when "key" is missing, so complete is not reached in that case.
                mSignInData.authToken = responseJson.getString("key");
                complete();
            }
        };
    }

}
