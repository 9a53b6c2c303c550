/*
 * Supplies the library's connection settings and tells whether the current process is the
 * authenticator's own. getConfiguration builds a new BaseS3OConfiguration on every call from this
 * app's manifest metadata and its resources. isS3OProcess looks up the current pid among the
 * running app processes.
 */
package com.samsung.lib.s3o;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Process;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.samsung.lib.s3o.internal.utils.ManifestMetadata;

/**
 * Helper Methods for getting S3O related information
 */
@SuppressWarnings("WeakerAccess")
public final class S3O {
    /**
     * Fallback endpoint used when the s3o_endpoint_override string resource is empty;
     * S3OMetadataManager.create also uses it as its default base URL.
     */
    public static final String CHINCHILLA_BASE_URL = "https://api.service.example/";

    /**
     * Throws, so that even a reflective construction fails; the class has only static members.
     */
    private S3O() {
        throw new AssertionError("no instances");
    }

    /**
     * Get S3O configuration parameters for connecting to the current environment.
     * @param context The context to use for reading the current environment
     *                configuration information.
     * @return S3O configuration parameters for the passed environment.
     */
    @NonNull
    public static S3OConfiguration getConfiguration(@NonNull Context context) {
        return BaseS3OConfiguration.fromContext(context);
    }

    public static boolean isS3OProcess(@NonNull Context context) {
        // Stays empty if the current pid is not in the running-process list, which makes the
        // method return false.
        String processName = "";
        int pID = Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pID) {
                processName = processInfo.processName;
                break;
            }
        }
        // The literal equals S3OAccountManager.ACCOUNT_TYPE, so this is true only in a process
        // with exactly that name.
        return !TextUtils.isEmpty(processName) && processName.equals("com.samsung.s3o");
    }

    private static class BaseS3OConfiguration implements S3OConfiguration {
        private final String mChinchillaUrl;
        private final String mChinchillaClientId;
        private final boolean mDebug;

        public static BaseS3OConfiguration fromContext(Context context) {
            // The client id is read from manifest metadata under this app's own package name.
            String chinchillaClientId = ManifestMetadata.getChinchillaClientId(context, context.getPackageName());
            //noinspection ConstantConditions
            Resources res = context.getResources();
            // An empty override resource falls back to CHINCHILLA_BASE_URL. Any non-empty value is
            // used unchanged as the base endpoint.
            String chinchillaUrl = res.getString(R.string.s3o_endpoint_override);
            if(TextUtils.isEmpty(chinchillaUrl)) {
                chinchillaUrl = CHINCHILLA_BASE_URL;
            }
            boolean debug = res.getBoolean(R.bool.s3o_debug);
            return new BaseS3OConfiguration(chinchillaUrl, chinchillaClientId, debug);
        }

        BaseS3OConfiguration(String chinchillaUrl, String chinchillaClientId, boolean debug) {
            mChinchillaUrl = chinchillaUrl;
            mChinchillaClientId = chinchillaClientId;
            mDebug = debug;
        }

        @NonNull
        @Override
        public String getChinchillaUrl() {
            return mChinchillaUrl;
        }

        @NonNull
        @Override
        public String getChinchillaClientId() {
            return mChinchillaClientId;
        }

        @Override
        public boolean isDebug() {
            return mDebug;
        }
    }
}
