/*
 * Pairs an access token with an optional refresh token and copies both into a React bridge map.
 */
package com.selrarel.android.sdk.data

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

class Token(var access_token: String, var refresh_token: String?)

fun Token.toWritableMap(): WritableMap {
    val map = Arguments.createMap()
    map.putString("access_token", access_token)
    map.putString("refresh_token", refresh_token)
    return map
}
