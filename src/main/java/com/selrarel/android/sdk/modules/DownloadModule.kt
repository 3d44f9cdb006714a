/*
 * Exposes offline download controls to JavaScript as a React Native module and forwards each call
 * to the shared SWOfflineManager instance. Every bridge method first calls registerDownloadEvent,
 * so the download listener exists and points at the current React context before any offline work
 * starts. Apart from setOfflineAlbum, the add, delete and synchronize calls turn the manager's
 * Boolean into the promise: true resolves true, false rejects with the authentication error code
 * and its JSON text. Setters store a flag or format on the manager and resolve a fixed value,
 * while getters resolve the manager's current value.
 */
package com.selrarel.android.sdk.modules

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.data.SWError
import com.selrarel.android.sdk.interfaces.ReactDownloadEvent
import com.selrarel.android.sdk.modules.event.DownloadEventManager

/**
 * The context is kept so registerDownloadEvent can hand it to the shared listener on every call.
 */
class DownloadModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    /**
     * JavaScript finds this module by the name returned here, read from the companion's
     * REACT_CLASS each time it is asked.
     */
    override fun getName(): String {
        return REACT_CLASS
    }

    @ReactMethod
    fun setOfflineAlbum(albumId: Int, promise: Promise) {
        registerDownloadEvent()
        // Unlike the other add and delete calls, the manager's result is resolved as is, so this
        // method never calls reject; the Int id is widened to Long without loss.
        promise.resolve(SWOfflineManager.getDefault().addAlbumInOffline(albumId.toLong()))
    }

    @ReactMethod
    fun deleteAlbumFromOffline(albumId: Int, promise: Promise) {
        registerDownloadEvent()
        // A false result is reported as an authentication error, and the code string and JSON
        // message both come from the same SWError.Errors constant.
        if (SWOfflineManager.getDefault().deleteAlbumFromOffline(albumId.toLong())) {
            promise.resolve(true)
        } else {
            promise.reject(SWError.Errors.AUTHENTICATION_ERROR_CODE.toString(),SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE).toJSON()
            )
        }
    }

    @ReactMethod
    fun setOfflineTracklist(trackListId: Int, isPrivate: Boolean, promise: Promise) {
        registerDownloadEvent()
        // isPrivate is passed to the manager unchanged, and the outcome maps to the promise just
        // as in deleteAlbumFromOffline.
        if (SWOfflineManager.getDefault().addTracklistInOffline(trackListId.toLong(), isPrivate)) {
            promise.resolve(true)
        } else {
            promise.reject(SWError.Errors.AUTHENTICATION_ERROR_CODE.toString(),SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE).toJSON()
            )
        }
    }

    @ReactMethod
    fun deleteTracklistFromOffline(trackListId: Int, promise: Promise) {
        registerDownloadEvent()
        if (SWOfflineManager.getDefault().deleteTracklistFromOffline(trackListId.toLong())) {
            promise.resolve(true)
        } else {
            promise.reject(SWError.Errors.AUTHENTICATION_ERROR_CODE.toString(),SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE).toJSON()
            )
        }
    }

    @ReactMethod
    fun setOfflineFavoriteTracks(track_id: Int, promise: Promise) {
        registerDownloadEvent()
        // The track id stays an Int here, while album and tracklist ids are widened to Long before
        // reaching the manager.
        if (SWOfflineManager.getDefault().addFavoriteTracksInOffline(track_id)) {
            promise.resolve(true)
        } else {
            promise.reject(SWError.Errors.AUTHENTICATION_ERROR_CODE.toString(),SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE).toJSON()
            )
        }
    }

    @ReactMethod
    fun deleteFavoriteTracksFromOffline(trackId: Int, promise: Promise) {
        registerDownloadEvent()
        // Same true-or-reject mapping as the add call above, again with an Int id.
        if (SWOfflineManager.getDefault().deleteFavoriteTracksFromOffline(trackId)) {
            promise.resolve(true)
        } else {
            promise.reject(SWError.Errors.AUTHENTICATION_ERROR_CODE.toString(),SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE).toJSON()
            )
        }
    }

    @ReactMethod
    fun synchronizeFavTracks(promise: Promise) {
        registerDownloadEvent()
        // No id is passed to the manager, and a false result rejects with the authentication error
        // code as elsewhere.
        if (SWOfflineManager.getDefault().synchronizeFavoriteTracksInOffline()) {
            promise.resolve(true)
        } else {
            promise.reject(SWError.Errors.AUTHENTICATION_ERROR_CODE.toString(),SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE).toJSON()
            )
        }
    }

    @ReactMethod
    fun synchronizeTopTracks(project_id: Int, promise: Promise) {
        registerDownloadEvent()
        // project_id goes to the manager as an Int, and a false result rejects as in the other
        // synchronize call.
        if (SWOfflineManager.getDefault().synchronizeTopTracksInOffline(project_id)) {
            promise.resolve(true)
        } else {
            promise.reject(SWError.Errors.AUTHENTICATION_ERROR_CODE.toString(),SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE).toJSON() )
        }
    }

    @ReactMethod
    fun setSynchronizationWithWIFI(wifiOnly: Boolean, promise: Promise) {
        registerDownloadEvent()
        val swOfflineManager = SWOfflineManager.getDefault()
        swOfflineManager.setSynchronizationWithWIFI(wifiOnly)
        // Resolves the requested value rather than one read back from the manager.
        promise.resolve(wifiOnly)
    }

    @ReactMethod
    fun getSynchronizationWithWIFI(promise: Promise) {
        registerDownloadEvent()
        val swOfflineManager = SWOfflineManager.getDefault()
        // Counterpart of setSynchronizationWithWIFI; it resolves whatever flag the manager holds
        // now.
        promise.resolve(swOfflineManager.synchronizationWithWIFI)
    }

    @ReactMethod
    fun setOfflineOnly(offlineOnly: Boolean, promise: Promise){
        registerDownloadEvent()
        val swOfflineManager = SWOfflineManager.getDefault()
        swOfflineManager.setForceOffline(offlineOnly)
        // Echoes the requested flag, just as setSynchronizationWithWIFI does.
        promise.resolve(offlineOnly)
    }

    @ReactMethod
    fun getOfflineOnly(promise: Promise) {
        registerDownloadEvent()
        val swOfflineManager = SWOfflineManager.getDefault()
        // Resolves the manager's current forceOffline flag, the value set through setOfflineOnly.
        promise.resolve(swOfflineManager.forceOffline)
    }

    @ReactMethod
    fun setOfflineFormat(offlineFormat: String, promise: Promise){
        registerDownloadEvent()
        val swOfflineManager = SWOfflineManager.getDefault()
        // The format string reaches the manager without any check here.
        swOfflineManager.setOfflineFormat(offlineFormat)
        // Resolves true rather than echoing the format back; getOfflineFormat in OfflineModule
        // reads it.
        promise.resolve(true)
    }

    @ReactMethod
    fun purgeAll(promise: Promise){
        registerDownloadEvent()
        // The promise resolves true after purgeAll returns, and no result from the purge is
        // checked.
        SWOfflineManager.getDefault().purgeAll()
        promise.resolve(true);
    }

    // EVENT
    fun registerDownloadEvent() {
        // The listener lives in the companion object, so it is created and registered once per
        // process across module instances. Later calls point it at this module's context, which
        // is a new one after JavaScript reloads.
        if (DownloadModule.downloadEvent == null) {
            Log.d("Jordan", "register download event")
            // Storing it in the companion before registering makes every later call take the else
            // branch.
            DownloadModule.downloadEvent =
                DownloadEventManager(context)
            // The listener is registered with the manager only here, on first creation; later
            // calls change the context on this same object instead.
            SWOfflineManager.getDefault().registerReactDownloadEvent(downloadEvent)
        } else {
            (DownloadModule.downloadEvent as DownloadEventManager).mReactContext = context
        }
    }

    /**
     * Companion fields are shared by all instances of this module in the process.
     */
    companion object {
        /**
         * getName returns this value; since it is a var, reassigning it changes the returned name.
         */
        var REACT_CLASS = "DownloadModule"
        /**
         * Only a DownloadEventManager may be stored here, because registerDownloadEvent casts this
         * field to that type once it is non-null.
         */
        var downloadEvent: ReactDownloadEvent? = null
    }
}
