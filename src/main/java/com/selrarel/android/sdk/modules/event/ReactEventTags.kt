/*
 * Defines the string tags that native code sends to React as event names and states. Callers such
 * as PlayerEventManager and TokenEventManager pass them to ReactEventSender.
 */
package com.selrarel.android.sdk.modules.event

class ReactEventTags {

    /**
     * Because these are const vals in the companion object, callers write ReactEventTags.NAME
     * without creating an instance.
     */
    companion object {
        const val DOWNLOAD_TRACK = "DOWNLOAD_TRACK"
        const val REMOVE_TRACK = "REMOVE_TRACK"
        const val DOWNLOAD_STARTED = "DOWNLOAD_STARTED"
        const val DOWNLOAD_FINISHED = "DOWNLOAD_FINISHED"
        const val DOWNLOAD_FAILED = "DOWNLOAD_FAILED"
        const val REMOVE_STARTED = "REMOVE_STARTED"
        const val REMOVE_FINISHED = "REMOVE_FINISHED"
        const val PURGE_STARTED = "PURGE_STARTED"
        const val PURGE_FINISHED = "PURGE_FINISHED"
        const val PURGE_FAILED = "PURGE_FAILED"
        const val PURGE_ALL = "PURGE_ALL"
        const val DOWNLOAD_CONTENT = "DOWNLOAD_CONTENT"
        const val REMOVE_CONTENT = "REMOVE_CONTENT"
        const val DOWNLOAD_CONTENT_STARTED = "DOWNLOAD_CONTENT_STARTED"
        const val DOWNLOAD_CONTENT_FINISHED = "DOWNLOAD_CONTENT_FINISHED"
        const val DOWNLOAD_CONTENT_FAILED = "DOWNLOAD_CONTENT_FAILED"
        const val DOWNLOAD_CONTENT_INQUEUE = "DOWNLOAD_CONTENT_INQUEUE"
        const val REMOVE_CONTENT_STARTED = "REMOVE_CONTENT_STARTED"
        const val REMOVE_CONTENT_FINISHED = "REMOVE_CONTENT_FINISHED"
        /**
         * TokenEventManager sends SUBSCRIPTION as the event name, with SUBSCRIPTION_EXPIRED as the
         * state.
         */
        const val SUBSCRIPTION = "SUBSCRIPTION"
        const val SUBSCRIPTION_EXPIRED = "SUBSCRIPTION_EXPIRED"
        const val TOKEN_UPDATED = "TOKEN_UPDATED"
        const val TOKEN_FAILED = "TOKEN_FAILED"
        /**
         * REFRESH_TOKEN is the event name for both the TOKEN_UPDATED and TOKEN_FAILED states.
         */
        const val REFRESH_TOKEN = "REFRESH_TOKEN"
        const val PLAYER_ERROR = "PLAYER_ERROR"
        const val PLAYER_UPDATE = "PLAYER_UPDATE"
        const val PLAYQUEUE_DID_CHANGE = "PLAYQUEUE_DID_CHANGE"
        /**
         * These two values differ from their constant names, so JS receives NEXT and PREVIOUS.
         */
        const val PLAYER_UPDATE_NEXT = "NEXT"
        const val PLAYER_UPDATE_PREVIOUS = "PREVIOUS"
        /**
         * PlayerEventManager sends this name with the player state's string as the state.
         */
        const val TIME_UPDATE = "TIME_UPDATE"
        const val TRACK_WILL_START_PLAYING = "TRACK_WILL_START_PLAYING"

    }
}
