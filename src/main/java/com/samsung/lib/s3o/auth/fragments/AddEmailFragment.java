/*
 * Submits an email address to be added to the account identified by an auth token given at
 * creation. onSubmit, called by the email verification form this class extends, builds an
 * AddEmailTask carrying the token and an email parameter and shows it. The task posts the
 * parameters to the add-email endpoint and completes on a successful JSON response.
 */
package com.samsung.lib.s3o.auth.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.samsung.lib.s3o.auth.dialogs.RequestTaskFragment;
import com.samsung.lib.s3o.internal.utils.ChinchillaClient;
import com.samsung.lib.s3o.internal.utils.Preconditions;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form that allows the user to add an email address to the account.
 */
public class AddEmailFragment extends EmailVerificationFragment {

  private static final String ARG_AUTH_TOKEN = "authToken";

  public static AddEmailFragment newInstance(@NonNull String authToken) {
    Bundle args = new Bundle();
    args.putString(ARG_AUTH_TOKEN, authToken);

    AddEmailFragment fragment = new AddEmailFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  protected void onSubmit(String email) {
    String authToken = getArguments().getString(ARG_AUTH_TOKEN);
    // A missing token fails here, before any request task is created.
    Preconditions.checkNotNull(authToken, "Auth token can't be null");

    AddEmailTask task = AddEmailTask.builder()
        .setAuthToken(authToken)
        .setParam("email", email)
        .build();
    task.show(this, "EmailVerificationFragment.task");
  }

  public static class AddEmailTask extends RequestTaskFragment {
    @SuppressWarnings("WeakerAccess")
    public static RequestTaskFragment.Builder<AddEmailTask> builder() {
      return new RequestTaskFragment.Builder<>(new AddEmailTask());
    }

    @Override
    protected Request createRequest(ChinchillaClient client) {
      // Posts the builder's parameters, here just the email, with the task's auth token passed to
      // the client's request builder.
      return client.buildS3ORequest("/api/accounts/add_email/", getAuthToken())
          .post(bodyFromArguments())
          .build();
    }

    @Override
    protected Callback createCallback() {
      return new AbstractJsonCallback() {
        @Override
        protected void onSuccess(JSONObject responseJson) throws JSONException {
          // The response body is not read; reaching onSuccess alone completes the task.
          complete();
        }
      };
    }
  }
}
