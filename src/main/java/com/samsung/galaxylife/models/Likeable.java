/*
 * Lets Article and Deal have their liked flag set through one type.
 */
package com.samsung.galaxylife.models;

public interface Likeable {

    void setLiked(boolean liked);
}
