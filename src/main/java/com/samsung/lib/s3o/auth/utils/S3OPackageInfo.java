package com.samsung.lib.s3o.auth.utils;

import android.content.pm.ServiceInfo;
import android.support.annotation.Nullable;

/**
 * Holds the data published by an S3O token-provider package.
 */
public class S3OPackageInfo {

    /** The package name of the package containing the authenticator and/or auth-manager */
    public String packageName;
    /** flag indicating if the authenticator is enabled */
    public boolean authenticatorEnabled = false;
    /** The service-info serving as an authenticator */
    @Nullable
    public ServiceInfo authenticatorInfo;
    /** The service-info serving as an S3O auth-manager */
    @Nullable
    public ServiceInfo authManagerInfo;
    /** The version of the package */
    public int version = 0;

}
