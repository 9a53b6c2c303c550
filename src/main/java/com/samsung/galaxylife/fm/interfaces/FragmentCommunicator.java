/*
 * Declares the callbacks through which an implementer receives an item position, a header toggle
 * request and location updates.
 */
package com.samsung.galaxylife.fm.interfaces;

import android.location.Location;

public interface FragmentCommunicator {
    public void sendItemPositionToFragment(int position);

    public void toggleHeader();

    public void updateLocation(Location location);
}
