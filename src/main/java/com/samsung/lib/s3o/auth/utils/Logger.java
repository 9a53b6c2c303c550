/*
 * Wraps android.util.Log so every message goes out under one tag, prefixed with the package name
 * in brackets. canDebug and canWarn let callers skip building a message when that level is not
 * loggable.
 */
package com.samsung.lib.s3o.auth.utils;

import android.content.Context;
import android.util.Log;

/** Adds leading tags and package information to log statements. */
public class Logger {
    public static final String TAG_AUTHENTICATOR = "S3OAuthenticator";

    private final String mTag;
    private final String mPrefix;

    public Logger(String tag, String packageName) {
        mTag = tag;
        // For a package "a.b", d("hi") logs "[a.b] hi".
        mPrefix = "[" + packageName + "] ";
    }

    public static Logger forAuthenticator(Context context) {
        return new Logger(TAG_AUTHENTICATOR, context.getPackageName());
    }

    public boolean canDebug() {
        return Log.isLoggable(mTag, Log.DEBUG);
    }

    public boolean canWarn() {
        return Log.isLoggable(mTag, Log.WARN);
    }

    public int d(String msg) {
        // Returns whatever Log.d returns, and does so without checking canDebug first.
        return Log.d(mTag, mPrefix + msg);
    }

    public int w(String msg) {
        return Log.w(mTag, mPrefix + msg);
    }

    public int e(String msg) {
        return Log.e(mTag, mPrefix + msg);
    }
}
