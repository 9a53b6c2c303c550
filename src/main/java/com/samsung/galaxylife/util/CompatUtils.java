/*
 * Null-tolerant helpers: a list that is never null, and string-to-number parsing that falls back
 * to zero.
 */
package com.samsung.galaxylife.util;

import android.support.annotation.NonNull;

import java.util.Collections;
import java.util.List;

public class CompatUtils
{

    private CompatUtils() { }

    @NonNull
    public static <T> List<T> nonNullList(List<T> list)
    {
        if (list == null)
        {
            return Collections.emptyList();
        }
        return list;
    }

    /**
     * Returns 0 for null or for any text Long.parseLong rejects, so "12.5" gives 0 while "-7"
     * gives -7.
     */
    public static long longValue(String longValue) {
        long result = 0;
        if (longValue != null) {
            try {
               result = Long.parseLong(longValue);
            }catch (NumberFormatException ignore){

            }
        }
        return result;
    }
    public static float floatValue(String floatValue) {
        float result =  0;
        if (floatValue != null) {
            try {
                result = Float.valueOf(floatValue);
            }catch (NumberFormatException ignore){

            }
        }
        return result;
    }
}
