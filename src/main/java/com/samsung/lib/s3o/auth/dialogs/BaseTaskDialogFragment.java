/*
 * Runs one background task behind a progress dialog and reports its single outcome to a listener:
 * the target fragment if one is set, otherwise the host. State starts as ongoing and moves once to
 * completed, error or cancelled; calls made from other threads are first posted to the main
 * looper. The result is delivered only while delivery is allowed, after which the fragment removes
 * itself, and a result that arrives during a stop waits until onResume. The instance is retained
 * across configuration changes.
 */
package com.samsung.lib.s3o.auth.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.samsung.lib.s3o.auth.R;
import com.samsung.lib.s3o.auth.errors.UserFacingException;
import com.samsung.lib.s3o.auth.fragments.AbstractAuthFlowFragment;

public class BaseTaskDialogFragment extends AbstractAuthFlowFragment {
	private static final int STATE_ONGOING = 0;
	private static final int STATE_COMPLETED = 1;
	private static final int STATE_ERROR = 2;
	private static final int STATE_CANCELLED = 3;
	private static final int STATE_DISPATCHED = 4;

	private Listener mListener;
	private Handler mHandler;
	private Dialog mDialog;
	/**
	 * False from onStop or onSaveInstanceState until onResume, so neither the listener calls nor
	 * the remove transaction happen after state is saved.
	 */
	private boolean mCanDeliver;

	private int mState;
	private Throwable mError;


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Object host = getTargetFragment();
		if (host == null) {
			host = getHost();
		}
		if (!(host instanceof Listener)) {
			throw new IllegalArgumentException("Host must implement Listener");
		}
		mListener = (Listener) host;
	}


	@Override
	public void onDetach() {
		mListener = null;
		super.onDetach();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mState = STATE_ONGOING;
		mCanDeliver = true;

		// Each message carries the target state in what and the error in obj, replaying
		// setFinalState on the main thread.
		mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				setFinalState(msg.what, (Throwable) msg.obj);
				return true;
			}
		});

		setRetainInstance(true);
	}


	@Override
	public void onStart() {
		super.onStart();
		// The dialog is recreated on each start while the task is ongoing, because onStop
		// dismisses it.
		if (isOngoing()) {
			mDialog = createDialog();
			mDialog.show();
		}
	}


	@Override
	public void onStop() {
		mCanDeliver = false;
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		super.onStop();
	}


	@Override
	public void onResume() {
		super.onResume();
		mCanDeliver = true;

		if (!isOngoing()) {
			tryFinish();
		}
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		mCanDeliver = false;
		super.onSaveInstanceState(outState);
	}


	public void show(FragmentManager fm, String tag) {
		FragmentTransaction tx = fm.beginTransaction();
		// Any fragment already under this tag is removed in the same transaction, so only one task
		// dialog exists per tag.
		Fragment oldFragment = fm.findFragmentByTag(tag);
		if (oldFragment != null) {
			tx.remove(oldFragment);
		}
		tx.add(this, tag).commit();
	}


	public void show(Fragment host, String tag) {
		setTargetFragment(host, 0);
		show(host.getFragmentManager(), tag);
	}


	public boolean isOngoing() {
		return mState == STATE_ONGOING;
	}


	public Throwable getError() {
		return mError;
	}


	protected void complete() {
		setFinalState(STATE_COMPLETED, null);
	}


	protected void fail(@StringRes int errorMsgRes) {
		fail(new UserFacingException(errorMsgRes));
	}


	protected void fail(String errorMsg) {
		fail(new Exception(errorMsg));
	}


	protected void fail(Throwable error) {
		setFinalState(STATE_ERROR, error);
	}


	public void cancel() {
		setFinalState(STATE_CANCELLED, null);
	}


	public interface Listener {
		void onTaskDialogCompleted(BaseTaskDialogFragment f);
		void onTaskDialogCancelled(BaseTaskDialogFragment f);
		void onTaskDialogError(BaseTaskDialogFragment f, Throwable t);
	}


	/**
	 * Builds an indeterminate progress dialog on each start; cancelling it maps to cancel().
	 */
	private Dialog createDialog() {
		FragmentActivity activity = getActivity();
		ProgressDialog result = new ProgressDialog(activity);
		result.setIndeterminate(true);
		result.setMessage(activity.getText(R.string.s3o_please_wait));
		result.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel();
			}
		});
		return result;
	}


	private void tryFinish() {
		if (mCanDeliver) {
			dispatchListener();
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			// After a dispatch the state is dispatched, so a further tryFinish reaches the default
			// branch and calls no listener again.
			getFragmentManager().beginTransaction().remove(this).commit();
		}
	}


	private void dispatchListener() {
		if (mListener == null) {
			return;
		}
		switch (mState) {
			case STATE_COMPLETED:
				mListener.onTaskDialogCompleted(this);
				break;
			case STATE_ERROR:
				mListener.onTaskDialogError(this, mError);
				break;
			case STATE_CANCELLED:
				mListener.onTaskDialogCancelled(this);
				break;
			default:
				return;
		}
		mState = STATE_DISPATCHED;
	}


	private void setFinalState(int state, Throwable error) {
		if (!isMainThread()) {
			mHandler.sendMessage(Message.obtain(mHandler, state, error));
			return;
		}
		// Only the first final state counts. Once the state has left ongoing, later complete, fail
		// or cancel calls are ignored, and ongoing is never accepted as a final state.
		if (!isOngoing() || state == STATE_ONGOING) {
			return;
		}
		mState = state;
		mError = error;
		tryFinish();
	}


	private static boolean isMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

}
