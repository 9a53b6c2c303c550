/*
 * Stand-in for GCM Network Manager's TaskParams: what a task run is given (its tag).
 */
package com.google.android.gms.gcm;

public class TaskParams {
    private final String mTag;

    public TaskParams(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }
}
