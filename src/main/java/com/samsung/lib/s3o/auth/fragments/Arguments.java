package com.samsung.lib.s3o.auth.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.samsung.lib.s3o.internal.utils.Preconditions;
import com.samsung.lib.s3o.utils.UserApprovalRequest;

/**
 * Some utils to help out with Fragment {@link Bundle} args.
 */
public class Arguments {

  @SuppressWarnings("WeakerAccess")
  public static final String AUTH_TOKEN = "com.samsung.lib.s3o.auth.fragments.authToken";

  public static final String USER_APPROVAL_REQUEST = "com.samsung.lib.s3o.auth.fragments.userApprovalRequest";

  /**
   * Constructs a new bundle args builder.
   *
   * @return A new {@link Builder}.
   */
  public static Builder builder() {
    return new Builder(new Bundle());
  }

  /**
   * Attempts to extract the Auth token from the given args, failing if it is not present or empty.
   *
   * @param bundle The arguments to extract from.
   * @return A non-null auth token.
   */
  public static
  @NonNull
  String getAuthToken(Bundle bundle) {
    String authToken = bundle.getString(AUTH_TOKEN);
    // Rejects both a missing key and an empty string, so callers never get an empty token.
    return Preconditions.checkNotEmpty(authToken, AUTH_TOKEN + " was empty");
  }

  /**
   * Attempts to extract the approval request from the given args, failing if it is not present.
   *
   * @param bundle The arguments to extract from.
   * @return A non-null approval request.
   */
  public static
  @NonNull
  UserApprovalRequest getUserApprovalRequest(Bundle bundle) {
    UserApprovalRequest approvalRequest = bundle.getParcelable(USER_APPROVAL_REQUEST);
    // Fails when the key is missing or holds something other than the expected parcelable.
    return Preconditions.checkNotNull(approvalRequest, USER_APPROVAL_REQUEST + " was null");
  }

  /**
   * A builder class for fragment arguments that are related to login/account data.
   */
  public static class Builder {
    private final Bundle mArguments;

    /**
     * Create a new builder that is bound to an existing bundle.
     *
     * @param baseArguments The bundle that this builder operates on.
     */
    @SuppressWarnings("WeakerAccess")
    public Builder(Bundle baseArguments) {
      // Writes go straight into the given bundle, so changes show up in it without calling build.
      mArguments = baseArguments;
    }

    /**
     * Initializes the token as an argument.
     *
     * @param authToken The Concierge auth token.
     * @return this.
     */
    public Builder putAuthToken(String authToken) {
      mArguments.putString(AUTH_TOKEN, authToken);
      return this;
    }

    /**
     * Initializes the request as an argument.
     *
     * @param approvalRequest The approval data.
     * @return this.
     */
    public Builder putUserApprovalRequest(UserApprovalRequest approvalRequest) {
      mArguments.putParcelable(USER_APPROVAL_REQUEST, approvalRequest);
      return this;
    }

    /**
     * Retrieves the bundle containing all initialized arguments.
     *
     * @return A bundle of fragment arguments.
     */
    public Bundle build() {
      return mArguments;
    }
  }

  private Arguments() {
    // Guards against reflective construction; the class only holds static helpers.
    throw new AssertionError("no instances");
  }
}
