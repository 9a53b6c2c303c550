/*
 * Holds one page of parsed items together with the next page's URI, which is null when there is
 * none.
 */
package com.samsung.galaxylife.api;

import java.util.List;

public class ResourceList<T> {

    private final List<T> mItems;
    private final String mNext;

    public ResourceList(List<T> aItems, String aNext) {
        mItems = aItems;
        mNext = aNext;
    }

    public String getNext() {
        return mNext;
    }

    public List<T> getItems() {
        return mItems;
    }

}
