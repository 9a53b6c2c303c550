/*
 * Stand-in for GCM Network Manager's PeriodicTask: a task run once per period, the first time
 * when the first period's flex window opens.
 */
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    private final long mPeriod;
    private final long mFlex;

    private PeriodicTask(Builder builder) {
        super(builder);
        mPeriod = builder.mPeriod;
        mFlex = builder.mFlex;
    }

    @Override
    long firstDelayMillis() {
        return Math.max(0, mPeriod - mFlex) * 1000;
    }

    @Override
    long periodMillis() {
        return mPeriod * 1000;
    }

    public static class Builder extends Task.Builder<Builder> {
        private long mPeriod;
        private long mFlex;

        public Builder setPeriod(long periodSeconds) {
            mPeriod = periodSeconds;
            return this;
        }

        public Builder setFlex(long flexSeconds) {
            mFlex = flexSeconds;
            return this;
        }

        /**
         * Unlike the real builder, an unset period is not rejected: it stays 0, so the task runs
         * once, at once.
         */
        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
