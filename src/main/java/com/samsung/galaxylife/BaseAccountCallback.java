/*
 * Turns AccountManager's single run callback into two abstract hooks. run blocks on getResult,
 * sends the three checked failures of that call to onError and returns, and calls onResult only
 * when a result was obtained.
 */
package com.samsung.galaxylife;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;

import java.io.IOException;

/**
 * AccountManagerCallback that unwraps the future: the result goes to onResult, a cancelled or
 * failed request to onError.
 */
public abstract class BaseAccountCallback<T> implements AccountManagerCallback<T> {

    @Override
    public void run(AccountManagerFuture<T> future) {
        T result;
        try {
            result = future.getResult();
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            onError(e);
            return;
        }
        // Called outside the try, so an exception thrown by onResult itself never reaches onError.
        onResult(result);
    }

    public abstract void onResult(T result);

    public abstract void onError(Exception e);
}
