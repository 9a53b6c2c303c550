/*
 * Returns UtilsImages_Screens_Pixels.getActionBarHeight for the given context, unchanged.
 */
package com.samsung.galaxylife.fm.util;

import android.content.Context;

public class UtilPixel {

    public static int getActionBarHeight(Context context) {
        return UtilsImages_Screens_Pixels.getActionBarHeight(context);
    }
}
