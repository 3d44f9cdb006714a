package com.selrarel.android.sdk.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;

import java.nio.charset.StandardCharsets;

/**
 * Hands a failed request on to its SWWebServiceResult as an SWError, with the error body as text
 * when the response has one.
 */
class SWErrorListener<T> implements Response.ErrorListener {
    private final SWWebServiceResult<T> mListener;

    SWErrorListener(SWWebServiceResult<T> listener) {
        mListener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        SWError swError = error instanceof SWError ? (SWError) error : new SWError(error);
        String body = error.networkResponse != null && error.networkResponse.data != null
                ? new String(error.networkResponse.data, StandardCharsets.UTF_8) : null;
        mListener.onResponse(null, body, swError, null);
    }
}
