/*
 * Turns token and subscription callbacks into React events. Each method sends one event whose name
 * and state come from ReactEventTags, so JS tells outcomes apart by state.
 */
package com.selrarel.android.sdk.modules.event

import android.util.Log

import com.facebook.react.bridge.ReactContext
import com.selrarel.android.sdk.data.SWUser
import com.selrarel.android.sdk.interfaces.SWTokenEvent
import com.selrarel.android.sdk.tools.ReactEventSender

class TokenEventManager(var context: ReactContext) : SWTokenEvent {

    override fun subscriptionExpired() {
        Log.d("Lotte", "The user Subscription has expired (not the token, the subscription")

        // The state tag is also sent as the content, so JS gets no other payload.
        ReactEventSender.sendReactEvent(context, ReactEventTags.SUBSCRIPTION, ReactEventTags.SUBSCRIPTION_EXPIRED, ReactEventTags.SUBSCRIPTION_EXPIRED)
    }

    override fun tokenHasBeenRefreshed(user: SWUser?) {
        Log.d("Lotte", "send new user to JS")

        // user must be non-null or the !! throws; JS receives both new tokens under the
        // access_token and refresh_token keys.
        val params: HashMap<String, Any> = hashMapOf(Pair("access_token", user!!.access_token), Pair("refresh_token", user.refresh_token))
        ReactEventSender.sendReactEvent(context, ReactEventTags.REFRESH_TOKEN, ReactEventTags.TOKEN_UPDATED, params)
    }

    override fun newLoginRequired() {
        Log.d("Lotte", "Failed to refresh token even after relogin")

        // This uses the same event name as a successful refresh, and only the TOKEN_FAILED state
        // marks the failure.
        ReactEventSender.sendReactEvent(context, ReactEventTags.REFRESH_TOKEN, ReactEventTags.TOKEN_FAILED, ReactEventTags.TOKEN_FAILED)
    }
}
