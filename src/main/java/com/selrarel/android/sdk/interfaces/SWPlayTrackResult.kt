/*
 * Generic callback taking a typed response plus its JSON text, error, preview flag and tag.
 */
package com.selrarel.android.sdk.interfaces

import com.selrarel.android.sdk.data.SWError

interface SWPlayTrackResult<T>{
    fun onResponse(response: T, jsonResult: String, error: SWError, forcePreview: Boolean, requestTag: Any)
}
