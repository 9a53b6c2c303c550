// Stand-in for the Facebook SDK's Graph request error.
package com.facebook;

public final class FacebookRequestError {

    private final FacebookException mException;

    FacebookRequestError(FacebookException exception) {
        mException = exception;
    }

    public FacebookException getException() {
        return mException;
    }
}
