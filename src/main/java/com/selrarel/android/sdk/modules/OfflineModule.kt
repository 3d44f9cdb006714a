/*
 * Answers JavaScript queries about offline content by reading the shared SWOfflineManager and
 * turning the results into bridge values. Lookups resolve Booleans, maps or arrays: a null list
 * becomes an empty array and a missing tracklist an empty map, while a missing album resolves
 * null. The two synchronize calls start work on the manager and resolve true without a result. The
 * track count goes through SDKModule's cached-content manager instead and prefers its offline copy
 * of the content.
 */
package com.selrarel.android.sdk.modules

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.core.cache.models.SWCachedContent
import com.selrarel.android.sdk.core.cache.models.SWCachedContentCallType
import com.selrarel.android.sdk.data.media.SWAlbum
import com.selrarel.android.sdk.data.media.SWTrackList
import com.selrarel.android.sdk.tools.toWritableArray

class OfflineModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {
    override fun getName(): String {
        return REACT_CLASS
    }

    @ReactMethod
    fun isAlbumOffline(albumId: Int, promise: Promise) {
        // Int ids from JavaScript are widened to the Long ids the manager takes.
        promise.resolve(SWOfflineManager.getDefault().isOfflineAlbum(albumId.toLong()))
    }

    @ReactMethod
    fun isOfflineTracklist(tracklistId: Int, promise: Promise) {
        promise.resolve(SWOfflineManager.getDefault().isOfflineTracklist(tracklistId.toLong()))
    }

    @ReactMethod
    fun isTracksOffline(tracks: ReadableArray, promise: Promise) {
        // The ReadableArray is handed to the manager unconverted, and the manager decides what its
        // elements must hold.
        promise.resolve(SWOfflineManager.getDefault().isTracksOffline(tracks))
    }

    @ReactMethod
    fun synchronizeAlbum(albumId: Int, promise: Promise) {
        // Resolves true right after the call returns, with no result from synchronizeAlbum.
        SWOfflineManager.getDefault().synchronizeAlbum(albumId.toLong())
        promise.resolve(true)
    }

    @ReactMethod
    fun synchronizeTracklist(tracklistId: Int, isPrivate: Boolean, promise: Promise) {
        // isPrivate is forwarded unchanged, and the promise again resolves true with nothing
        // checked.
        SWOfflineManager.getDefault().synchronizeTracklist(tracklistId.toLong(), isPrivate)
        promise.resolve(true)
    }

    @ReactMethod
    fun getOfflineAlbum(albumId: Int, promise: Promise) {
        val album = SWOfflineManager.getDefault().getOfflineAlbum(albumId.toLong())
        // A missing album resolves null here, whereas getOfflineTracklist falls back to an empty
        // map.
        promise.resolve(album?.toWritableMap())
    }

    @ReactMethod
    fun getAlbumsOffline(promise: Promise) {
        // When the manager's list is null, an empty array is sent, so JavaScript always receives
        // an array.
        val albums = SWOfflineManager.getDefault().albumsOffline?.toWritableArray() ?: Arguments.createArray()
        promise.resolve(albums)
    }

    @ReactMethod
    fun getOfflineTracklist(tracklistId: Int, promise: Promise) {
        val trackList = SWOfflineManager.getDefault().getOfflineTracklist(tracklistId.toLong())
        promise.resolve(trackList?.toWritableMap() ?: Arguments.createMap())
    }

    @ReactMethod
    fun getTracklistsOffline(promise: Promise) {
        val tracklists = SWOfflineManager.getDefault().tracklistsOffline?.toWritableArray() ?: Arguments.createArray()
        promise.resolve(tracklists)
    }

    @ReactMethod
    fun getOfflineFormat(promise: Promise) {
        val offlineFormat = SWOfflineManager.getDefault().offlineFormat
        promise.resolve(offlineFormat)
    }

    @ReactMethod
    fun getCoverOfflinePath(contentId: Int, type: String, promise: Promise) {
        // Any type other than exactly "SWAlbum", such as "swalbum" or "Album", is looked up as
        // SWTrackList.
        val mClass = if (type == "SWAlbum") SWAlbum::class.java else SWTrackList::class.java
        promise.resolve(SWOfflineManager.getDefault().getCoverOfflinePath(contentId.toLong(), mClass))
    }

    @ReactMethod
    fun getCountAvailableTracksForContent(tracklistId: Int, promise: Promise) {
        // The id is always looked up as a tracklist, whatever content it refers to.
        // An offline tracklist lends its tracks, which are the ones counted.
        val tracklist = SWOfflineManager.getDefault().getOfflineTracklist(tracklistId.toLong())?.let { SWCachedContent(it) } ?: SWCachedContent(
            tracklistId.toLong(),
            SWCachedContentCallType.Tracklist
        )
        // Prefer the offline cached version of the content when one exists
        val content = SDKModule.mCachedContentManager
            ?.retrieveOfflineCachedContent(tracklist) ?: tracklist
        // If mCachedContentManager is null, the promise resolves null instead of a count.
        promise.resolve(SDKModule.mCachedContentManager?.getCountAvailableTracksForContent(content))
    }


    companion object {
        /**
         * getName returns this value, so JavaScript finds the module under this name.
         */
        var REACT_CLASS = "OfflineModule"
    }
}
