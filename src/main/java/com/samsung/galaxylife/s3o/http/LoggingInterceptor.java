package com.samsung.galaxylife.s3o.http;

import com.samsung.lib.s3o.internal.utils.ChinchillaClient;

/**
 * The sign-in library's request logger (curl-style request, redacted tokens, timing), used by the
 * app's own S3O client.
 */
public class LoggingInterceptor extends ChinchillaClient.LoggingInterceptor {
}
