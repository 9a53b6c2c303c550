/*
 * Stand-in for Google Play services' Result: anything a PendingResult delivers carries a Status.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
