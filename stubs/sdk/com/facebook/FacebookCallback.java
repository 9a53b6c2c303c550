// Stand-in for the Facebook SDK's result callback: exactly one method is called per request.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
