/*
 * Collects an account, a profile and a device, set in any order, and calls every registered
 * callback once when all three are present. Each setter is synchronized and ends in tryDispatch,
 * so callbacks run on the thread of whichever setter supplied the last missing piece, while the
 * observer's lock is held.
 */
package com.samsung.galaxylife.loaders;

import com.samsung.galaxylife.models.S3OAccount;
import com.samsung.galaxylife.models.S3ODevice;
import com.samsung.galaxylife.models.S3OProfile;

import java.util.ArrayList;

//** Now only S3O application(account, profile, device) data is supported
public class S3ODataLoadObserver {

    public interface Callback {
        void onDataLoaded(S3OAccount account, S3OProfile profile, S3ODevice device);
    }

    /**
     * Instance fields: values and the dispatched flag are kept per instance.
     */
    private S3OAccount mS3OAccount;
    private S3OProfile mS3OProfile;
    private S3ODevice mS3ODevice;

    private ArrayList<Callback> mCallbacks = new ArrayList<>();

    /**
     * Once true it stays true: later setters update the values but never dispatch again, and
     * callbacks registered after the dispatch are never called.
     */
    private boolean mDispatched = false;

    public synchronized void setAccount(S3OAccount account) {
        // Null is rejected, so a null field can only mean that piece was not set yet.
        if (account == null) {
            throw new NullPointerException();
        }
        mS3OAccount = account;
        tryDispatch();
    }

    public synchronized void setProfile(S3OProfile profile) {
        if (profile == null) {
            throw new NullPointerException();
        }
        mS3OProfile = profile;
        tryDispatch();
    }

    public synchronized void setDevice(S3ODevice device) {
        if (device == null) {
            throw new NullPointerException();
        }
        mS3ODevice = device;
        tryDispatch();
    }

    public synchronized void registerCallback(Callback callback) {
        mCallbacks.add(callback);
    }

    private void tryDispatch() {
        if (mS3OAccount != null && mS3OProfile != null && mS3ODevice != null && !mDispatched) {
            mDispatched = true;
            for (Callback cb: mCallbacks) {
                cb.onDataLoaded(mS3OAccount, mS3OProfile, mS3ODevice);
            }
        }
    }

}
