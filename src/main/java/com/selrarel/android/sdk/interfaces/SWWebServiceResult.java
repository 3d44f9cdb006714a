/*
 * Receives a web call's typed result, raw JSON, error and request tag.
 */
package com.selrarel.android.sdk.interfaces;

import com.selrarel.android.sdk.data.SWError;

public interface SWWebServiceResult<T> {

    void onResponse(T response, String jsonResult, SWError error, Object requestTag);

}
