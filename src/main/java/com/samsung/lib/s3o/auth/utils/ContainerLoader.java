/*
 * Process-wide singleton that loads two Tag Manager containers, a whitelist and a configuration,
 * and shares one future per container among all callers. Each load method is synchronized and
 * hands back the stored future while it is still pending or has completed successfully. A failed
 * or cancelled future is replaced by a fresh load on the next call. A load asks TagManager for the
 * container, preferring a non-default one over the bundled raw resource, and waits for the result
 * on a shared executor thread.
 */
package com.samsung.lib.s3o.auth.utils;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.concurrent.ListenableFuture;
import com.samsung.lib.s3o.internal.concurrent.ListenableThreadPoolExecutor;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Singleton that manages loading GTM configs.
 */
public class ContainerLoader {

    /**
     * The holder class is initialized on the first call, and the JVM's class initialization
     * guarantees that exactly one instance is created.
     */
    public static ContainerLoader getInstance() {
        return LazyHolder.INSTANCE;
    }

    private ContainerLoader() {}

    private volatile ListenableFuture<ContainerHolder> mWhitelistHolderFuture;
    private volatile ListenableFuture<ContainerHolder> mConfigHolderFuture;

    public synchronized ListenableFuture<ContainerHolder> loadWhitelistHolder(Context context) {
        // The first call sees null and starts a load. A call while that load is pending returns
        // the same future. After a failure, the next call starts a new load.
        if(isFutureRunningOrSuccess(mWhitelistHolderFuture)) {
            return mWhitelistHolderFuture;
        } else {
            mWhitelistHolderFuture = loadContainerHolder(
                    context,
                    context.getString(R.string.s3o_gtm_whitelist_container_id),
                    R.raw.s3o_gtm_whitelist_defaults);
            return mWhitelistHolderFuture;
        }
    }

    public synchronized ListenableFuture<ContainerHolder> loadConfigurationHolder(Context context) {
        if(isFutureRunningOrSuccess(mConfigHolderFuture)) {
            return mConfigHolderFuture;
        } else {
            mConfigHolderFuture = loadContainerHolder(
                    context,
                    context.getString(R.string.s3o_gtm_container_id),
                    R.raw.s3o_gtm_container_defaults);
            return mConfigHolderFuture;
        }
    }

    private static ListenableFuture<ContainerHolder> loadContainerHolder(final Context context,
                                                                         final String containerId,
                                                                         final int resourceId) {
        // The request is started on the caller's thread; only the blocking wait moves to the
        // executor.
        final PendingResult<ContainerHolder> pendingResult =
                TagManager.getInstance(context).loadContainerPreferNonDefault(containerId, resourceId);

        return ListenableThreadPoolExecutor.getInstance().submit(
                new Callable<ContainerHolder>() {
                    @Override
                    public ContainerHolder call() throws Exception {
                        // Blocks the pool thread until the container is ready. A non-success
                        // status is turned into an exception so the future fails and the next load
                        // call retries.
                        ContainerHolder containerHolder = pendingResult.await();
                        if (containerHolder.getStatus().isSuccess()) {
                            return containerHolder;
                        } else {
                            throw new Exception(containerHolder.getStatus().getStatusMessage());
                        }
                    }
                });
    }

    /**
     * get() does not block here because the future is already done. Null, cancelled, failed or
     * interrupted results all return false.
     */
    private static boolean isFutureRunningOrSuccess(@Nullable Future<?> future) {
        if (future != null) {
            if (!future.isDone()) {
                return true;
            }
            try {
                future.get();
                return true;
            } catch (InterruptedException | ExecutionException | CancellationException e) {
                // the finished future failed; treat it as not successful
            }
        }
        return false;
    }

    /**
     * Defers building the singleton until getInstance first touches this class.
     */
    private static class LazyHolder {
        private static final ContainerLoader INSTANCE = new ContainerLoader();
    }

}
