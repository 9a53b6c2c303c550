package com.samsung.lib.s3o.auth.errors;

import android.support.annotation.NonNull;

import com.samsung.lib.s3o.errors.ChinchillaError;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * A classification of errors that might occur during an authentication request.
 *
 * @see ChinchillaError
 */
public class RequestException extends Exception {

  /**
   * One of the defined error codes.
   */
  @ErrorCode
  public final int errorCode;

  /**
   * Internal error/Indeterminate error.
   *
   * <p>Used for any server response that is not classified otherwise.
   */
  public static final int INTERNAL_ERROR = 0x3;

  /**
   * Invalid credentials.
   *
   * <p>The provided credentials were insufficient for a user account to be accessed.
   */
  public static final int UNAUTHORIZED = 0x7;

  /**
   * Invalid identification.
   *
   * <p>The request was rejected as bad or its target was not found.
   */
  public static final int INVALID_IDENTIFICATION = 0x8;

  /**
   * Kept only in source, so the int constants are not checked at runtime; any int can reach the
   * constructors.
   */
  @Retention(RetentionPolicy.SOURCE)
  public @interface ErrorCode {

  }

  public RequestException(@ErrorCode int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public RequestException(@ErrorCode int errorCode, Throwable cause) {
    // The message is copied from the cause, so it is null when the cause has none; a null cause
    // throws here.
    super(cause.getMessage(), cause);
    this.errorCode = errorCode;
  }

  public RequestException(@ErrorCode int errorCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  /**
   * Create a new exception corresponding to the {@link ChinchillaError}.
   * @param error The chinchilla error to reference.
   * @return A new exception wrapping the error given.
   */
  @NonNull
  public static RequestException fromChinchillaError(ChinchillaError error) {
    @ErrorCode
    final int errorCode;
    // 400/404 become INVALID_IDENTIFICATION, 401/403 become UNAUTHORIZED, and any other status,
    // including 5xx, becomes INTERNAL_ERROR.
    switch (error.getStatusCode()) {
      case 400:
      case 404:
        errorCode = INVALID_IDENTIFICATION;
        break;
      case 401:
      case 403:
        errorCode = UNAUTHORIZED;
        break;
      default:
        errorCode = INTERNAL_ERROR;
    }
    // The original error stays as the cause, so the full response can still be reached from it.
    return new RequestException(errorCode, error.getStatusMessage(), error);
  }
}
