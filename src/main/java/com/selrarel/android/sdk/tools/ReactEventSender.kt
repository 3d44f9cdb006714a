package com.selrarel.android.sdk.tools

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.selrarel.android.sdk.data.media.SWMedia
import com.selrarel.android.sdk.modules.SDKModule

/**
 * Class to easily send Event to React Native view
 *
 * Use the functions below to properly format data to be used by React Native app
 */
class ReactEventSender {
    /**
     * These helpers are static so Java callers can use them without an instance.
     */
    companion object {

        /**
         * Function that will send Event to React Native view, and format data specifically for Player
         * @param reactContext - React Native Context
         * @param eventName - Name of the event you want send
         * @param state - `state` params for the Event
         * @param content - Additional data you want to pass
         */
        @JvmStatic
        fun sendReactPlayerEvent(
            reactContext: ReactContext,
            eventName: String,
            state: String,
            content: Any
        ) {
            val formattedEvent = formatEventForPlayer(state, content)
            SDKModule.sendEvent(reactContext, eventName, formattedEvent)
        }

        /**
         * Function that will send Event to React Native view
         * @param reactContext - React Native Context
         * @param eventName - Name of the event you want send
         * @param state - `state` params for the Event
         * @param content - Additional data you want to pass
         */
        @JvmStatic
        fun sendReactEvent(
            reactContext: ReactContext,
            eventName: String,
            state: String,
            content: Any
        ) {

            // Content that is already a WritableMap is reused, not copied, so adding `state` below
            // changes the caller's map. A Map is converted. Anything else is wrapped as its string
            // under `content`.
            val map: WritableMap = when (content) {
                is WritableMap -> content
                is Map<*,*> -> (content as Map<String, Any>).convertToWritableMap()
                else -> WritableNativeMap().apply {
                    putString("content", content.toString())
                }
            }

            // Set last, so this overwrites any `state` key already in the content.
            map.putString("state", state)
            SDKModule.sendEvent(reactContext, eventName, map)
        }

        /**
         * Builds the Player event: `content` holds the map (converted from a Map), or the list of media maps, plus `state`
         */
        fun formatEventForPlayer(state: String, content: Any): WritableMap {
            val writeMap = Arguments.createMap()
            if (content is Map<*, *>) {
                writeMap.putMap("content", (content as Map<String, Any>).convertToWritableMap())
            } else if (content is WritableMap) {
                writeMap.putMap("content", content)
            } else if (content is List<*>) {
                writeMap.putArray("content", Arguments.createArray().apply { content.forEach { pushMap((it as SWMedia).toWritableMap()) } })
            }
            writeMap.putString("state", state)
            return writeMap
        }
    }
}
