/*
 * Builds a snapshot of the installed packages that expose a management service, an account
 * authenticator service for one specific account type, or both, keyed by package name, and answers
 * queries over that snapshot. get() queries PackageManager for both intents, disabled components
 * included. It merges the results into one S3OPackageInfo per package, works out each
 * authenticator's enabled state, and then reads an integer version from each package's application
 * meta-data. The current authenticator is the package that AccountManager reports for the same
 * account type, and the snapshot is not refreshed after construction. Separate static helpers read
 * or change the enabled state of the AuthenticatorService component inside a given package.
 */
package com.samsung.lib.s3o.auth.utils;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.samsung.lib.s3o.auth.services.AuthenticatorService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Provides information about known Chinchilla authenticators.
 */
public class AuthenticatorManager {
    /**
     * Passed to obtainAttributes in isS3OAuthenticator, so index 0 of the resulting TypedArray
     * holds the accountType attribute.
     */
    private static final int[] AUTHENTICATOR_ATTRS = new int[]{ android.R.attr.accountType };

    /**
     * Keyed by package name; an entry's authManagerInfo or authenticatorInfo stays null when that
     * package exposes only the other service.
     */
    private final Map<String, S3OPackageInfo> mInfoMap;
    private final String mCurrentAuthenticatorPackage;

    public AuthenticatorManager(Map<String, S3OPackageInfo> map, String currentPackage) {
        mInfoMap = map;
        mCurrentAuthenticatorPackage = currentPackage;
    }

    static public AuthenticatorManager get(Context context) {
        final PackageManager pm = context.getPackageManager();
        final HashMap<String, S3OPackageInfo> map = new HashMap<>();
        final String currPackage = getCurrentAuthenticatorPackage(context);

        // Both loops write into the same map, so a package offering both services ends up as a
        // single entry carrying both ServiceInfos.
        for (ServiceInfo s : getAuthManagerServiceInfos(pm)) {
            getOrCreateInfo(map, s.packageName).authManagerInfo = s;
        }

        for (ServiceInfo s : getAuthenticatorServiceInfos(pm)) {
            S3OPackageInfo info = getOrCreateInfo(map, s.packageName);
            info.authenticatorInfo = s;

            // An explicit enabled or disabled setting wins; DEFAULT falls back to the manifest
            // state reported by isEnabled(), and every other state counts as disabled.
            switch (pm.getComponentEnabledSetting(new ComponentName(s.packageName, s.name))) {
                case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                    info.authenticatorEnabled = true;
                    break;
                case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                    info.authenticatorEnabled = s.isEnabled();
                    break;
                default:
                    info.authenticatorEnabled = false;
                    break;
            }
        }

        // Runs for every entry, including packages that expose only the management service.
        for (S3OPackageInfo i : map.values()) {
            i.version = getAuthenticatorVersion(pm, i.packageName);
        }

        return new AuthenticatorManager(
                map,
                currPackage
        );
    }

    /**
     * Returns the existing entry, or inserts and returns a new one whose packageName is already
     * set.
     */
    private static S3OPackageInfo getOrCreateInfo(Map<String, S3OPackageInfo> map, String k) {
        S3OPackageInfo i = map.get(k);
        if (i == null) {
            i = new S3OPackageInfo();
            i.packageName = k;
            map.put(i.packageName, i);
        }
        return i;
    }

    public Collection<S3OPackageInfo> getInfos() {
        return mInfoMap.values();
    }

    @Nullable
    public S3OPackageInfo getGreatestVersion() {
        // Starting at MIN_VALUE lets a package with version 0 still be chosen. The result is null
        // only when the map is empty, and ties keep whichever entry HashMap iteration meets first.
        // For example, versions 0, 3, 3 give the first 3 encountered.
        int max = Integer.MIN_VALUE;
        S3OPackageInfo tmp = null;

        for (S3OPackageInfo i : mInfoMap.values()) {
            if (i.version > max) {
                max = i.version;
                tmp = i;
            }
        }

        return tmp;
    }

    @Nullable
    public S3OPackageInfo getCurrentAuthenticator() {
        // Null both when AccountManager has no authenticator for the type and when that package
        // was not found by the service queries.
        return mCurrentAuthenticatorPackage == null ? null : mInfoMap.get(mCurrentAuthenticatorPackage);
    }


    @Nullable
    public S3OPackageInfo getInfo(String packageName) {
        return mInfoMap.get(packageName);
    }

    static public int getAuthenticatorEnabledState(PackageManager pm, String packageName) {
        // Always names this library's AuthenticatorService class inside the given package, not the
        // ServiceInfo that get() discovered.
        ComponentName component =  new ComponentName(packageName, AuthenticatorService.class.getName());
        return pm.getComponentEnabledSetting(component);
    }

    static public void setAuthenticatorEnabledState(PackageManager pm, String packageName, int newState) {
        int currState = getAuthenticatorEnabledState(pm, packageName);

        // The write happens only on a real change; flags of 0 omit DONT_KILL_APP, so the platform
        // may kill the target app's process.
        if (currState != newState) {
            ComponentName component =  new ComponentName(packageName, AuthenticatorService.class.getName());
            pm.setComponentEnabledSetting(component, newState, 0);
        }
    }

    /* package */
    static ServiceInfo[] getAuthManagerServiceInfos(PackageManager pm) {
        return getServiceInfos(pm, new Intent("com.samsung.s3o.MANAGE_AUTHENTICATOR"));
    }

    private static ServiceInfo[] getAuthenticatorServiceInfos(PackageManager pm) {
        ArrayList<ServiceInfo> a = new ArrayList<>();
        // Keeps only authenticators whose XML meta-data declares the expected account type.
        ServiceInfo[] b = getServiceInfos(pm, new Intent("android.accounts.AccountAuthenticator"));
        for (ServiceInfo s : b) {
            if (isS3OAuthenticator(pm, s)) {
                a.add(s);
            }
        }
        return a.toArray(new ServiceInfo[a.size()]);
    }

    private static ServiceInfo[] getServiceInfos(PackageManager pm, Intent queryIntent) {
        // GET_DISABLED_COMPONENTS keeps disabled services visible so they can be reported and
        // re-enabled; GET_META_DATA fills the metaData that loadXmlMetaData reads.
        final List<ResolveInfo> results = pm.queryIntentServices(
                queryIntent,
                PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_META_DATA
        );
        final ServiceInfo[] info;

        // A null result becomes an empty array, so callers can iterate without a null check.
        if (results == null) {
            info = new ServiceInfo[0];
        } else {
            info = new ServiceInfo[results.size()];
            int index = 0;

            for (ResolveInfo ri : results) {
                info[index++] = ri.serviceInfo;
            }
        }

        return info;
    }


    private static String getCurrentAuthenticatorPackage(Context context) {
        // Returns the package of the first registered authenticator with the matching type, or
        // null when there is none.
        for (AuthenticatorDescription d : AccountManager.get(context).getAuthenticatorTypes()) {
            if ("com.samsung.s3o".equals(d.type)) {
                return d.packageName;
            }
        }
        return null;
    }

    private static int getAuthenticatorVersion(PackageManager pm, String packageName) {
        final Bundle metaData;

        try {
            final ApplicationInfo appInfo;

            appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            metaData = appInfo.metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
            // this is a packageName we got from PackageManager; it should exist
            Log.w("S3OAuthenticator", "Target package went missing");
            // A package that vanishes between the query and this lookup gets version 0, the same
            // as one without the meta-data key.
            return 0;
        }

        return metaData == null || !metaData.containsKey("com.samsung.s3o.version") ?
                0 : metaData.getInt("com.samsung.s3o.version");
    }

    @SuppressWarnings("deprecation")
    private static boolean isS3OAuthenticator(PackageManager pm, ServiceInfo service) {
        // Defaults to false, so a missing XML resource or any caught failure rejects the service.
        boolean isAuthenticator = false;
        XmlResourceParser parser = service.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME);

        if (parser != null) {
            try {
                // skip ahead to the authenticator element
                while (XmlPullParser.START_TAG != parser.next());

                Resources res = pm.getResourcesForApplication(service.packageName);
                TypedArray typedArray;
                String accountType;

                typedArray = res.obtainAttributes(parser, AUTHENTICATOR_ATTRS);

                accountType = typedArray.getString(0);

                // Recycled before the comparison; the string has already been read out into
                // accountType.
                typedArray.recycle();
                isAuthenticator =  "com.samsung.s3o".equals(accountType);
            } catch (PackageManager.NameNotFoundException | XmlPullParserException | IOException e) {
                // fall-through condition
            } finally {
                // Runs on success and on every caught failure, so the parser is always released.
                parser.close();
            }
        }

        return isAuthenticator;
    }
}
