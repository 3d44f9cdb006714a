package com.selrarel.android.sdk.interfaces;

import com.selrarel.android.sdk.core.SWPlayer;
import com.selrarel.android.sdk.data.media.SWTrack;

import java.util.List;

import org.json.JSONObject;

/**
 * Player callbacks. onNext/onPrevious and onNextPressed/onPreviousPressed are separate pairs, so
 * implementations must handle both. onTimeUpdate passes the position and track length as ints
 * together with the player state.
 */
public interface SWPlayerEvent {

  /**
   * When Playing
   *
   * @param track {@link SWTrack} Track to be played
   */
  void onPlayback(final SWTrack track);

  /**
   * When Track is finished
   */
  void onFinished();

  /**
   * When Next is asked by user
   */
  void onNext();

  /**
   * When Previous is asked by user
   */
  void onPrevious();

  /**
   * When Next is pressed
   */
  void onNextPressed();

  /**
   * When Previous is pressed
   */
  void onPreviousPressed();

  /**
   * When an Error occurs
   *
   * @param e {@link Exception} Exception
   */
  void onPlaybackError(final Exception e);

  /**
   * When PlayQueue has changed
   *
   * @param playQueue {@link List} New play queue
   */
  void onPlayqueueChanged(final List<SWTrack> playQueue);

  /**
   * When buffer update
   *
   * @param bufferPosition Position buffered up to, in ms
   */
  void onBufferUpdate(final int bufferPosition);

  /**
   * When current player time has updated
   */
  void onTimeUpdate(final SWPlayer.PLAYER_STATE state, final int currentPosition,
                    final int currentTrackLength);

  /**
   * When current Cast Player status has updated
   */
  void onChromecastPlayerUpdate(final JSONObject playerStatus);

}
