/*
 * Ties a future's outcome to the task dialog lifecycle. A subclass supplies the future once in
 * onCreate, and this fragment listens to it, turning success into complete() and failure into
 * fail(error). Cancelling the task also cancels the future, with interruption.
 */
package com.samsung.lib.s3o.auth.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.samsung.lib.s3o.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

public abstract class AbstractFutureTaskFragment<T> extends BaseTaskDialogFragment implements ListenableFuture.Listener<T> {

	private ListenableFuture<T> mFuture;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFuture = onCreateFuture();
		mFuture.addListener(this, null);
	}


	@Override
	public final void onSuccess(T result) {
		complete();
	}


	@Override
	public final void onFailure(Throwable error) {
		fail(error);
	}


	/**
	 * Valid only after the future has finished. An execution failure is rethrown unchecked,
	 * wrapping the future's original cause.
	 */
	public T getResult() {
		if (!mFuture.isDone()) {
			throw new IllegalStateException("future is not done");
		}
		try {
			return mFuture.get();
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e); // should never happen
		}
		catch (ExecutionException e) {
			throw new RuntimeException(e.getCause());
		}
	}


	@Override
	public void cancel() {
		super.cancel();
		// cancel() can run before onCreate has created the future, so the null check skips
		// cancelling a future that does not exist yet.
		if (mFuture != null) {
			mFuture.cancel(true);
		}
	}


	@NonNull
	protected abstract ListenableFuture<T> onCreateFuture();

}
