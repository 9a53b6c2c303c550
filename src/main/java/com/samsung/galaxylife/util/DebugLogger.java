/*
 * Debug logging helpers; funcHeader writes a boxed banner that names the calling class, line and
 * method under a given tag.
 */
package com.samsung.galaxylife.util;

import android.util.Log;

import com.samsung.galaxylife.fm.datamodels.EPSAuthModel;
import com.samsung.galaxylife.fm.datamodels.EPSProfile;
import com.samsung.galaxylife.fm.datamodels.PreferencesData;
import com.samsung.galaxylife.models.Redemption;

import java.util.Map;

import org.json.JSONObject;

public class DebugLogger {

    public static void funcHeader(String tag) {
        // Index 0 of a fresh stack trace is funcHeader itself, so index 1 is its caller.
        StackTraceElement ste = new Exception().getStackTrace()[1];
        Log.d(tag, "========================");
        // The line number comes from the stack frame and is negative when that information is
        // unavailable.
        Log.d(tag, String.format("== %s:%d",ste.getClassName(),ste.getLineNumber()));
        Log.d(tag, String.format("== %s", ste.getMethodName()));
        Log.d(tag, "=========");
    }

    public static void log(String tag, Map<String,String> map) {
    }

    public static void log(String tag, JSONObject jsonObject) {
    }

    public static void log(String tag, EPSAuthModel entry) {
    }

    public static void log(String tag, EPSProfile entry) {
    }

    public static void log(String tag, PreferencesData entry) {
    }

    public static void log(String tag, String entry) {
    }

    public static void log(String tag, Redemption entry) {
    }
}
