package com.selrarel.android.sdk.core.cache.services.cache;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.core.SWPlayer;
import com.selrarel.android.sdk.core.SWSdk;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.core.cache.models.SWCachedContentTrackLoader;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.tools.SWLog;

import java.lang.ref.WeakReference;

/**
 * SWCachedContentManager is used to manage the cached content. It controls how the cached content
 * can be used or get updated.
 */
public class SWCachedContentManager {

    @NonNull
    private final SWPlayer mPlayer;
    @NonNull
    private final SWOfflineManager mOfflineManager;
    @Nullable
    private SWCachedPlayqueueController mCachedPlayqueueController;
    /**
     * Held weakly so the manager does not keep the delegate alive. Callers must keep their own
     * reference.
     */
    @NonNull
    private WeakReference<SWCachedContentManagerDelegate> mDelegate = new WeakReference<>(null);

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the manager. Download retries run on that thread.
     */
    @NonNull
    private Handler mHandler = new Handler();
    /**
     * Set while a delayed retry is pending and cleared when it runs. This stops repeated failures
     * from stacking several retries.
     */
    private Boolean isRetryingDownload = false;

    public SWCachedContentManager(@NonNull SWPlayer player, @NonNull SWOfflineManager offlineManager) {
        mPlayer = player;
        mOfflineManager = offlineManager;
    }

    @Nullable
    public SWCachedContentManagerDelegate getDelegate() {
        return mDelegate.get();
    }

    public void setDelegate(@Nullable SWCachedContentManagerDelegate delegate) {
        mDelegate = new WeakReference<>(delegate);
    }

    /**
     * Add cached content in offline and will never be deleted.
     *
     * @param cachedContent The cached content
     */
    public void addCachedContentInOffline(@NonNull SWCachedContent cachedContent) {
        if (SWSdk.DEBUG) {
            Log.v("selrarel-cache", "ContentManager | addCachedContentInOffline " + cachedContent);
        }

        // Specify that it should be saved permanently
        cachedContent.isTemporaryCached = false;
        // The caller's object is changed in place before saving. A later
        // removeCachedContentFromOffline() then takes the permanent delete path.
        mOfflineManager.addCachedContentInOffline(cachedContent);
    }

    /**
     * Remove cached content from offline.
     *
     * @param cachedContent The cached content
     */
    public void removeCachedContentFromOffline(@NonNull SWCachedContent cachedContent) {
        // The flag picks which offline store to delete from. It must still match the value the
        // content was saved with.
        if (cachedContent.isTemporaryCached) {
            mOfflineManager.deleteCachedContentFromOffline(cachedContent);
        } else {
            mOfflineManager.deletePermanentCachedContentFromOffline(cachedContent);
        }
    }

    /**
     * @param cachedContent The cached content to retrieve from offline
     * @return SWCachedContent
     */
    @Nullable
    public SWCachedContent retrieveOfflineCachedContent(@NonNull SWCachedContent cachedContent) {
        SWCachedContent retrievedContent = mOfflineManager.getOfflineCachedContent(cachedContent.getServiceId(), cachedContent.getCallType(), null);

        // Temporary entries found here are deleted and reported as absent. Only permanently cached
        // content is returned.
        if (retrievedContent != null && true == retrievedContent.isTemporaryCached) {
            // Remove content
            removeCachedContentFromOffline(cachedContent);
            retrievedContent = null;
        }

        return retrievedContent;
    }

    /**
     * Check if the content is saved offline.
     *
     * @param cachedContent The cached content
     * @return boolean Contents already cached
     */
    public Boolean isCachedContentPermanentlyCached(@NonNull SWCachedContent cachedContent) {
        SWCachedContent retrievedContent = mOfflineManager.getOfflineCachedContent(cachedContent.getServiceId(), cachedContent.getCallType(), false);
        return (retrievedContent != null && !retrievedContent.isTemporaryCached);
    }

    /**
     * Preload tracks in offline if needed and add the cached content to offline
     *
     * @param cachedContent The cached content to add and preload
     */
    public void addAndPreloadCachedContent(@NonNull final SWCachedContent cachedContent) {

        if (SWSdk.DEBUG) {
            Log.v("selrarel-cache", "ContentManager | addAndPreloadCachedContent " + cachedContent);
        }

        // Add cachedContent in offline
        addCachedContentInOffline(cachedContent);

        // Download tracks in offline
        SWCachedContentTrackLoader.getNewTracksFromService(cachedContent, new SWCachedContentTrackLoader.TrackLoaderCallback() {

            @Override
            public void onNewContentReceived(@NonNull Object object) {
                // The content is saved once before the request and again here with the received
                // tracks. It is therefore stored offline even if the request never completes.
                cachedContent.setContent(object);
                addCachedContentInOffline(cachedContent);
            }

            @Override
            public void onError(@NonNull SWError error) {
                // The entry is removed only if it holds no tracks. Tracks cached earlier survive a
                // failed refresh.
                if (cachedContent.getTracks().size() == 0) {
                    // Delete content
                    removeCachedContentFromOffline(cachedContent);
                }

                SWLog.w("> addAndPreloadCachedContent failed with error " + error);
            }
        });
    }

    /**
     * Create a cachedPlayqueue controller to play a cached content
     *
     * @param cachedContent The cached content to play
     */
    public void playCachedContent(@NonNull SWCachedContent cachedContent) {
        // Stopping a running controller empties the player queue and may delete its temporary
        // cache. This must happen before the new queue is built.
        stopCachedContent();

        if (SWSdk.DEBUG) {
            Log.v("selrarel-cache", "ContentManager | playCachedContent " + cachedContent);
        }

        // Create a SWCachedContentController
        mCachedPlayqueueController = new SWCachedPlayqueueController(mPlayer, cachedContent);
        // The delegate is set before start(), so changes made during the first download are saved
        // and forwarded.
        mCachedPlayqueueController.setDelegate(mCachedPlayqueueDelegate);

        // Prepare tracklist to play on player
        mPlayer.emptyPlayqueue();
        // The player starts with the tracks already cached. The controller appends downloaded
        // tracks later.
        mPlayer.addTracks(cachedContent.getTracks());

        // Play content
        mCachedPlayqueueController.start();
    }

    /**
     * Stop cachedPlayqueue controller
     */
    public void stopCachedContent() {
        if (mCachedPlayqueueController != null) {
            if (SWSdk.DEBUG) {
                Log.v("selrarel-cache", "ContentManager | stopCachedContent");
            }
            mCachedPlayqueueController.stop();
            mCachedPlayqueueController = null;
        }
    }

    private final SWCachedPlayqueueControllerDelegate mCachedPlayqueueDelegate = new SWCachedPlayqueueControllerDelegate() {
        @Override
        public void playqueueCachedContentDidChange(@NonNull SWCachedContent cachedContent) {

            if (SWSdk.DEBUG) {
                Log.v("selrarel-cache", "ContentManager | playqueueCachedContentDidChange (" + cachedContent.getTracks().size() + "): " + cachedContent);
            }

            // Re-save content in offline
            mOfflineManager.addCachedContentInOffline(cachedContent);

            // Every change is saved offline first, then forwarded only if the weakly held delegate
            // is still alive.
            if (mDelegate.get() != null) {
                mDelegate.get().playqueueCachedContentDidChange(cachedContent);
            }
        }

        @Override
        public void playqueueCachedContentWillStopPlaying(@NonNull SWCachedContent cachedContent) {

            if (SWSdk.DEBUG) {
                Log.v("selrarel-cache", "ContentManagerSWCachedContentManager | playqueueCachedContentWillStopPlaying. Delete?" + cachedContent.isTemporaryCached);
            }

            // Only temporary content is deleted when playback stops. Permanent content stays
            // offline.
            if (cachedContent.isTemporaryCached) {
                mOfflineManager.deleteCachedContentFromOffline(cachedContent);
            }
        }

        @Override
        public void downloadOfAdditionalTracksDidFail(@NonNull SWError error) {

            // Log error
            SWLog.e("ContentManager | downloadOfAdditionalTracksDidFail: " + error + "Will retry in 7 seconds.");

            // Schedule a retry of the download
            if (isRetryingDownload)
                return;

            // A retry is scheduled 7000 ms later. A failure while a retry is already pending is
            // only logged.
            isRetryingDownload = true;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared before retrying, so a failure of this retry can schedule the next
                    // one.
                    isRetryingDownload = false;
                    // The controller may have been stopped during the delay. In that case no
                    // download is attempted.
                    if (mCachedPlayqueueController != null) {
                        mCachedPlayqueueController.downloadAdditionalTracksIfNecessary();
                    }
                    mHandler.removeCallbacks(this);
                }
            }, 1000 * 7);
        }
    };

    /**
     * Freezes a given SWTracklist.
     * Please see SWOfflineManager.freezeTrackListById
     *
     * @param tracklistId tracklistId that should be frozen.
     */
    public void freezeTrackListById(long tracklistId) {
        mOfflineManager.freezeTrackListById(tracklistId);
    }

    /**
     * Unfreezes a given SWTracklist.
     * Please see SWOfflineManager.unFreezeTrackListById
     *
     * @param tracklistId tracklistId that should be unfrozen.
     */
    public void unFreezeTrackListById(long tracklistId) {
        mOfflineManager.unFreezeTrackListById(tracklistId);
    }

    public int getCountAvailableTracksForContent(SWCachedContent cachedContent) {
        return mOfflineManager.getCountAvailableTracksForContent(cachedContent);
    }
}
