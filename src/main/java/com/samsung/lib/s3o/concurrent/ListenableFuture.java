package com.samsung.lib.s3o.concurrent;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Future;

/**
 * API for a {@link Future} to allow asynchronous registering of error and completion listeners.
 */
public interface ListenableFuture<V> extends Future<V> {

    /**
     * Adds a listener that will be called on the given handler's thread.
     */
    void addListener(@NonNull Listener<V> listener, @Nullable Handler handler);

    /**
     * Callback indicating success or failure of a listenable future
     */
    interface Listener<V> {

        /**
         * Called when the future is successfully calculated
         */
        void onSuccess(V value);

        /**
         * Called when the future fails
         */
        void onFailure(Throwable error);

    }
}
