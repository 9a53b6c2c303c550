package com.samsung.lib.s3o.auth.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Binder;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.samsung.lib.s3o.concurrent.ListenableFuture;
import com.samsung.lib.s3o.internal.concurrent.ListenableFutureTask;
import com.samsung.lib.s3o.internal.concurrent.ListenableThreadPoolExecutor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Validates that the requested app is able to see account.
 * <p>
 * Verifies that the calling package is either this app or one of a whitelisted list of apps.
 * The whitelist is loaded through the {@link ContainerLoader}.
 * <p>
 * Package signatures are sha1-hashed and compared with the fingerprints listed in the whitelist.
 * {@code validate} can be a slow operation, and will be performed on a separate thread.
 */
public class WhitelistValidator {

    private final Context mAppContext;
    private final ContainerLoader mContainerLoader;

    public static WhitelistValidator get(Context context) {
        return new WhitelistValidator(context.getApplicationContext(), ContainerLoader.getInstance());
    }

    private WhitelistValidator(Context appContext, ContainerLoader containerLoader) {
        mAppContext = appContext;
        mContainerLoader = containerLoader;
    }

    @NonNull
    public ListenableFuture<Boolean> validate(final String... packageNames) {
        return ListenableThreadPoolExecutor.getInstance().submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // if we're validating ourselves; we're on a fast-path, validate me quickly
                if (packageNames.length == 1) {
                    String packageName = packageNames[0];
                    if (TextUtils.isEmpty(packageName)) {
                        return false;
                    }
                    if (packageName.equals(mAppContext.getPackageName())) {
                        return true;
                    }
                }

                // if we're here, then we have something to load. do so, then validate.
                ContainerHolder holder = mContainerLoader.loadWhitelistHolder(mAppContext).get();
                Container container = holder.getContainer();
                for (String packageName : packageNames) {
                    if (TextUtils.isEmpty(packageName)) {
                        return false;
                    }
                    // The whitelist maps package name to a comma-separated list of fingerprints; a
                    // package with no entry is rejected.
                    String expectedSignatures = container.getString(packageName);
                    if (TextUtils.isEmpty(expectedSignatures) || !validateSignatures(mAppContext, packageName, expectedSignatures)) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    @NonNull
    public ListenableFuture<Boolean> validateCallingUid() {
        PackageManager pm = mAppContext.getPackageManager();
        // A shared uid may map to a name that is not a package, which then fails the whitelist
        // lookup.
        String pkg = pm.getNameForUid(Binder.getCallingUid());
        if (pkg == null) {
            return ListenableFutureTask.resolvedFuture(false);
        }
        return validate(pkg);
    }

    static boolean validateSignatures(@NonNull Context context, @NonNull String packageName, @NonNull String expectedSignatures) {
        if (Log.isLoggable("S3OAuthenticator", Log.DEBUG)) {
            Log.d("S3OAuthenticator", "Validating signatures for " + packageName);
            Log.d("S3OAuthenticator", "Expected fingerprints: " + expectedSignatures);
        }

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = pkgInfo.signatures;
            // verify signatures match the comma-separated list of expected fingerprints
            String[] expected = TextUtils.split(expectedSignatures, ",");

            if (validateSignatures(signatures, expected)) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("S3OAuthenticator", "package missing: " + packageName);
        }
        return false;
    }

    /**
     * Rejects empty inputs explicitly, since otherwise no signatures would pass vacuously. One
     * malformed fingerprint rejects the whole package.
     */
    static boolean validateSignatures(@NonNull Signature[] signatures, @NonNull String[] expectedSignatures) {
        if (signatures.length == 0) {
            return false;
        }

        if (expectedSignatures.length == 0) {
            return false;
        }

        // convert the expected fingerprints from hex strings to bytes
        byte[][] expectedBytes = new byte[expectedSignatures.length][];
        int i = 0;
        for (String expected : expectedSignatures) {
            try {
                expectedBytes[i++] = hexStringToByteArray(expected);
            } catch (IllegalArgumentException e) {
                Log.w("S3OAuthenticator", "invalid fingerprint: " + expected);
                return false;
            }
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            Log.wtf("S3OAuthenticator", "SHA-1 digest not available", e);
            return false;
        }

        // every signature's sha1 digest must match one of the expected fingerprints.
        for (Signature signature : signatures) {
            // The digest instance is reused across signatures, so it is reset before each one.
            digest.reset();
            byte[] found = digest.digest(signature.toByteArray());
            boolean sigFound = false;
            for (byte[] expected : expectedBytes) {
                if (Arrays.equals(found, expected)) {
                    sigFound = true;
                    break;
                }
            }

            if (!sigFound) {
                if (Log.isLoggable("S3OAuthenticator", Log.DEBUG)) {
                    Log.d("S3OAuthenticator", "Invalid signature: " + byteArrayToHexString(found));
                }
                return false;
            }
        }
        return true;
    }

    @NonNull
    public static String byteArrayToHexString(byte[] in) {
        final StringBuilder sb;
        // return empty-string for an empty array.
        if (in.length == 0) {
            return "";
        }

        // Produces uppercase colon-separated pairs, e.g. {0x0A, 0xFF} gives "0A:FF".
        sb = new StringBuilder(String.format("%02X", in[0]));
        for (int i = 1; i < in.length; i++) {
            sb.append(String.format(":%02X", in[i]));
        }
        return sb.toString();
    }

    /**
     * Parses the colon-separated form produced by byteArrayToHexString; separators are not
     * checked, so any character may sit between pairs.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();

        // special handling for an empty string
        if (len == 0) {
            return new byte[0];
        }
        // make sure we're well-formed- len + 1 must be divisible by 3
        if ((len + 1) % 3 != 0) {
            throw new IllegalArgumentException("invalid hex string");
        }

        byte[] data = new byte[(len + 1) / 3];
        for (int i = 0, j = 0; j < data.length; i += 3, j++) {
            int v1 = Character.digit(s.charAt(i), 16);
            int v2 = Character.digit(s.charAt(i + 1), 16);
            if (v1 < 0 || v2 < 0) {
                throw new IllegalArgumentException("invalid hex string");
            }
            // A blank expected entry parses to an empty array, which never equals a 20-byte SHA-1
            // digest.
            data[j] = (byte) ((v1 << 4) + v2);
        }
        return data;
    }
}
