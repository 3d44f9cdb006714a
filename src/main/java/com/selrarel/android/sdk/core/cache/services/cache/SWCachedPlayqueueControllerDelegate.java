package com.selrarel.android.sdk.core.cache.services.cache;

import android.support.annotation.NonNull;

import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWError;

/**
 * Interface definition of a callback to be invoked to help implement the SDK.
 *
 * It is called when a cached content is about to stop playing or when its track list has changed
 */

 public interface SWCachedPlayqueueControllerDelegate {
     /**
      * Called with a copy of the cached content before its playback is stopped.
      */
     void playqueueCachedContentWillStopPlaying(@NonNull SWCachedContent cachedContent);

     /**
      * Called with a copy of the cached content when its track list has changed.
      */
     void playqueueCachedContentDidChange(@NonNull SWCachedContent cachedContent);

     /**
      * Called when fetching additional tracks fails; the error carries the reason.
      */
     void downloadOfAdditionalTracksDidFail(@NonNull SWError error);
 }
