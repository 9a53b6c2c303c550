package com.samsung.lib.s3o;

import android.support.annotation.NonNull;

/**
 * Interface to provide configured S3O configuration parameters
 */
public interface S3OConfiguration {
    /**
     * Get the URL for the Chinchilla API to use
     * @return Base endpoint to connect to when using the Chinchilla API
     */
    @NonNull
    String getChinchillaUrl();

    /**
     * Get the client ID to register with Chinchilla when performing requests
     * @return Client ID for accessing the Chinchilla API
     */
    @NonNull
    String getChinchillaClientId();

    /**
     * Check if debugging information should be printed for error to logs
     * @return True if API and other networking library's should emit debugging information
     */
    boolean isDebug();
}
