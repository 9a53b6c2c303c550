/*
 * Stand-in for Google Tag Manager's ContainerHolder: the result of loading a container.
 */
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public class ContainerHolder implements Result {
    private final Status mStatus;
    private final Container mContainer;

    ContainerHolder(Status status, Container container) {
        mStatus = status;
        mContainer = container;
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    public Container getContainer() {
        return mContainer;
    }
}
