/*
 * Stand-in for GCM Network Manager's Task: a run of a GcmTaskService under a tag. Network,
 * charging and persistence are not modelled: tasks run whatever the network and battery do
 * (the task's own requests fail without a network) and last while the process does.
 */
package com.google.android.gms.gcm;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;

    final Class<? extends GcmTaskService> mService;
    final String mTag;
    final boolean mUpdateCurrent;

    /**
     * Service and tag are copied unchecked, while the real builder rejects a missing service or
     * tag when building.
     */
    Task(Builder<?> builder) {
        mService = builder.mService;
        mTag = builder.mTag;
        mUpdateCurrent = builder.mUpdateCurrent;
    }

    /** Milliseconds before the first run. */
    abstract long firstDelayMillis();

    /** Milliseconds between runs, or 0 for a task that runs once. */
    abstract long periodMillis();

    public abstract static class Builder<B extends Builder<B>> {
        private Class<? extends GcmTaskService> mService;
        private String mTag;
        private boolean mUpdateCurrent;

        public B setService(Class<? extends GcmTaskService> service) {
            mService = service;
            return self();
        }

        public B setTag(String tag) {
            mTag = tag;
            return self();
        }

        public B setRequiredNetwork(int requiredNetwork) {
            return self();
        }

        public B setRequiresCharging(boolean requiresCharging) {
            return self();
        }

        public B setPersisted(boolean persisted) {
            return self();
        }

        public B setUpdateCurrent(boolean updateCurrent) {
            mUpdateCurrent = updateCurrent;
            return self();
        }

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }
    }
}
