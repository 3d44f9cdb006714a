/*
 * Keeps a player's playqueue trimmed while radio mode is on. startRadioMode registers a private
 * listener on the player, and stopRadioMode removes that same listener. The listener acts only on
 * playback events. Offline, a track with no offline right is skipped with next(). Online, the
 * tracks queued before the current one are removed. Every other player event is left as a no-op.
 */
package com.selrarel.android.sdk.core.cache.services.radio;

import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.core.SWPlayer;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.core.cache.services.cache.SWCachedContentManager;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.interfaces.SWPlayerEvent;

import java.util.List;

import org.json.JSONObject;

/**
 * Handles the radio mode of a {@link SWPlayer}
 */

public class SWRadioModePlayer {
    private SWPlayer mPlayer;
    private SWCachedContent mCachedContent;
    private SWCachedContentManager mCachedContentManager;
    private SWPlayerEvent mPlayerEventsListener;

    /**
     * Default constructor.
     *
     * @param player Instance to {@link SWPlayer}
     */

    public SWRadioModePlayer(SWPlayer player) {
        // The listener is built once here, so stopRadioMode can unregister the very instance that
        // startRadioMode registered.
        mPlayerEventsListener = new PlayerEventsListener();
        mPlayer = player;
    }

    /**
     * Registers the {@link SWPlayerEvent} listener on the {@link SWPlayer}
     */

    public void startRadioMode() {
        mPlayer.registerPlayerEvent(mPlayerEventsListener);
    }

    /**
     * Remove {@link SWPlayerEvent} from the list of listener
     */

    public void stopRadioMode() {
        mPlayer.unregisterPlayerEvent(mPlayerEventsListener);
    }

    private class PlayerEventsListener implements SWPlayerEvent {

        @Override
        public void onPlayqueueChanged(List<SWTrack> currentPlaylist) {

        }

        @Override
        public void onPlayback(SWTrack track) {
            // The queue and the network state are both read once, before any removal, so the index
            // below is computed against the queue as it stood when the event arrived.
            List<SWTrack> playqueue = mPlayer.getPlayqueue();
            int networkState = SWOfflineManager.getDefault().getNetworkState();
            //No network (state 0) and the track can't be played offline: skip to the next one
            if (!track.right_offline && networkState == SWOfflineManager.SWDownload.NETWORK_NO_CONNECTION) {
                mPlayer.next();
            }
            else {
                // Offline but the track has the offline right: playback goes on and the queue is
                // left untouched.
                if (networkState == SWOfflineManager.SWDownload.NETWORK_NO_CONNECTION) {
                    return;
                }

                //Online: remove the tracks preceding the current one from the playqueue
                int index = playqueue.indexOf(track);
                // If the track is not in the queue, the index falls back to 0, so the loop below
                // removes nothing.
                if (index == -1) {
                    index = 0;
                }
                // Example: with queue [A, B, C, D] and C playing, index is 2, so A and B are
                // removed. The size check also bounds the loop against the queue read above.
                for (int i = 0; i < index && i < playqueue.size(); i++) {
                    mPlayer.removeTrack(playqueue.get(i));
                }
            }
        }

        @Override
        public void onBufferUpdate(int bufferPosition) {

        }

        @Override
        public void onFinished() {

        }

        @Override
        public void onPlaybackError(Exception exception) {

        }

        @Override
        public void onChromecastPlayerUpdate(JSONObject playerStatus) {

        }

        @Override
        public void onNextPressed() {

        }

        @Override
        public void onPreviousPressed() {

        }

        @Override
        public void onNext() {

        }

        @Override
        public void onPrevious() {

        }

        @Override
        public void onTimeUpdate(SWPlayer.PLAYER_STATE state, int progress, int duration) {

        }
    }
}
