/*
 * Bridges JavaScript calls to the SDK's default player: each @ReactMethod forwards its arguments
 * to SWPlayer.getDefault() and, where a Promise is passed, resolves it with true or the value
 * read, without waiting for playback. Most calls first run registerPlayerEvent, which keeps one
 * PlayerEventManager in the companion object registered with the player and pointed at this
 * module's current context, so player events reach JavaScript. That listener is shared by every
 * instance of the module. Offline statistics are sent through SWOfflineManager instead.
 */
package com.rennonor.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.core.SWPlayer
import com.selrarel.android.sdk.data.media.SWAlbum
import com.selrarel.android.sdk.interfaces.SWPlayerEvent
import com.selrarel.android.sdk.modules.event.PlayerEventManager
import com.selrarel.android.sdk.tools.convertMapToJsonObject

import org.json.JSONException

class PlayerModule internal constructor(private var context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName(): String {
        return REACT_CLASS
    }

    @ReactMethod
    fun playTrack(trackId: Int, tracklistId: Int?, forcePreview: Boolean, promise: Promise) {
        // Registering before the command lets events from this playback reach JavaScript; the
        // promise resolves as soon as the command is issued.
        registerPlayerEvent()
        SWPlayer.getDefault().playTrack(trackId.toLong(), tracklistId, forcePreview, "")
        promise.resolve(true)
    }

    @ReactMethod
    fun getVolume(promise: Promise) {
        registerPlayerEvent()
        promise.resolve(SWPlayer.getDefault().volumeSound)
    }

    @ReactMethod
    fun setVolume(value: Float, promise: Promise) {
        registerPlayerEvent()
        SWPlayer.getDefault().setVolumeSound(value)
        promise.resolve(true)
    }

    /**
     * Reads the maximum without registering the listener.
     */
    @ReactMethod
    fun getVolumeMax(promise: Promise) {
        promise.resolve(SWPlayer.getDefault().volumeSoundMax)
    }

    @ReactMethod
    fun playSongWithStream(stream: String, streamTitle: String, streamAlbum: String, streamCover: String, promise: Promise) {
        registerPlayerEvent()
        SWPlayer.getDefault().playSongWithStream(stream, streamTitle, streamAlbum, streamCover)
        promise.resolve(true)
    }

    @ReactMethod
    fun pause(promise: Promise) {
        registerPlayerEvent()
        SWPlayer.getDefault().pause()
        promise.resolve(true)
    }

    @ReactMethod
    fun resume(promise: Promise) {
        // Unlike pause, this does not refresh the listener, so events go to whatever context it
        // last held.
        SWPlayer.getDefault().resume()
        promise.resolve(true)
    }

    @ReactMethod
    @Throws(JSONException::class)
    fun playAlbum(albumMap: ReadableMap, promise: Promise) {
        registerPlayerEvent()
        // The map is rebuilt as JSON text for the SWAlbum constructor; a JSONException propagates
        // and leaves the promise unresolved.
        val album = SWAlbum(albumMap.convertMapToJsonObject().toString())
        SWPlayer.getDefault().playAlbum(album)
        promise.resolve(true)
    }

    @ReactMethod
    fun playTracklist(tracklistId: Int, promise: Promise) {
        registerPlayerEvent()
        SWPlayer.getDefault().playTracklist(tracklistId.toLong())
        promise.resolve(true)
    }

    @ReactMethod
    fun next(promise: Promise) {
        registerPlayerEvent()
        SWPlayer.getDefault().next()
        promise.resolve(true)
    }

    @ReactMethod
    fun stop(promise: Promise) {
        registerPlayerEvent()
        SWPlayer.getDefault().stop()
        promise.resolve(true)
    }

    @ReactMethod
    fun previous(promise: Promise) {
        registerPlayerEvent()
        SWPlayer.getDefault().previous()
        promise.resolve(true)
    }

    @ReactMethod
    fun seekTo(seconds: Int, promise: Promise) {
        registerPlayerEvent()
        // The player takes the position scaled by 1000, so 90 seconds is passed as 90000.
        SWPlayer.getDefault().seekTo(seconds * 1000)
        promise.resolve(true)
    }

    @ReactMethod
    fun setReactContext(reactContext: ReactApplicationContext) {
        // Only updates the field; the shared listener picks up the new context on the next
        // registerPlayerEvent call.
        context = reactContext
    }

    @ReactMethod
    fun createStat(status: String) {
        // No promise is taken, so JavaScript gets no result or error from this call.
        SWPlayer.getDefault().createStat(status)
    }

    @ReactMethod
    fun pushOfflineStat() {
        SWOfflineManager.getDefault().getAndSendOfflineStats()
    }

    fun registerPlayerEvent() {
        // The listener is built on first call; later calls point it at this module's context,
        // which is a new one after JavaScript reloads.
        if (playerEvent == null) {
            playerEvent = PlayerEventManager(context)
            SWPlayer.getDefault().registerPlayerEvent(playerEvent)
        } else {
            (playerEvent as PlayerEventManager).mReactContext = context
        }
    }

    companion object {
        val REACT_CLASS: String = "PlayerModule"
        /**
         * Companion storage lets the listener outlive module instances; in this file it is
         * assigned only in registerPlayerEvent, with a PlayerEventManager, which the cast there
         * relies on.
         */
        var playerEvent: SWPlayerEvent? = null
    }
}
