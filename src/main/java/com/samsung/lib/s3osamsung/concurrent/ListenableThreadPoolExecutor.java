/*
 * Process-wide thread pool whose submit methods return ListenableFuture. The overridden newTaskFor
 * hooks wrap every task in ListenableFutureTask, which is why the submit overrides can cast the
 * base class result.
 */
package com.samsung.lib.s3osamsung.concurrent;

import android.support.annotation.NonNull;

import java.util.concurrent.Callable;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * <p>A {@link java.util.concurrent.ThreadPoolExecutor} using {@link ListenableFuture} as future
 * value.</p>
 *
 */
public class ListenableThreadPoolExecutor extends ThreadPoolExecutor {

    public static ListenableThreadPoolExecutor getInstance() {
        return LazyHolder.INSTANCE;
    }

    private ListenableThreadPoolExecutor() {
        // No core threads, an unbounded maximum and a SynchronousQueue: each submit goes straight
        // to an idle thread or starts a new one. Threads idle for 30 seconds exit, so the pool can
        // shrink to zero.
        super(0, Integer.MAX_VALUE, 30L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
    }

    @Override
    protected <T> ListenableRunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new ListenableFutureTask<>(runnable, value);
    }

    @Override
    protected <T> ListenableRunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new ListenableFutureTask<>(callable);
    }

    @NonNull
    @Override
    public ListenableFuture<?> submit(Runnable task) {
        return (ListenableFuture<?>) super.submit(task);
    }

    @NonNull
    @Override
    public <T> ListenableFuture<T> submit(Runnable task, T result) {
        return (ListenableFuture<T>) super.submit(task, result);
    }

    @NonNull
    @Override
    public <T> ListenableFuture<T> submit(Callable<T> task) {
        return (ListenableFuture<T>) super.submit(task);
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * makes that creation happen exactly once across threads.
     */
    private static class LazyHolder {
        private static final ListenableThreadPoolExecutor INSTANCE = new ListenableThreadPoolExecutor();
    }
}
