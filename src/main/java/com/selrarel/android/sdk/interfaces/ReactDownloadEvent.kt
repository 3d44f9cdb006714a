/*
 * Receives download notifications as an event name, a state string and untyped content.
 */
package com.selrarel.android.sdk.interfaces

interface ReactDownloadEvent {
    fun onDownloadEvent(eventName: String, state: String, content: Any)
}
