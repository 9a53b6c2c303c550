/*
 * Response listener that ignores every result, for requests whose reply is not used.
 */
package com.samsung.galaxylife.api;

import com.android.volley.Response;

public class NullListener<T> implements Response.Listener<T> {

    @Override
    public void onResponse(T aResponse) {
        // Intentional no-op
    }

}
