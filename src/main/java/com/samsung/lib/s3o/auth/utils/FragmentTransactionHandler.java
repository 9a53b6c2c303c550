package com.samsung.lib.s3o.auth.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A helper for submitting {@link FragmentTransaction} operations asynchronously.
 */
public class FragmentTransactionHandler implements Handler.Callback {

    private static final String STATE_REQUESTS = "requests";
    private static final String KEY_ARGUMENTS = "args";
    private static final String KEY_TAG = "tag";
    private static final String KEY_FRAGMENT_NAME = "fname";

    /** requester-specific id */
    public static final String KEY_REQUEST_ID = "requestId";

    /** id of the fragment to set as the target fragment */
    public static final String KEY_TARGET_ID = "targetId";

    /**
     * Bound to the main looper, so requests queued from any thread are processed on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), this);
    private final LinkedBlockingQueue<Bundle> mRequestQueue = new LinkedBlockingQueue<>();

    private FragmentActivity mActivity;

    public static FragmentTransactionHandler fromSavedState(Bundle state, String stateKey) {
        FragmentTransactionHandler newInstance = new FragmentTransactionHandler();
        if (state != null) {
            newInstance.restore(state.getBundle(stateKey));
        }
        return newInstance;
    }

    /**
     * See {@link #show(Class, Bundle, String)}
     */
    public void show(DialogFragment fragment, String tag) {
        show(fragment.getClass(), fragment.getArguments(), tag);
    }

    /**
     * Queues up a new fragment to be added to the current {@link FragmentActivity}.
     * @param fclass the class of the fragment
     * @param args the fragment's arguments
     * @param tag the fragment's tag
     */
    public void show(Class<? extends DialogFragment> fclass, Bundle args, String tag) {
        Bundle request = new Bundle();

        request.putString(KEY_FRAGMENT_NAME, fclass.getName());
        request.putBundle(KEY_ARGUMENTS, args);
        request.putString(KEY_TAG, tag);
        mRequestQueue.add(request);
        // Every show posts a wake-up; extra messages are dropped in handleMessage, so bursts
        // collapse to one pass.
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Sets the {@link FragmentActivity} that should be used to process this instance's requests.
     * This should be called when the hosting activity is resumed (i.e. when
     * {@link android.app.Activity#onResume()} is invoked), and undone in a matching
     * {@link #pause()} call, which should be invoked from {@link android.app.Activity#onPause()}.
     *
     * @param activity the source activity
     */
    synchronized public void resume(FragmentActivity activity) {
        mActivity = activity;
        // Wakes the handler so requests queued while paused are delivered once an activity is
        // present.
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Clears this instance's {@link FragmentActivity} and returns the pending requests.
     * This should be called when the hosting activity goes away (i.e. when
     * {@link android.app.Activity#onPause()} is invoked).
     *
     * @return {@code Bundle} object that is suitable for passing to {@link #restore(Bundle)},
     *  possibly in a separate instance. The contents of this object will need to be restored
     *  in order to deliver requests that were still queued when the activity went away.
     */
    synchronized public Bundle pause() {
        // Requests stay in the queue as well as in the returned state; restoring into the same
        // instance would queue them twice.
        mActivity = null;

        Bundle state = new Bundle(1);
        state.putParcelableArray(STATE_REQUESTS, mRequestQueue.toArray(new Bundle[mRequestQueue.size()]));

        return state;
    }

    /**
     * Transfers a previously {@link #pause()}d state into the request queue
     * @param state paused state
     */
    synchronized public void restore(Bundle state) {
        if (state != null) {
            Parcelable[] parcel = state.getParcelableArray(STATE_REQUESTS);
            List<Bundle> requests = new ArrayList<>();

            // restore() throws if the bundle lacks the requests array, because the array is then
            // null.
            for (Parcelable p : parcel) {
                if (p instanceof Bundle) {
                    requests.add((Bundle) p);
                } else {
                    Log.wtf("S3O", "Expected state Bundle, got " + p.getClass());
                }
            }
            // Restored requests go after anything already queued.
            mRequestQueue.addAll(requests);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // remove all old messages...
        mHandler.removeMessages(0);
        // With no activity, requests wait until resume() posts another message.
        if (mActivity != null && !mRequestQueue.isEmpty()) {
            processQueue();
        }

        return true;
    }

    private synchronized void processQueue() {
        final FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        Bundle data;

        while ((data = mRequestQueue.poll()) != null) {
            Bundle args = data.getBundle(KEY_ARGUMENTS);
            // Missing arguments or ids read as 0.
            int targetId = args != null ? args.getInt(KEY_TARGET_ID) : 0;
            int requestId = args != null ? args.getInt(KEY_REQUEST_ID) : 0;
            Fragment fragment = Fragment.instantiate(mActivity, data.getString(KEY_FRAGMENT_NAME), args);

            // relink the fragment to its target fragment
            Fragment requestor = fm.findFragmentById(targetId);
            // If the target fragment no longer exists, the dialog is added without a target and
            // its results have nowhere to go.
            if (requestor != null) {
                fragment.setTargetFragment(requestor, requestId);
            }

            transaction.add(fragment, data.getString(KEY_TAG));
        }
        // An empty queue still commits an empty transaction; commit() throws if the activity's
        // state is already saved.
        transaction.commit();
    }
}
