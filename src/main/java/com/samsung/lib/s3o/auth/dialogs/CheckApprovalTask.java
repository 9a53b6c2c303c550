/*
 * Checks on the server which parts of a user approval request are already satisfied. For each item
 * the request asks for, the future built in onCreateFuture asks the metadata manager to check
 * either tc_version against the requested terms version or email_opt for a latest value of
 * subscribed. The check uses the requester client id and the auth token from the arguments. After
 * the task completes, getCheckedRequest copies the original request and drops each item that the
 * result shows as approved.
 */
package com.samsung.lib.s3o.auth.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.samsung.lib.s3o.S3OMetadataManager;
import com.samsung.lib.s3o.auth.S3OAuthConfiguration;
import com.samsung.lib.s3o.auth.fragments.Arguments;
import com.samsung.lib.s3o.concurrent.ListenableFuture;
import com.samsung.lib.s3o.internal.utils.Preconditions;
import com.samsung.lib.s3o.utils.UserApprovalRequest;

public class CheckApprovalTask extends AbstractFutureTaskFragment<Bundle> {
	@NonNull
	public static CheckApprovalTask create(String authToken, UserApprovalRequest request) {
		CheckApprovalTask fragment = new CheckApprovalTask();
		fragment.setArguments(
			Arguments.builder()
				.putAuthToken(authToken)
				.putUserApprovalRequest(request)
				.build()
		);
		return fragment;
	}


	@NonNull
	@Override
	protected ListenableFuture<Bundle> onCreateFuture() {
		S3OAuthConfiguration configuration = getConfiguration();
		Bundle args = getArguments();

		UserApprovalRequest request = Arguments.getUserApprovalRequest(args);

		// An empty requester client id is rejected by the precondition check before any request is
		// made.
		String requesterId = Preconditions.checkNotEmpty(
			configuration.getRequesterClientId(),
			"empty requester id"
		);
		String authToken = Arguments.getAuthToken(args);
		String baseUrl = configuration.getChinchillaUrl();
		S3OMetadataManager.MetadataCheckBuilder check = new S3OMetadataManager.MetadataCheckBuilder();
		if (request.isTermsRequested()) {
			check.checkContainsValue("tc_version", request.getTermsVersion());
		}
		if (request.isEmailRequested()) {
			check.checkLatestValue("email_opt", "subscribed");
		}

		return S3OMetadataManager.create(requesterId, authToken, baseUrl)
			.checkMetadata(check.build());
	}


	@NonNull
	public UserApprovalRequest getCheckedRequest() {
		// getResult throws unless the check future has finished, so call this only after the task
		// has completed.
		Bundle result = getResult();

		UserApprovalRequest originalRequest = Arguments.getUserApprovalRequest(getArguments());
		UserApprovalRequest.Builder checkedRequest = originalRequest.buildUpon();

		// remove approval requests that are already approved
		if (originalRequest.isTermsRequested() && result.containsKey("tc_version")) {
			checkedRequest.requestTermsApproval(null);
		}
		if (originalRequest.isEmailRequested() && result.getBoolean("email_opt", false)) {
			checkedRequest.requestEmailApproval(false);
		}

		return checkedRequest.build();
	}
}
