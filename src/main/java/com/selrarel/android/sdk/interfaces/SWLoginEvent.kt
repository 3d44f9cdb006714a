/*
 * Callback for a login attempt: it gets either an error or the logged-in user.
 */
package com.selrarel.android.sdk.interfaces

import com.selrarel.android.sdk.data.SWError
import com.selrarel.android.sdk.data.SWUser

interface SWLoginEvent {
    fun error(e: SWError)
    fun success(user: SWUser)
}
