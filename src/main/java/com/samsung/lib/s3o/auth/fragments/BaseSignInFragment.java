/*
 * Runs an email-and-password sign-in form and tracks it with analytics events. Sign in validates
 * both fields, starts an auth-attempt event and shows a SignInTaskFragment, whose completion,
 * error or cancel callbacks come back through the task listener methods. Success hands the task's
 * account data to the subclass's onSignIn. Errors go to field messages, to the email verification
 * screen, or to an alert. A viewed event runs from onStart until an onStop that is not a
 * configuration change.
 */
package com.samsung.lib.s3o.auth.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.dialogs.BaseTaskDialogFragment;
import com.samsung.lib.s3o.auth.dialogs.SignInTaskFragment;
import com.samsung.lib.s3o.auth.utils.AccountData;
import com.samsung.lib.s3o.auth.utils.AlertUtils;
import com.samsung.lib.s3o.auth.utils.ErrorUtils;
import com.samsung.lib.s3o.auth.utils.FormUtils;
import com.samsung.lib.s3o.errors.ChinchillaError;
import com.samsung.lib.s3o.internal.utils.TypefaceUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared functionality for Fragments that display a "Sign-in" form for users.
 */
public abstract class BaseSignInFragment extends AbstractAuthFlowFragment
    implements BaseTaskDialogFragment.Listener {

  private static final String EVENT_AUTH_ATTEMPT = "authAttempt";

  static final String FRAG_ALERT = "SignInFragment.alert";
  static final String FRAG_TASK = "SignInFragment.task";

  private EditText mEmailInput;
  private EditText mPasswordInput;

  private HashMap<String, EditText> mFieldMap;

  private final View.OnClickListener mClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      final int id = v.getId();
      if (id == R.id.btn_sign_in) {
        doSiteLogin();
      } else if (id == R.id.btn_reset_password) {
        getAuthFlowControl().navigateTo(ResetPasswordFragment.newInstance());
      }
    }
  };

  @Override
  public void onViewCreated(View root, Bundle state) {
    super.onViewCreated(root, state);
    // Get input views
    mEmailInput = (EditText) FormUtils.findInputById(root, R.id.edit_email, FormUtils.NOT_EMPTY);
    mPasswordInput = (EditText) FormUtils.findInputById(root, R.id.edit_password, FormUtils.NOT_EMPTY);

    // Handle button clicks
    root.findViewById(R.id.btn_sign_in).setOnClickListener(mClickListener);
    root.findViewById(R.id.btn_reset_password).setOnClickListener(mClickListener);

    // Typefaces for secondary text
    TypefaceUtil.setTypeface(root, "fonts/Montserrat-Light.ttf", R.id.s3o_text_title);
    TypefaceUtil.setTypeface(root, "fonts/Montserrat-Regular.ttf", R.id.edit_email,
        R.id.edit_password, R.id.btn_sign_in, R.id.btn_reset_password);
    TypefaceUtil.setTypeface(root, "fonts/Montserrat-Bold.ttf", R.id.s3o_text_by_concierge);

    // Assign the map for error visibility
    mFieldMap = new HashMap<>();
    // These keys are matched against the server's error JSON by showFieldErrors in
    // onTaskDialogError.
    mFieldMap.put("email", mEmailInput);
    mFieldMap.put("password", mPasswordInput);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Start the viewed event unless one is already running
    if (!hasEvent(EVENT_VIEWED)) {
      // The hasEvent check avoids restarting the timer when onStart runs again after a
      // configuration change, because onStop left the event running.
      getEvent(EVENT_VIEWED).setSubmissionPending().startDurationBucketed();
    }
  }

  @Override
  public void onStop() {
    // On a configuration change the viewed event stays in the store, so its duration continues in
    // the recreated fragment. Otherwise it is removed, stopped and tagged with the screen name,
    // e.g. "Link Accounts Viewed".
    if (!getActivity().isChangingConfigurations()) {
      // Keep the event running across configuration changes
      popEvent(EVENT_VIEWED)
          .stopDurationBucketed()
          .tag(getScreenName() + " Viewed");
    }
    super.onStop();
  }

  /**
   * Request to authenticate with the entered username/password.
   */
  private void doSiteLogin() {
    boolean valid = true;

    // valid starts true and is ANDed, so any failing input blocks the request.
    valid &= FormUtils.validateInputs(mEmailInput, mPasswordInput);

    if (valid) {
      String username = mEmailInput.getText().toString();
      String password = mPasswordInput.getText().toString();

      boolean anonymous = false;

      // Opened here and popped by the completion, error or cancel callback for the
      // SignInTaskFragment shown below.
      getEvent(EVENT_AUTH_ATTEMPT)
          .countAttempt()
          .setSubmissionPending()
          .setAuthProvider("email")
          .setRequestorApp(getConfiguration().getRequesterPackageName())
          .startChinchillaRequest();

      AccountData authAccountData = new AccountData();
      authAccountData.name = username;
      authAccountData.secret = password;
      authAccountData.anonymous = anonymous;

      // Shown against this fragment, which receives the result through the
      // BaseTaskDialogFragment.Listener methods below.
      SignInTaskFragment.create(username, password)
          .show(this, FRAG_TASK);
    }
  }

  @Override
  public void onTaskDialogCompleted(BaseTaskDialogFragment fragment) {
    if (fragment instanceof SignInTaskFragment) {
      SignInTaskFragment signInTask = (SignInTaskFragment) fragment;

      popEvent(EVENT_AUTH_ATTEMPT)
          .stopChinchillaRequest()
          .setSubmissionSuccess()
          .tagAuthAttempt();
      getEvent(EVENT_VIEWED).setSubmissionSuccess();

      // The account comes from the task's result, and the subclass decides what to do with it.
      onSignIn(signInTask.getSignInData());
    }
  }

  @Override
  public void onTaskDialogError(BaseTaskDialogFragment taskFragment, Throwable error) {

    if (taskFragment instanceof SignInTaskFragment) {
      popEvent(EVENT_AUTH_ATTEMPT)
          .setSubmissionFailure(error)
          .tagAuthAttempt();
      getEvent(EVENT_VIEWED).setSubmissionFailure(error);

      if (error instanceof ChinchillaError) {
        ChinchillaError chinError = (ChinchillaError) error;
        JSONObject errorJson = chinError.getErrorBody();

        // Field errors take priority: when any are shown, no alert or navigation follows.
        if (ErrorUtils.showFieldErrors(mFieldMap, errorJson)) {
          // Field errors were shown on the inputs
          return;
        }

        if (errorJson != null && errorJson.has("non_field_errors")) {
          JSONArray errorArray = errorJson.optJSONArray("non_field_errors");
          // Only the first non-field error is compared, and it must match the server text exactly.
          final String errorMessage = errorArray.optString(0);
          final String emailError = "E-mail is not verified.";

          // An unverified email sends the user to the verification screen for the entered address
          // instead of showing an alert.
          if (errorMessage.equals(emailError)) {
            String email = mEmailInput.getText().toString();
            AuthFlowControl authFlowControl = getAuthFlowControl();
            authFlowControl.navigateTo(EmailVerificationFragment.newInstance(email));
            return;
          }
        }
      }
    }

    // Reached for tasks other than the sign-in task, for errors that are not ChinchillaError, and
    // for server errors not handled above.
    AlertUtils.alertTaskError(this, error, FRAG_ALERT);
  }

  @Override
  public void onTaskDialogCancelled(BaseTaskDialogFragment fragment) {
    if (fragment instanceof SignInTaskFragment) {
      // A cancel only tags the attempt; the viewed event is left unchanged.
      popEvent(EVENT_AUTH_ATTEMPT).tagAuthAttempt(); // Tag event because it was cancelled
      AlertUtils.toastTaskCanceled(fragment);
    }
  }

  /**
   * Called with the task's account data after a successful sign-in; AccountExistsFragment, for
   * example, passes it to addAccount.
   */
  protected abstract void onSignIn(AccountData accountData);
}
