/*
 * FutureTask with completion listeners. addListener either queues a listener under a lock or, once
 * the task is done, notifies it right away. done(), which FutureTask calls when the task completes
 * or is cancelled, takes a snapshot of the queue and notifies each entry. Every notification reads
 * get() and calls onSuccess or onFailure, either directly or through the listener's Handler.
 */
package com.samsung.lib.s3o.internal.concurrent;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.samsung.lib.s3o.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * FutureTask that tells its listeners the outcome once it is done, each on its own Handler, or on
 * the finishing thread when no Handler was given. A listener added after completion is told at
 * once.
 */
public class ListenableFutureTask<T> extends FutureTask<T> implements ListenableRunnableFuture<T> {

    /**
     * Pairs of listener and optional Handler waiting for completion; guarded by the list's own
     * monitor and emptied by done().
     */
    private final List<Pair<Listener<T>, Handler>> mListeners = new ArrayList<>();

    public ListenableFutureTask(Callable<T> callable) {
        super(callable);
    }

    public ListenableFutureTask(Runnable runnable, T result) {
        super(runnable, result);
    }

    /**
     * A future that is already done with the given value.
     */
    public static <T> ListenableFuture<T> resolvedFuture(T value) {
        // A no-op runnable with a fixed result, so running it only stores the value.
        ListenableFutureTask<T> future = new ListenableFutureTask<>(new Runnable() {
            @Override
            public void run() {
            }
        }, value);
        // Runs on the calling thread, so the future is done before it is returned and any later
        // listener is told at once.
        future.run();
        return future;
    }

    @Override
    public void addListener(@NonNull Listener<T> listener, @Nullable Handler handler) {
        synchronized (mListeners) {
            // While not done, done() will still see the listener in the list.
            if (!isDone()) {
                mListeners.add(new Pair<>(listener, handler));
                return;
            }
        }
        notifyListener(listener, handler);
    }

    @Override
    protected void done() {
        List<Pair<Listener<T>, Handler>> listeners;
        synchronized (mListeners) {
            // Copied and cleared under the lock, then notified outside it, so listener code never
            // runs while the lock is held.
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (Pair<Listener<T>, Handler> pair : listeners) {
            notifyListener(pair.first, pair.second);
        }
    }

    private void notifyListener(final Listener<T> listener, @Nullable Handler handler) {
        if (handler == null) {
            // Without a Handler, the listener runs on the thread that calls here: the finishing
            // thread when called from done(), or the caller of addListener.
            deliver(listener);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(listener);
                }
            });
        }
    }

    /**
     * Only called once done, so get() does not block. A failure is passed on as its cause.
     */
    private void deliver(Listener<T> listener) {
        T value;
        try {
            value = get();
        } catch (ExecutionException e) {
            listener.onFailure(e.getCause());
            return;
        } catch (CancellationException | InterruptedException e) {
            listener.onFailure(e);
            return;
        }
        listener.onSuccess(value);
    }
}
