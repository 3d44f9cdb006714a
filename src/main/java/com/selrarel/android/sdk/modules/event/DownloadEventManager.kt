/*
 * Relays download callbacks to React, passing name, state and content unchanged to
 * ReactEventSender with the held context.
 */
package com.selrarel.android.sdk.modules.event

import android.util.Log

import com.facebook.react.bridge.ReactContext
import com.selrarel.android.sdk.interfaces.ReactDownloadEvent
import com.selrarel.android.sdk.tools.ReactEventSender

class DownloadEventManager(var mReactContext: ReactContext?) : ReactDownloadEvent {
    override fun onDownloadEvent(eventName: String, state: String, content: Any) {
        Log.d("Lotte", "Sending ReactDownloadEvent")
        // mReactContext must be non-null by the time an event arrives, or the !! throws.
        ReactEventSender.sendReactEvent(mReactContext!!, eventName, state, content)
    }
}
