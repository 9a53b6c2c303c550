package com.samsung.lib.s3o.auth.errors;

import android.content.res.Resources;

/**
 * Interface for a <i>Throwable</i> that is expected to be shown to the user in some
 * locale-specific way.
 */
public interface UserFacingMessage {

  /**
   * Binds specific {@link Resources} so that the message will respond to locale changes.
   *
   * <p>This method should be called <strong>before</strong> any calls to {@link #getLocalizedMessage()}
   * are made, and should be called every time a different {@link Resources} is provided.
   *
   * @param resources The {@link Resources} object that corresponds to the current locale.
   */
  void localizeMessage(Resources resources);

  /**
   * Implementations may return null when no message was ever set or localized.
   */
  CharSequence getLocalizedMessage();

}
