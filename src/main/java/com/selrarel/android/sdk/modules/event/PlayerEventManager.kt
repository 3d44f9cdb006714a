package com.selrarel.android.sdk.modules.event

import android.util.Log

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.selrarel.android.sdk.core.SWPlayer.PLAYER_STATE
import com.selrarel.android.sdk.data.SWError
import com.selrarel.android.sdk.data.media.SWTrack
import com.selrarel.android.sdk.interfaces.SWPlayerEvent
import com.selrarel.android.sdk.tools.ReactEventSender

import org.json.JSONObject

//For player

class PlayerEventManager(var mReactContext: ReactContext?) : SWPlayerEvent {


    /**
     * Called when a new streaming is about to start
     * @param track the track that starts to stream
     */
    override fun onPlayback(track: SWTrack?) {
        Log.d("Lotte", "onPlayback")
        // track must be non-null. The tag is sent both as event name and as state, with the
        // track's light map as payload.
        val event: WritableMap = track!!.lightObjectForEvent
        ReactEventSender.sendReactPlayerEvent(mReactContext!!, ReactEventTags.TRACK_WILL_START_PLAYING, ReactEventTags.TRACK_WILL_START_PLAYING, event)
    }

    /**
     * Called when the player raised an error during stream
     * @param playerError Player Error
     */
    override fun onPlaybackError(playerError: Exception?) {
        Log.d("Lotte", "onPlaybackError")
        val errorMap = HashMap<String, Any>()
        // Only SWError supplies its own code. Any other exception is reported with the fixed code
        // 1000 and its toString text. A null error gives the fallback message.
        when (playerError) {
            is SWError -> {
                errorMap["errorMessage"] = playerError.errorMessage ?: "Player error null"
                errorMap["code"] = playerError.code
            }
            else       -> {
                errorMap["errorMessage"] = playerError?.toString() ?: "Player error null"
                errorMap["code"] = 1000
            }
        }
        Log.d("Lotte", "onPlaybackError errorMap $errorMap")
        ReactEventSender.sendReactPlayerEvent(mReactContext!!, ReactEventTags.PLAYER_ERROR, ReactEventTags.PLAYER_ERROR, errorMap)
    }

    /**
     * Called when a stream has finished
     */
    override fun onFinished() {
    }

    /**
     * Called when the track has been changed to next
     */
    override fun onNext() {
    }
    /**
     * Called when the next button has been pressed by the user - it mean the next track has not yet started.
     */
    override fun onNextPressed() {
    }

    /**
     * Called to report when a track time has been updated
     * @param playerState the player state
     * @param positionInMs the position in ms
     * @param durationInMs the duration in ms
     */
    override fun onTimeUpdate(playerState: PLAYER_STATE?, positionInMs: Int, durationInMs: Int) {
        Log.d("Lotte", "onTimeUpdate " + positionInMs + " " + durationInMs)
        val params = LinkedHashMap<String, Any>()
        // A null state or PLAYER_STATE_MUSIC_END sends no times, but the event still fires with an
        // empty map.
        if (playerState != null && playerState != PLAYER_STATE.PLAYER_STATE_MUSIC_END) {
            // Integer division truncates to whole seconds, so 59999 ms is reported as 59.
            params["currentTime"] = positionInMs / 1000
            params["totalTime"] = durationInMs / 1000
        }
        // A null state is sent as an empty string.
        ReactEventSender.sendReactPlayerEvent(mReactContext!!, ReactEventTags.TIME_UPDATE, playerState?.toString() ?: "", params)
    }

    /**
     * Called when the track has been changed to previous
     */
    override fun onPrevious() {
    }
    /**
     * Called when previous button has been pressed by the user - it mean the previous track has not yet started.
     */
    override fun onPreviousPressed() {
    }

    /**
     * Called when the play queue has changed
     */
    override fun onPlayqueueChanged(playqueue: MutableList<SWTrack>?) {
        Log.d("Lotte", "onPlayqueueChanged")
        // playqueue must be non-null. An empty list is still forwarded.
        ReactEventSender.sendReactPlayerEvent(mReactContext!!, ReactEventTags.PLAYQUEUE_DID_CHANGE, ReactEventTags.PLAYQUEUE_DID_CHANGE, playqueue!!)
    }

    /**
     * Called to report when a new track buffer has been updated
     * @param progress the progress position relative to the duration
     */
    override fun onBufferUpdate(progress: Int) {
    }

    override fun onChromecastPlayerUpdate(json: JSONObject?) {
    }
}
