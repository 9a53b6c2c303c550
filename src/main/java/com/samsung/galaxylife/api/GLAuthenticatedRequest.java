/*
 * Adds device and location headers to GL API requests, but only while the configuration holds an
 * account; without one the headers are just those of GLRequest. The configuration and location are
 * fixed at construction and are read again each time headers are built.
 */
package com.samsung.galaxylife.api;

import android.location.Location;

import com.android.volley.Response;
import com.samsung.galaxylife.config.GLConfiguration;
import com.samsung.galaxylife.models.S3OAccount;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Map;

public abstract class GLAuthenticatedRequest<T> extends GLRequest<T> {

    private final GLConfiguration mConfig;
    private final Location mLocation;

    public GLAuthenticatedRequest(int aMethod, String aUrlPath, GLConfiguration aConfig,
                                  Location aLocation, Response.Listener<T> aListener, Response.ErrorListener aErrorListener) {
        // Without a body argument the body is the empty string rather than null.
        this(aMethod, aUrlPath, aConfig, aLocation, "", aListener, aErrorListener);
    }

    public GLAuthenticatedRequest(int aMethod, String aUrlPath, GLConfiguration aConfig,
                                  Location aLocation, String aRequestBody, Response.Listener<T> aListener, Response.ErrorListener aErrorListener) {
        super(aMethod, aUrlPath, aRequestBody, aListener, aErrorListener);

        mConfig = aConfig;
        mLocation = aLocation;
    }

    @Override
    protected Map<String, String> buildHeaders() {
        Map<String, String> localHeadersMap = super.buildHeaders();

        S3OAccount localAccount = mConfig.getAccount();
        // With no account, both the device id header and the geolocation header are skipped; a
        // null location drops only the geolocation header.
        if (localAccount != null) {
            localHeadersMap.put("X-Device-Id", String.valueOf(mConfig.getDeviceId()));

            if (mLocation != null) {
                // The coordinates are passed as plain decimal strings, so they keep full precision
                // and do not follow the default locale, e.g. "geo:1.3,103.8".
                localHeadersMap.put("X-Geolocation", MessageFormat.format("geo:{0},{1}",
                        BigDecimal.valueOf(mLocation.getLatitude()).toPlainString(),
                        BigDecimal.valueOf(mLocation.getLongitude()).toPlainString()));
            }
        }

        return localHeadersMap;
    }

}
