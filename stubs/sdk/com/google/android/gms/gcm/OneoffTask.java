/*
 * Stand-in for GCM Network Manager's OneoffTask: a task run once, at the start of its window.
 */
package com.google.android.gms.gcm;

public class OneoffTask extends Task {
    private final long mWindowStart;

    private OneoffTask(Builder builder) {
        super(builder);
        mWindowStart = builder.mWindowStart;
    }

    @Override
    long firstDelayMillis() {
        return mWindowStart * 1000;
    }

    @Override
    long periodMillis() {
        return 0;
    }

    public static class Builder extends Task.Builder<Builder> {
        private long mWindowStart;

        /** The run starts at windowStartSeconds; the end of the window is never reached. */
        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            mWindowStart = windowStartSeconds;
            return this;
        }

        public OneoffTask build() {
            // No check here: the real build throws IllegalArgumentException when no execution
            // window was set.
            return new OneoffTask(this);
        }
    }
}
