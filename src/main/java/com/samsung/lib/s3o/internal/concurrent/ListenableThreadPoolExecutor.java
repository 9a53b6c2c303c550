/*
 * Provides one process-wide thread pool whose submit methods return ListenableFuture instead of a
 * plain Future. ThreadPoolExecutor.submit wraps every task through newTaskFor, and both overrides
 * here build a ListenableFutureTask, so the narrowed submit overrides can cast what super.submit
 * returns. The pool is reached only through getInstance, which builds it on first use.
 */
package com.samsung.lib.s3o.internal.concurrent;

import android.support.annotation.NonNull;

import com.samsung.lib.s3o.concurrent.ListenableFuture;

import java.util.concurrent.Callable;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ListenableThreadPoolExecutor extends ThreadPoolExecutor {

    public static ListenableThreadPoolExecutor getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Core size 0 with an unbounded maximum and a SynchronousQueue means nothing is queued: a task
     * runs on an idle thread if one exists, or else on a new thread, and idle threads end after 30
     * seconds.
     */
    private ListenableThreadPoolExecutor() {
        super(0,
                Integer.MAX_VALUE,
                30L,
                TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>());
    }

    /**
     * Every task created by submit passes through one of these two factories, which is what makes
     * the casts in the submit overrides hold.
     */
    @Override
    protected <T> ListenableRunnableFuture<T> newTaskFor(Runnable runnable, T result) {
        return new ListenableFutureTask<>(runnable, result);
    }

    @Override
    protected <T> ListenableRunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new ListenableFutureTask<>(callable);
    }

    @Override
    @NonNull
    public ListenableFuture<?> submit(Runnable task) {
        return (ListenableFuture<?>) super.submit(task);
    }

    @Override
    @NonNull
    public <T> ListenableFuture<T> submit(Runnable task, T result) {
        return (ListenableFuture<T>) super.submit(task, result);
    }

    @Override
    @NonNull
    public <T> ListenableFuture<T> submit(Callable<T> task) {
        return (ListenableFuture<T>) super.submit(task);
    }

    /**
     * The holder class is loaded, and the pool built, only when getInstance first reads INSTANCE,
     * and class loading makes that creation happen once across threads.
     */
    private static class LazyHolder {
        private static final ListenableThreadPoolExecutor INSTANCE = new ListenableThreadPoolExecutor();
    }
}
