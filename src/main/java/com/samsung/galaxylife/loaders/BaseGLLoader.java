/*
 * Base loader that holds either a result or an error and hands both to the LoaderManager through
 * the same deliverResult call. An error goes out as null data, and Callbacks.onLoadFinished turns
 * null into onLoadError with getError(), so clients implement only the success and error methods.
 * A stored value is redelivered on each start instead of reloading.
 */
package com.samsung.galaxylife.loaders;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;

public abstract class BaseGLLoader<T> extends Loader<T>
{
    protected static final String TAG = "GLLoader";

    protected static final String ARG_SEED = "loader.seed";

    protected T mData;

    protected Exception mError;

    public BaseGLLoader(Context context, Bundle args)
    {
        super(context);
        if(args != null) readArguments(args);
    }

    private void readArguments(@NonNull Bundle args)
    {
        // An optional parcelable seed becomes the initial data, so the first start delivers it
        // instead of loading.
        if(args.containsKey(ARG_SEED)) mData = args.getParcelable(ARG_SEED);
    }

    public T getData()
    {
        return mData;
    }

    public Exception getError()
    {
        return mError;
    }

    @Override
    public final void deliverResult(T data)
    {
        if (data == null) {
            throw new NullPointerException();
        }
        deliver(data, null);
    }

    public final void deliverError(Exception error)
    {
        if (error == null) {
            throw new NullPointerException();
        }
        deliver(null, error);
    }

    private void deliver(T data, Exception error)
    {
        // After reset or abandon results are dropped; otherwise they are stored even while
        // stopped, so onStartLoading redelivers them on the next start.
        if (isReset() || isAbandoned()) return;
        mData = data;
        mError = error;
        if (!isStarted()) return;
        // Only a main-thread call reaches the client; from another thread the value is just stored
        // until the next start.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading()
    {
        boolean didDeliver = false;
        T data = mData;
        if (data != null) {
            didDeliver = true;
            deliverResult(data);
        } else {
            Exception error = mError;
            if (error != null) {
                didDeliver = true;
                deliverError(error);
            }
        }
        // Loads when nothing was cached or content changed while stopped; for example, a cached
        // error is shown and no reload happens unless takeContentChanged() is true.
        if (takeContentChanged() || !didDeliver) {
            forceLoad();
        }
    }

    @Override
    public void forceLoad()
    {
        // Cancels the running load first so that only the new load is in flight.
        cancelLoad();
        super.forceLoad();
    }

    @Override
    protected void onReset()
    {
        mData = null;
        mError = null;
    }

    protected static abstract class Callbacks<L extends BaseGLLoader<D>, D> implements LoaderManager.LoaderCallbacks<D>
    {
        @Override
        public final void onLoadFinished(Loader<D> loader, D data)
        {
            L glLoader;
            try {
                //noinspection unchecked
                glLoader = (L) loader;
            } catch (ClassCastException e) {
                throw new IllegalStateException("Illegal loader class for callbacks: " + e.getMessage());
            }
            if (data != null) {
                onLoadSuccess(glLoader, data);
            } else {
                onLoadError(glLoader, glLoader.getError());
            }
        }

        @Override
        public void onLoaderReset(Loader<D> loader)
        {
        }

        @Override
        public abstract L onCreateLoader(int id, Bundle args);

        public abstract void onLoadSuccess(L loader, D data);

        public abstract void onLoadError(L loader, Exception error);
    }

}
