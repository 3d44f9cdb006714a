package com.selrarel.android.sdk.core.cache.services.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;

import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.core.SWPlayer;
import com.selrarel.android.sdk.core.SWSdk;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.core.cache.models.SWCachedContentTrackLoader;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.interfaces.SWPlayerEvent;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWModelUtils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * SWCachedPlayqueueController is used to update a cached content while this content is being
 * played.
 */
public class SWCachedPlayqueueController {

    /* ***************
        Private vars
     ******************** */

    @NonNull
    private WeakReference<SWCachedPlayqueueControllerDelegate> mDelegate = new WeakReference<>(null);
    /**
     * Set before a request and cleared in both callbacks. This prevents overlapping downloads for
     * the same content.
     */
    private Boolean isDownloading = false;
    private SWPlayer mPlayer;
    private SWCachedContent mCachedContent;

    SWCachedPlayqueueController(@NonNull SWPlayer playerReference, @NonNull SWCachedContent cachedContent) {

        if (SWSdk.DEBUG) {
            Log.v("selrarel-cache", "PlayqueueController | init");
        }

        mPlayer = playerReference;
        // Works on its own copy of the cache settings. The content object inside is still the
        // caller's reference.
        mCachedContent = new SWCachedContent(cachedContent);
    }

    @Nullable
    public SWCachedPlayqueueControllerDelegate getDelegate() {
        return mDelegate.get();
    }

    public void setDelegate(@Nullable SWCachedPlayqueueControllerDelegate delegate) {
        mDelegate = new WeakReference<>(delegate);
    }

    public void start() {
        if (SWSdk.DEBUG) {
            Log.v("selrarel-cache", "PlayqueueController | start");
        }

        // Add event listener
        mPlayer.registerPlayerEvent(mPlayerEventsListener);

        // Update player content id to the list we're playing
        mPlayer.setCurrentContentId(mCachedContent.getServiceId());

        // First update playqueue
        if (mCachedContent.needToDownloadMoreTracks()) {
            // With too few tracks, playback starts from index 0 only once this download succeeds.
            downloadAdditionalTracksIfNecessary(true);
        } else {
            // Reset skipped offline tracks indexes
            mPlayer.resetSkippedOfflineTracksIndexes();

            // then start the playqueue
            mPlayer.playFrom(0, null);
        }
    }

    public void stop() {
        if (SWSdk.DEBUG) {
            Log.v("selrarel-cache", "PlayqueueController | stop");
        }

        // The delegate gets a copy before the player is stopped and emptied, so it cannot change
        // this controller's state.
        if (mDelegate.get() != null) {
            // Send a copy of the cached content
            mDelegate.get().playqueueCachedContentWillStopPlaying(new SWCachedContent(mCachedContent));
        }

        mPlayer.unregisterPlayerEvent(mPlayerEventsListener);
        mPlayer.stop();
        mPlayer.emptyPlayqueue();
        // 0 marks that no cached content is playing.
        mPlayer.setCurrentContentId(0);
    }


    /* **************************************
        Download additional tracks if needed
     ***************************************** */

    public void downloadAdditionalTracksIfNecessary() {
        this.downloadAdditionalTracksIfNecessary(false);
    }

    private void downloadAdditionalTracksIfNecessary(final Boolean playFromStartAfterDownload) {

        // Do we need to download something ?
        if (!mCachedContent.needToDownloadMoreTracks()) {
            // Also returns when the content has no tracks object; needToDownloadMoreTracks() then
            // sees 0 tracks and asks for more.
            return;
        }

        // Are we already downloading ?
        if (isDownloading) {
            return;
        }

        if (SWSdk.DEBUG) {
            Log.v("selrarel-cache", "PlayqueueController | downloadAdditionalTracks (" + mPlayer.getPlayqueue().size() + ") (play:" + playFromStartAfterDownload + ")");
        }

        // Download tracks
        isDownloading = true;

        // Download tracks in offline
        SWCachedContentTrackLoader.getNewTracksFromService(mCachedContent, new SWCachedContentTrackLoader.TrackLoaderCallback() {

            @Override
            public void onError(@NonNull SWError error) {
                // Cleared before notifying, so a retry triggered from the delegate is not blocked
                // by this flag.
                isDownloading = false;
                if (mDelegate.get() != null) {
                    mDelegate.get().downloadOfAdditionalTracksDidFail(error);
                }
            }

            @Override
            public void onNewContentReceived(@NonNull Object newContent) {

                // Download finished
                isDownloading = false;

                // Save new tracks locally
                mCachedContent.setContent(newContent);

                // Update player playqueue
                mPlayer.addTracks(SWModelUtils.getContentTracks(newContent));

                // Debug builds only. Track ids are Base64-decoded for the log line and not used
                // otherwise.
                if (SWSdk.DEBUG) {
                    // Decode and log info
                    List<SWTrack> tracksList = SWModelUtils.getContentTracks(newContent);
                    // Log tracklist
                    for (int i=0; i<tracksList.size(); i++) {
                        try {
                            byte[] data = Base64.decode(String.valueOf(tracksList.get(i).track_id), Base64.DEFAULT);
                            String decodedId = new String(data, "UTF-8"); // Decode ID
                            SWLog.d("Debug stat - received - title: " + tracksList.get(i).title + " | decodedID: " + decodedId);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }


                // Then start playing the playqueue
                if (playFromStartAfterDownload) {
                    // Only the download started from start() begins playback. Later downloads just
                    // extend the queue.
                    mPlayer.playFrom(0, null);
                }
            }
        });
    }


    /* ******************************
        Update playqueue if needed
     ********************************* */

    /**
     * When a new track starts playing, we will check if the playqueue sent to the player
     * needs to be updated. If it's the case then we will notify the cachedContentManager
     * to update cached content.
     */
    private void updateCachedTracksQueue() {

        // Create a list of tracks and stop if no track
        List<SWTrack> playqueue = mPlayer.getPlayqueue();
        // An empty queue leaves the cached list and offline tracks untouched.
        if (playqueue.size() == 0) {
            return;
        }

        // Define index of current track in new queue to save
        int currentIndex = playqueue.indexOf(mPlayer.getTrack());
        if (currentIndex == -1) {
            // Track not found: restart from the first track
            currentIndex = 0;
        }

        // Start from start if repeat mode is on
        List<SWTrack> updatedTracks = new CopyOnWriteArrayList<>();
        int i = currentIndex;
        // With repeat-all, the saved list is taken from the start of the queue instead of from the
        // current track.
        if (mPlayer.getCurrentRepeatState() == SWPlayer.REPEAT_STATE.REPEAT_ALL) {
            i = 0;
        }

        // Copies from i to the end of the queue, at most maxCachedTracks tracks. Example: a
        // 20-track queue with current index 6 and a limit of 10 keeps tracks 6 to 15.
        while (i < playqueue.size()) {
            SWTrack track = playqueue.get(i);

            if (updatedTracks.size() < mCachedContent.maxCachedTracks) {
                updatedTracks.add(track);
            }

            // Increment track index and reset to 0 at end of playqueue
            i++;
            currentIndex++;

            if (currentIndex >= playqueue.size())
                currentIndex = 0;
        }

        // Compute deleted tracks
        List<SWTrack> oldTrackList = mCachedContent.getTracks();

        // Replace old tracks list
        mCachedContent.setTracks(updatedTracks);

        // Delete deleted tracks from offline mode
        for (SWTrack oldTrack : oldTrackList) {
            // A track dropped from the cached list has its offline file deleted only for temporary
            // content. Permanent content keeps its files.
            int idx = updatedTracks.indexOf(oldTrack);

            if (idx == -1) {
                if (SWOfflineManager.getDefault().isTrackOffline(oldTrack.track_id)) {
                    if (mCachedContent.isTemporaryCached) {
                        SWOfflineManager.getDefault().deleteOfflineTrack(oldTrack);
                    }
                }
            }
        }

        // Download new content if needed
        downloadAdditionalTracksIfNecessary();

        // Notify delegate
        if (mDelegate.get() != null) {
            // The delegate gets a copy, so its changes do not alter the controller's own settings.
            mDelegate.get().playqueueCachedContentDidChange(new SWCachedContent(mCachedContent));
        }
    }


    /* ********************
        Player listener
     ******************** */

    private final SWPlayerEvent mPlayerEventsListener = new SWPlayerEvent() {

        @Override
        public void onTimeUpdate(SWPlayer.PLAYER_STATE playbackState, int position, int duration) {

        }

        @Override
        public void onFinished() {

        }

        @Override
        public void onNext() {

        }

        @Override
        public void onPrevious() {

        }

        @Override
        public void onPlaybackError(Exception exception) {

        }

        @Override
        public void onPlayback(final SWTrack track) {
            // The queue is updated only in network states 1 and 2 as reported by SWOfflineManager.
            // In any other state the cached list stays as is.
            if (SWOfflineManager.getDefault().getNetworkState() == SWOfflineManager.SWDownload.NETWORK_WIFI_CONNECTION ||
                    SWOfflineManager.getDefault().getNetworkState() == SWOfflineManager.SWDownload.NETWORK_MOBILE_CONNECTION) {
                updateCachedTracksQueue();
            }
        }

        @Override
        public void onBufferUpdate(int bufferPosition) {

        }

        @Override
        public void onPreviousPressed() {

        }

        @Override
        public void onNextPressed() {

        }

        @Override
        public void onChromecastPlayerUpdate(JSONObject castInfo) {

        }

        @Override
        public void onPlayqueueChanged(List<SWTrack> playqueue) {
            if (SWOfflineManager.getDefault().getNetworkState() == SWOfflineManager.SWDownload.NETWORK_WIFI_CONNECTION ||
                    SWOfflineManager.getDefault().getNetworkState() == SWOfflineManager.SWDownload.NETWORK_MOBILE_CONNECTION) {
                // Update playqueue
                updateCachedTracksQueue();
            }
        }
    };

}
