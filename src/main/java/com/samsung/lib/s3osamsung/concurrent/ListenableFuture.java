/*
 * Future whose completion is observed through callbacks rather than a blocking get(). Each
 * Listener receives either the result or the failure cause, and a Handler may be given with each
 * listener.
 */
package com.samsung.lib.s3osamsung.concurrent;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Future;

/**
 * <p>A wrapper of future that allows listener added, being checked if it is done and allow notification
 * of task done.</p>
 *
 */
public interface ListenableFuture<V> extends Future<V> {

    void addListener(@NonNull Listener<V> listener, @Nullable Handler handler);

    interface Listener<V> {
        void onSuccess(V v);

        void onFailure(Throwable cause);
    }
}
