package com.selrarel.android.sdk.core.cache.services.cache;

import android.support.annotation.NonNull;

import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWError;

/**
 * Interface definition of a callback to be invoked to help implement the SDK.
 *
 * It is called when a track is about to be stopped or when its entry in the database has changed
 */

 public interface SWCachedPlayqueueControllerDelegate {
     /**
      * Called with the cached entry of a track before its playback is stopped.
      */
     void playqueueCachedContentWillStopPlaying(@NonNull SWCachedContent cachedTrack);

     /**
      * Called when the database entry of a cached track has changed.
      */
     void playqueueCachedContentDidChange(@NonNull SWCachedContent cachedTrack);

     /**
      * Called when fetching additional tracks fails; the error carries the reason.
      */
     void downloadOfAdditionalTracksDidFail(@NonNull SWError error);
 }
