/*
 * Holds a string resource ID as the user-visible message and resolves it only when localizeMessage
 * is given Resources; until then getLocalizedMessage falls back to the Throwable's own message.
 */
package com.samsung.lib.s3o.auth.errors;

import android.content.res.Resources;
import android.support.annotation.StringRes;

/**
 * An exception that is expected to be shown to the user in some locale-specific way.
 */
public class UserFacingException extends Exception implements UserFacingMessage {

  private final @StringRes int mUserMessageRes;
  private String mUserMessage;

  public UserFacingException(@StringRes int userMessageRes) {
    mUserMessageRes = userMessageRes;
  }

  public UserFacingException(@StringRes int userMessageRes, Throwable throwable) {
    super(throwable);
    mUserMessageRes = userMessageRes;
  }

  @Override
  public void localizeMessage(Resources resources) {
    mUserMessage = resources.getString(mUserMessageRes);
  }

  @Override
  public String getLocalizedMessage() {
    // Before localizeMessage runs this yields the superclass message, which is null for the
    // single-argument constructor.
    return (mUserMessage != null) ? mUserMessage : super.getLocalizedMessage();
  }
}
