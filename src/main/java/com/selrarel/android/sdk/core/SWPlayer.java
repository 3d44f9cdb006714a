/*
 * Runs one shared audio player that plays each track either through the platform MediaPlayer it
 * extends or on a connected cast device, checking isConnectedToChromecast on each call. Tracks
 * come from a play queue kept here: playFrom picks an index, and playTrack either decrypts a
 * downloaded copy to a temporary file or fetches track metadata and streams from a built URL.
 * prepareAsync, onPrepared and start then begin playback. Every state change goes through
 * sendPlayerState, which records currentStatus and notifies weakly held SWPlayerEvent listeners.
 * createStat turns start, pause, resume, seek, stop and completion into listening statistics, sent
 * online or queued offline. Call-state, audio-focus and cast-receiver messages feed the same
 * methods, and onCompletion moves through the queue by the repeat mode.
 */
package com.selrarel.android.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.media.MediaRouter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.interfaces.SWChromecastCallback;
import com.selrarel.android.sdk.interfaces.SWPlayerEvent;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWUtils;
import com.selrarel.android.sdk.tools.notification.NatifMediaPlayerService;
import com.selrarel.android.sdk.tools.notification.ReactMediaPlayerService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.selrarel.android.sdk.core.SWSdk.DEBUG;

/**
 * The class is its own listener for preparation, completion, errors, seeks, buffering, audio focus
 * and cast events. addListeners attaches it to the base player and the cast manager, so every
 * callback lands in the overrides below and shares the fields of the one instance.
 */
public class SWPlayer extends MediaPlayer
        implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener,
        AudioManager.OnAudioFocusChangeListener,
        SWChromecastCallback,
        SWChromecastManager.SWChromecastPlayerEvent {


    /**
     * States passed to listeners through onTimeUpdate; currentStatus holds the last one sent.
     * getDuration and getCurrentPosition read the base player only in IS_PAUSED, IS_PLAYING, SEEK
     * and MUSIC_END, so in the other states listeners see 0 for both.
     */
    public enum PLAYER_STATE {
        PLAYER_STATE_NO_MUSIC,
        PLAYER_STATE_LOADING_MUSIC,
        PLAYER_STATE_PREPARE,
        PLAYER_STATE_IS_PLAYING,
        PLAYER_STATE_IS_PAUSED,
        PLAYER_STATE_IS_STOPPED,
        PLAYER_STATE_MUSIC_END,
        PLAYER_STATE_MUSIC_ERROR,
        PLAYER_STATE_SEEK;


        /**
         * Maps a state string from the cast receiver to a state, for example "buffering" to
         * PLAYER_STATE_PREPARE. Any other string, null included, gives null, because equals on a
         * constant never matches null. NO_MUSIC, LOADING_MUSIC, IS_STOPPED and MUSIC_ERROR have no
         * string and cannot come from the receiver.
         */
        @Nullable
        public static PLAYER_STATE parse(String playerStateStr) {
            if (CHROMECAST_PLAYER_STATE_PREPARE.equals(playerStateStr)) {
                return PLAYER_STATE_PREPARE;
            }
            else if (CHROMECAST_PLAYER_STATE_PLAY.equals(playerStateStr)) {
                return PLAYER_STATE_IS_PLAYING;
            }
            else if (CHROMECAST_PLAYER_STATE_PAUSE.equals(playerStateStr)) {
                return PLAYER_STATE_IS_PAUSED;
            }
            else if (CHROMECAST_PLAYER_STATE_SEEK.equals(playerStateStr)) {
                return PLAYER_STATE_SEEK;
            }
            else if (CHROMECAST_PLAYER_STATE_END.equals(playerStateStr)) {
                return PLAYER_STATE_MUSIC_END;
            }
            return null;
        }
    }

    /**
     * Repeat modes. Each constant carries the command string that repeat() sends to the receiver.
     * These strings equal the CHROMECAST_INPUT_REPEAT_* constants, so
     * parse(state.chromeCastCommand) gives back the same state.
     */
    public enum REPEAT_STATE {
        NO_REPEAT("noRepeat"),
        REPEAT_ALL("repeatAll"),
        REPEAT_ONE("repeatOne");


        public final String chromeCastCommand;

        REPEAT_STATE(String chromeCastCommand) {
            this.chromeCastCommand = chromeCastCommand;
        }


        /**
         * Returns null for any unknown string. When that null is stored in mCurrentRepeatState,
         * next and previous match neither REPEAT_ONE nor REPEAT_ALL, so they stop at the ends of
         * the queue as with NO_REPEAT.
         */
        @Nullable
        public static REPEAT_STATE parse(String repeatStateStr) {
            if (CHROMECAST_INPUT_REPEAT_OFF.equals(repeatStateStr)) {
                return NO_REPEAT;
            }
            else if (CHROMECAST_INPUT_REPEAT_ALL.equals(repeatStateStr)) {
                return REPEAT_ALL;
            }
            else if (CHROMECAST_INPUT_REPEAT_ONE.equals(repeatStateStr)) {
                return REPEAT_ONE;
            }
            return null;
        }
    }

    /**
     * Values of the receiver's "type" or "state" field that PLAYER_STATE.parse turns into player
     * states.
     */
    private static final String CHROMECAST_PLAYER_STATE_PREPARE = "buffering";
    private static final String CHROMECAST_PLAYER_STATE_PLAY = "playing";
    private static final String CHROMECAST_PLAYER_STATE_PAUSE = "pause";
    private static final String CHROMECAST_PLAYER_STATE_SEEK = "seeked";
    private static final String CHROMECAST_PLAYER_STATE_END = "end";

    private static final String CHROMECAST_INPUT_REPEAT_OFF = "noRepeat";
    private static final String CHROMECAST_INPUT_REPEAT_ALL = "repeatAll";
    private static final String CHROMECAST_INPUT_REPEAT_ONE = "repeatOne";

    /**
     * Field names and type values of the JSON messages read in onChromecastStatusUpdated. The
     * value under "type" selects which branch handles the message.
     */
    private static final String CHROMECAST_KEY = "type";
    private static final String CHROMECAST_INPUT_STATUS = "status";
    private static final String CHROMECAST_INPUT_REPEAT = "repeat";
    private static final String CHROMECAST_INPUT_SHUFFLE = "shuffle";
    private static final String CHROMECAST_INPUT_INDEX = "index";
    private static final String CHROMECAST_INPUT_STATE = "state";
    private static final String CHROMECAST_INPUT_TRACK = "track";
    private static final String CHROMECAST_INPUT_TRACKLIST = "tracklist";
    private static final String CHROMECAST_INPUT_SHUFFLE_TRACKLIST = "shuffleTracklist";
    private static final String CHROMECAST_INPUT_ACTION = "action";
    private static final String CHROMECAST_INPUT_TIME = "time";
    private static final String CHROMECAST_INPUT_ENABLE = "enable";

    /**
     * Values written to the "status" field of a statistic. createStat compares them
     * case-insensitively with mPreviousStatusForStat to drop or rewrite events.
     */
    private static final String STAT_STATUS_STARTED = "started";
    private static final String STAT_STATUS_PAUSED = "paused";
    private static final String STAT_STATUS_RESUME = "resume";
    private static final String STAT_STATUS_STOPPED = "stopped";
    private static final String STAT_STATUS_SEEKED = "seeked";
    private static final String STAT_STATUS_COMPLETED = "completed";
    private static final String STAT_STATUS_NEXT = "next";
    private static final String STAT_STATUS_PREVIOUS = "previous";
    /**
     * device_type is fixed. play_mode is chosen from the network state at the moment each
     * statistic is built.
     */
    private static final String STAT_DEVICE_TYPE = "mobile";
    private static final String STAT_PLAY_MODE_ONLINE = "online";
    private static final String STAT_PLAY_MODE_OFFLINE = "offline";

    /**
     * Created by the first getDefault call. The constructor reads SWSdk's context, so the SDK must
     * hold a context before that first call.
     */
    private static SWPlayer _instance = null;
    /**
     * Passed as the request tag whenever playFrom starts a track through playTrack.
     */
    private final String requestTag = "SwPlayer";
    private SWTrack track = null;
    /**
     * Track whose file the posted decryption task reads. It is a field because the task runs later
     * and reads whatever value is set at that moment.
     */
    private SWTrack offlineTrackToDecrypt = null;
    /**
     * Temporary file that receives decrypted audio. Each storage location uses one fixed name, so
     * each decryption overwrites the last one there.
     */
    private File fOutputDecrypted;

    public Object previousRequestTag;
    private PLAYER_STATE currentStatus;
    /**
     * Set true for catalogue tracks started through playTrack and false for direct streams started
     * through playSongWithStream.
     */
    public Boolean isTokenNecessary = true;

    public boolean hasBeenStopped = false;
    private int currentBufferPosition = 0;
    /**
     * Id and user of the last playTrack request. A user id of "0" means nobody is signed in, and
     * the offline lookup is then skipped.
     */
    private long lastTrackId = -1;
    private String lastUserId = "0" ;
    private boolean isCallingWebService = false;
    /**
     * Guards pause() against pausing twice. start() clears it again.
     */
    public boolean isPaused = false;
    private boolean userCanSeekOverBuffer = true;
    /**
     * Set when a ringing call pauses playback, so that only that pause is undone when the call
     * ends.
     */
    public boolean wasPlayingBeforeCall = false  ;
    /**
     * Set by onError after the base player has been reset, and cleared by the next start().
     */
    public boolean isOnError = false;
    /**
     * Preview flag of the last playTrack call. buildTrackUrl uses it to pick the endpoint, and
     * playFrom passes it on to later tracks.
     */
    public boolean forcePreviewInOnlineLastValue = false;
    private boolean loopOnFirstIndex = false;
    /**
     * Written into the playlist_id field of every statistic.
     */
    public Integer currentTracklistIdForStat;
    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructed the
     * player; the decryption work in playOffline runs there.
     */
    private Handler handlerDecrypt = new Handler();
    private FileOutputStream lFileDecryptedOutputStream = null;
    private FileInputStream lFileToDecryptInputStream = null;

    /**
     * Milliseconds per hour (3,600,000) and per minute (60,000), used by timeFormatedToString.
     */
    private static final int msh = 1000 * 60 * 60;
    private static final int msm = 1000 * 60;
    private AESCrypter mAESCrypter;
    private AudioManager audioManager;

    /**
     * Listeners held weakly, so a listener that is not kept alive elsewhere drops out at the next
     * cleanPlayerEvent. The copy-on-write list lets the fire methods iterate while listeners
     * register or unregister.
     */
    private List<WeakReference<SWPlayerEvent>> mPlayerEventCallbacks;

    private final SWChromecastManager mChromecastManager;

    /**
     * Position in milliseconds to restore locally after cast playback; nonzero means a restore is
     * pending. While it is set, positions and statistics report it in place of the base player's
     * position, and onSeekComplete clears it.
     */
    private int seekToAfterLeavingChromecast;
    private IntentFilter intentHeaderPlugState;
    /**
     * Queue indexes already skipped because the device is offline and the track has no downloaded
     * copy. When the skip reaches an index already in the set, the whole queue has been tried and
     * playTrack pauses.
     */
    private Set<Integer> skippedOfflineTracksIndexSet;
    /**
     * mIsPlayingOffline is true only when a downloaded copy plays with no network. mIsTrackOffline
     * says a downloaded copy is used at all and is sent as the "full" field of statistics.
     */
    private boolean mIsPlayingOffline;
    private boolean mIsTrackOffline;
    private boolean mIgnoreNextStat;
    /**
     * Last status that createStat accepted or recorded. Its filters decide from this value which
     * later events to drop.
     */
    private String mPreviousStatusForStat;
    /**
     * Queue in play order, either shuffled or not; mIndexInPlayqueue points into it.
     * mPlayqueueOriginal keeps the unshuffled order for turning shuffle off, and
     * mPlayqueueShuffled keeps the last shuffled order.
     */
    private List<SWTrack> mPlayqueue;
    private int mIndexInPlayqueue;
    private REPEAT_STATE mCurrentRepeatState;
    private boolean mShuffleEnabled;
    private List<SWTrack> mPlayqueueOriginal;
    private List<SWTrack> mPlayqueueShuffled;
    private final SWPlayerReceiver receiver;

    /**
     * Position in seconds from which the next statistic's "time" field is counted. createStat,
     * seekTo and playTrack update it.
     */
    public Integer currentDurationPlayedForStat = 0; //THIS INTEGER IS IN SECONDS
    /**
     * Playlist id that buildTrackUrl adds to the stream URL once and then clears.
     */
    public Integer currentTracklistId;
    private long currentContentId;

    /**
     * Self-reposting task that resends the current state every timerRunningEveryMs while playing,
     * so listeners get position updates.
     */
    private Runnable mSendPlayerStateTask;
    private Handler mHandlerTimer = new Handler();
    private int timerRunningEveryMs = 1000;

    private PhoneStateListener phoneStateListener;
    /**
     * Lets the setOnBufferingUpdateListener override register this player only once.
     */
    private boolean hasRegisteredBufferListener = false;
    /**
     * Chooses which notification service runNotificationIntent starts.
     */
    public Boolean isPlayerUsedInReact = true;

    /**
     * Setup order matters: the listener list, queues and cast manager are set before addListeners,
     * which registers callbacks that read them. The constructor then registers the headset
     * receiver, takes audio focus and starts listening to call state, all through SWSdk's context.
     */
    private SWPlayer() {
        mPlayerEventCallbacks = new CopyOnWriteArrayList<WeakReference<SWPlayerEvent>>();
        mChromecastManager = SWChromecastManager.getDefault();
        intentHeaderPlugState = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        skippedOfflineTracksIndexSet = new HashSet<Integer>();
        mIsPlayingOffline = true;
        mIsTrackOffline = false;
        mIgnoreNextStat = false;
        mPreviousStatusForStat = "";
        mPlayqueue = new CopyOnWriteArrayList<SWTrack>();
        mPlayqueueOriginal = new CopyOnWriteArrayList<SWTrack>();
        // A new player starts in REPEAT_ALL, so next() wraps from the last track to the first
        // until repeat() changes it.
        mCurrentRepeatState = REPEAT_STATE.REPEAT_ALL;
        mShuffleEnabled = false;
        seekToAfterLeavingChromecast = 0;
        receiver = new SWPlayerReceiver(this);

        // Periodically refreshes the player state while playing
        mSendPlayerStateTask = new Runnable() {
            @Override
            public void run() {
                // While paused or stopped the task keeps reposting but sends nothing, because it
                // only checks isPlaying.
                if (isPlaying()) {
                    sendPlayerState(currentStatus);
                }
                mHandlerTimer.postDelayed(this, timerRunningEveryMs);
            }
        };

        // Pauses on incoming call and resumes when the call ends
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (DEBUG) {
                    SWLog.e("phoneStateListener onCallStateChanged : " + state);
                }
                // Ringing pauses only when playing and remembers that it did. When the call ends,
                // playback resumes only in that case, and only once.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (SWPlayer.this.isPlaying()) {
                        wasPlayingBeforeCall = true;
                        SWPlayer.this.pause();
                    } else {
                        wasPlayingBeforeCall = false;
                    }
                } else if (state == TelephonyManager.CALL_STATE_IDLE && wasPlayingBeforeCall) {
                    wasPlayingBeforeCall = false;
                    // getDefault returns this same instance. resume() records a "resume"
                    // statistic, then calls play(), which does nothing when no track is set.
                    SWPlayer.getDefault().resume();
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };

        // mChromecastManager must already be assigned here, because addListeners checks it before
        // registering the cast callbacks.
        addListeners();

        mAESCrypter = AESCrypter.getDefault();
        audioManager = (AudioManager) SWSdk.getDefault().getContext().getSystemService(Context.AUDIO_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        SWSdk.getDefault().getContext().registerReceiver(receiver, filter);

        // Requests lasting focus once at construction; start() requests transient focus again
        // before each playback. Only a lasting loss pauses, in onAudioFocusChange.
        int focusResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (DEBUG) {
                SWLog.d("audio focus granted");
            }
        } else if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            if (DEBUG) {
                SWLog.d("audio focus failed");
            }
        }

        Context context = SWSdk.getDefault().getContext();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // Call-state changes then reach phoneStateListener, which pauses on ringing and
            // resumes when the line goes idle.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        skippedOfflineTracksIndexSet.clear();
    }

    public void setmReactContext(ReactContext mReactContext) {
        this.mReactContext = mReactContext;
    }

    private ReactContext mReactContext;
    /**
     * Content id passed to the offline lookup in playTrack to find a downloaded copy.
     */
    public long getCurrentContentId() {
        return currentContentId;
    }

    public void setCurrentContentId(long currentContentId) {
        this.currentContentId = currentContentId;
    }

    public void setIsPlayerUsedInReact(Boolean isPlayerUsedInReact) {
        this.isPlayerUsedInReact = isPlayerUsedInReact;

    }

    /**
     * Lazy singleton. Every call after the first returns the same player, and the constructor's
     * registrations happen once.
     */
    public static SWPlayer getDefault() {
        if (_instance == null) {
            _instance = new SWPlayer();
        }
        return _instance;
    }


    public void resetSkippedOfflineTracksIndexes() {
        this.skippedOfflineTracksIndexSet.clear();
    }

    /**
     * Starts one catalogue track. For a signed-in user it first looks for a downloaded copy and
     * decrypts and plays that. Without a copy it either skips ahead in the queue when offline, or
     * fetches metadata and streams when online. When a cast device is connected it only records
     * the request and returns, because playFrom sends the queue to the receiver instead.
     */
    public void playTrack(long trackId, Integer tracklistIdForStat, boolean forcePreview, Object requestTag) {
        // Each new track counts statistics time from position 0.
        this.currentDurationPlayedForStat = 0;
        this.isTokenNecessary = true;
        this.previousRequestTag = requestTag;
        this.forcePreviewInOnlineLastValue = forcePreview;

        if (DEBUG) {
            SWLog.e( "Launching playMusic");
        }

        this.currentTracklistIdForStat = tracklistIdForStat;

        lastTrackId = trackId;

        if (SWOfflineManager.getDefault().isAuthenticated()) {
            lastUserId = SWOfflineManager.getDefault().getCurrentUser().user_id;
        } else {
            lastUserId = "0";
        }

        SWTrack lTrack = null;
        // Only a signed-in user can have downloaded copies, so user "0" goes straight to the
        // streaming or skipping branch.
        if (!lastUserId.equals("0")) {
            lTrack = SWOfflineManager.getDefault().getTrackOfflineWithTrackIdAndUserId(lastTrackId, lastUserId, getCurrentContentId());
        }


        // The ids and flags are recorded before this return, so they stay current while casting
        // even though nothing plays locally.
        if (isConnectedToChromecast()) return;


        if (lTrack != null) {
            this.mIsTrackOffline = true;

            // A downloaded copy is used even when online; mIsPlayingOffline only records whether
            // the network is absent.
            if (SWOfflineManager.getDefault().getNetworkState() == SWOfflineManager.SWDownload.NETWORK_NO_CONNECTION) {
                mIsPlayingOffline = true;
            } else {
                mIsPlayingOffline = false;
            }

            if (DEBUG) {
                SWLog.v("## Track available in offline : " + lTrack.toString() + "from album : " + lTrack.album.title);
            }

            // A playable track was found, so the record of skipped indexes starts over.
            skippedOfflineTracksIndexSet.clear();
            playOffline(lTrack);
            if (DEBUG) {
                SWLog.d("STATS started playOffline");
            }
            // playOffline has already set track by this point, unless the subscription check
            // returned, so the "started" statistic names the track being decrypted even though
            // playback begins only after decryption.
            this.createStat(STAT_STATUS_STARTED);
        }
        else {
            this.mIsTrackOffline = false;

            // This skip assumes mIndexInPlayqueue still points at the requested track, as playFrom
            // sets it. Example with 3 tracks at index 2: the increment gives 3, which equals the
            // size, so the index wraps to 0. Each index tried is added to the set, and reaching
            // one already in it means every track was tried, so the player pauses instead of
            // looping forever through playFrom and playTrack.
            if (SWOfflineManager.getDefault().getNetworkState() == SWOfflineManager.SWDownload.NETWORK_NO_CONNECTION) {
                ++mIndexInPlayqueue;
                if (mIndexInPlayqueue == this.getPlayqueue().size()) {
                    mIndexInPlayqueue = 0;
                }

                if (!skippedOfflineTracksIndexSet.contains(mIndexInPlayqueue)) {
                    skippedOfflineTracksIndexSet.add(mIndexInPlayqueue);
                    this.playFrom(mIndexInPlayqueue, tracklistIdForStat);
                } else {
                    this.pause();
                }
            } else {
                this.mIsPlayingOffline = false;
                skippedOfflineTracksIndexSet.clear();

                if (DEBUG) {
                    SWLog.v("## This track isn't available in offline");
                }
                // Marks a metadata request in progress; playListenerV6 clears it when the response
                // arrives.
                isCallingWebService = true;

                // Listeners see LOADING_MUSIC while metadata is fetched; playSongWithPath and
                // prepareAsync later move the state to PREPARE.
                sendPlayerState(PLAYER_STATE.PLAYER_STATE_LOADING_MUSIC);

                // Stored for buildTrackUrl, which adds it to the stream URL and then clears it.
                if (tracklistIdForStat != null) {
                    this.currentTracklistId = tracklistIdForStat;
                }
                // Asynchronous; playback continues in playListenerV6 once the metadata arrives.
                SWRequestFactory.retrieveTrackMetadata(lastTrackId, this.playListenerV6, requestTag);
            }
        }
    }


    /**
     * Builds the stream URL for a track. The endpoint pattern comes from configuration, using the
     * preview pattern when the last playTrack asked for a preview, and is formatted with the track
     * id. The query always carries the user's access token and carries playlist_id only on the
     * first URL built after playTrack stored it.
     */
    public String buildTrackUrl(long trackId) {
        String pattern;
        if (forcePreviewInOnlineLastValue) {
            pattern = SWConfigManager.getInstance().getEndpoint("playTrackPreview");
        } else {
            pattern = SWConfigManager.getInstance().getEndpoint("playTrack");
        }
        String endpoint = String.format(pattern, trackId);

        // Add access token
        String authorization = "?authorization=" + SWOfflineManager.getDefault().getCurrentUser().access_token;

        // The playlist id is only sent once
        if (currentTracklistId != null) {
            authorization = authorization + "&playlist_id=" + currentTracklistId;
            currentTracklistId = null;
        }

        String strUrl =  new StringBuilder().append("https://").append(SWRequestFactory.getWsBaseURL()).append(endpoint).append(authorization).toString();

        return strUrl;
    }

    /**
     * Plays a direct URL or path outside the queue and outside the offline and statistics paths;
     * no "started" statistic is created here. A title-only SWTrack is set so getTrack, resume and
     * notifications have a current track.
     */
    public void playSongWithStream(final String path, String trackTitle, String albumTitle, String artistName) {
        isTokenNecessary = false;
        SWTrack lTrack = new SWTrack(trackTitle, albumTitle, artistName);
        SWPlayer.getDefault().track = lTrack;
        if (DEBUG) {
            SWLog.e( "playSongWithStream");
        }

        if (isConnectedToChromecast()) return;
        if (DEBUG) {
            SWLog.e( "playSongWithStream - isConnectedToChromecast");
        }

        try {
            // reset returns the base player to its idle state, the only state in which
            // setDataSource is accepted.
            SWPlayer.this.reset();

            SWPlayer.this.setDataSource(path);

            // Audio attributes exist from API 21; older versions select the music stream type
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build();
                setAudioAttributes(attributes);
            }
            else {
                setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
        }
        catch (Exception e) {
            if (DEBUG){
                SWLog.e("Error play stream : " + e.getMessage());
            }
            sendPlayerError(new SWError(SWError.Errors.STREAM_ERROR_CODE));
            return;
        }
        // The override of prepareAsync also announces PREPARE; onPrepared then starts playback.
        this.prepareAsync();
    }


    /**
     * Streams the URL built by playListenerV6. The "started" statistic is recorded as soon as the
     * source is accepted, before preparation finishes, and any failure in setDataSource reports a
     * stream error without preparing.
     */
    private void playSongWithPath(final String path) {
        Log.d("Hilda", "playSongWithPath");

        if (DEBUG) {
            SWLog.e("playSongWithPath");
        }

        if (isConnectedToChromecast()) return;
        if (DEBUG) {
            SWLog.e("playSongWithPath - isConnectedToChromecast");
        }
        // Clears the previous source; the base player accepts setDataSource only when idle.
        this.reset();

        try {

            this.setDataSource(path);
            createStat(STAT_STATUS_STARTED);

        }
        catch (FileNotFoundException e) {
            Log.e("Hilda", "playSongWithPath CATCH fileNotFound e:" + e.getMessage());
            sendPlayerError(new SWError(SWError.Errors.STREAM_ERROR_CODE));
            return;
        }
        catch (Exception e) {
            Log.e("Hilda", "playSongWithPath CATCH e:" + e.getMessage());

            sendPlayerError(new SWError(SWError.Errors.STREAM_ERROR_CODE));
            return;

        }
        this.prepareAsync();
    }

    /**
     * Plays a downloaded track by decrypting its file into fOutputDecrypted and preparing the
     * player on that file. Nothing happens when the subscription has expired. The new thread only
     * posts the work to handlerDecrypt, so the decryption itself runs on that handler's looper
     * thread.
     */
    private void playOffline(final SWTrack track) {
        if (DEBUG) {
            SWLog.e("playOffline");
        }

        try {
            if (SWRequestFactory.isSubscriptionExpired(true)) return;
            SWPlayer.this.track = track;
            // Read by the posted task when it runs, so a second playOffline call made before then
            // changes which file gets decrypted.
            offlineTrackToDecrypt = track;

            Thread lOfflineDecryptThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    handlerDecrypt.post(new Runnable() {
                        @Override
                        public void run() {

                            try
                            {
                                if (DEBUG){
                                    SWLog.e("playOffline - decrypting file : " + offlineTrackToDecrypt.localFilePath);
                                }

                                File lFileToDecrypt = new File(offlineTrackToDecrypt.localFilePath);

                                // A missing file goes to listeners as a playback error, and the
                                // player state is left unchanged.
                                if (!lFileToDecrypt.exists()) {
                                    if (DEBUG) {
                                        SWLog.e("File isn't available anymore !!!!!");
                                    }
                                    SWPlayer.this.fireOnPlaybackError(new SWError(SWError.Errors.STREAM_ERROR_CODE));
                                    return;
                                }
                                sendPlayerState(PLAYER_STATE.PLAYER_STATE_LOADING_MUSIC);
                                long debut = System.currentTimeMillis();

                                lFileToDecryptInputStream = new FileInputStream(lFileToDecrypt);


                                // Passes the encrypted file's length as the space needed, so the
                                // decrypted copy, which has the same byte count, has room in the
                                // returned location.
                                int lStorageLocation = SWStorage.canWriteInInternalStorage(lFileToDecrypt.length(), false);
                                // Only the internal and external cases set the output file. When
                                // space is short, the check below returns before any output stream
                                // is opened.
                                switch (lStorageLocation) {
                                    case SWOfflineManager.SWDownload.STORAGE_INTERNAL:
                                        File lDirFiles = SWSdk.getDefault().getContext().getFilesDir();
                                        if(!lDirFiles.exists() || lDirFiles == null) { lDirFiles.mkdir(); }
                                        fOutputDecrypted = new File(lDirFiles, "0d3ey7tn4fc");
                                        break;
                                    case SWOfflineManager.SWDownload.STORAGE_EXTERNAL:
                                        File lFileDownloadSDKDecrypt = new File(SWSdk.getDefault().getContext().getExternalFilesDir("fr_selrarel_download_sdk") + "/0d3ey7tn4fc");
                                        fOutputDecrypted = lFileDownloadSDKDecrypt;
                                        break;
                                }

                                // With no room, the input is closed and the method returns without
                                // an error event, so the state stays LOADING_MUSIC.
                                if (lStorageLocation == SWOfflineManager.SWDownload.STORAGE_NOT_ENOUGH_SPACE) {
                                    if (DEBUG) {
                                        SWLog.e("Decrypt file can't be done because there isn't space available to write temp decrypt file !!!");
                                    }


                                    if (lFileToDecryptInputStream != null) {
                                        lFileToDecryptInputStream.close();
                                    }
                                    return;
                                }

                                lFileDecryptedOutputStream = new FileOutputStream(fOutputDecrypted);

                                // Decrypts in chunks of up to 10,000 bytes. The block index counts
                                // reads, so each chunk is decrypted with its own index. Example:
                                // with full reads, a 25,000-byte file gives blocks 0, 1 and 2 of
                                // 10,000, 10,000 and 5,000 bytes.
                                byte[] lBuffer = new byte[10000];
                                int lBytesRead;
                                int lBlockIndex = 0;
                                do
                                {
                                    lBytesRead = lFileToDecryptInputStream.read(lBuffer, 0, lBuffer.length);
                                    if (lBytesRead != -1)
                                    {
                                        // Decrypts in place in lBuffer, and only the bytes
                                        // actually read, before they are written out.
                                        mAESCrypter.decrypt(lBlockIndex, lBuffer, 0, lBytesRead);
                                        lBlockIndex++;
                                        lFileDecryptedOutputStream.write(lBuffer, 0, lBytesRead);
                                    }
                                } while (lBytesRead != -1);

                                // Both streams are closed before the decrypted file is opened
                                // again as the player's source.
                                lFileDecryptedOutputStream.close();
                                lFileToDecryptInputStream.close();
                                long fin = System.currentTimeMillis();
                                long timeTest = fin - debut;

                                if (DEBUG) {
                                    SWLog.bench("DECRYPTION TIME : " + timeTest);
                                }

                                try
                                {
                                    // offlineTrackToDecrypt is read again because it is a shared
                                    // field; when it is null, listeners are told there is no
                                    // music.
                                    if (offlineTrackToDecrypt != null) {
                                        SWPlayer.this.reset();
                                        SWPlayer.this.track = offlineTrackToDecrypt;
                                        FileInputStream lInputStream = new FileInputStream(fOutputDecrypted.getAbsolutePath());
                                        // The platform lets the caller close the descriptor once
                                        // setDataSource returns, so the stream is closed before
                                        // preparation begins.
                                        SWPlayer.this.setDataSource(lInputStream.getFD());
                                        lInputStream.close();
                                        SWPlayer.this.prepareAsync();
                                    }
                                    else {
                                        if (DEBUG) {
                                            SWLog.e("playOffline ERROR");
                                        }
                                        sendPlayerState(PLAYER_STATE.PLAYER_STATE_NO_MUSIC);
                                        // The decrypted file is left in place here
                                    }
                                }
                                catch (Exception e)
                                {
                                    if (DEBUG) {
                                        SWLog.e("playOffline Error play song : " + e.getMessage());
                                    }
                                    // Preparation failed, so the decrypted copy is removed; no
                                    // error event goes to listeners from this path.
                                    deleteTempFile(fOutputDecrypted);
                                }

                            }
                            catch (Exception e)
                            {
                                if (DEBUG) {
                                    SWLog.e("Decrypt thread error : " + e);
                                }
                                // Any I/O or decryption failure leaves the player with no music
                                // and removes the partial decrypted file.
                                sendPlayerState(PLAYER_STATE.PLAYER_STATE_NO_MUSIC);
                                deleteTempFile(fOutputDecrypted);
                            }

                        }
                    });
                }
            });

            lOfflineDecryptThread.setPriority(Thread.MAX_PRIORITY);
            lOfflineDecryptThread.start();

        } catch (Exception e) {

            if (DEBUG) {
                SWLog.e("playOffline error : " + e.getMessage());
            }
        }


    }

    /**
     * Null-safe; a failed delete is only logged.
     */
    private void deleteTempFile(File fileToDelete) {
        if (fileToDelete != null) {
            boolean deleted = fileToDelete.delete();
            if (deleted) {
                if (DEBUG) {
                    SWLog.i("Track file decrypted deleted with success");
                }
            } else {
                if (DEBUG) {
                    SWLog.e("Track file decrypted has not been deleted !");
                }
            }
        }
    }


    /**
     * Overriding all prepareAsync to give up more control on the player
     * @throws IllegalStateException
     */
    @Override
    public void prepareAsync() throws IllegalStateException {
        // PREPARE is sent after the base call returns, so listeners see it while preparation runs
        // in the background.
        super.prepareAsync();
        sendPlayerState(PLAYER_STATE.PLAYER_STATE_PREPARE);
    }

    /**
     * Starts playback as soon as the source is ready. When a cast receiver app is running and
     * reports a current time in seconds, that time becomes a pending local restore in
     * milliseconds; for example 42 becomes 42,000. The manager's time is then reset to -1 so it is
     * used only once.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {


        if (isConnectedToChromecastApplication()) {

            if (mChromecastManager.mCurrentTime != -1) {
                seekToAfterLeavingChromecast= mChromecastManager.mCurrentTime * 1000;
                mChromecastManager.mCurrentTime = -1;
            }
        }

        start();

        // A duration of -1 means the length is unknown; listeners get onTimeUpdate with no state
        // and -1 for position and duration.
        if (mp.getDuration() == -1) {
            for (WeakReference<SWPlayerEvent> listenerEvent : mPlayerEventCallbacks) {
            if (listenerEvent.get() != null) {
                    listenerEvent.get().onTimeUpdate(null, -1, -1);
                } else {
                    if (DEBUG) {
                        SWLog.w( "The reference for listener player state is null");
                    }
                }
            }
        }

    }

    /**
     * Every local start goes through here, whether from onPrepared or play(). It clears the pause
     * and error flags, takes transient focus, updates the notification, announces IS_PLAYING and
     * restarts the timer.
     */
    @Override
    public void start() throws IllegalStateException {
        isPaused = false;
        isOnError = false;

        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        super.start();
        if(DEBUG)
        {
            SWLog.e("start()");
        }
        runNotificationIntent("action_play");
        sendPlayerState(PLAYER_STATE.PLAYER_STATE_IS_PLAYING);
        // The runnable reposts itself every timerRunningEveryMs. Each start restarts the one chain,
        // and onCompletion removes it.
        mHandlerTimer.removeCallbacks(mSendPlayerStateTask);
        mHandlerTimer.postDelayed(mSendPlayerStateTask, timerRunningEveryMs);

        // A pending cast restore is applied right after starting. seekTo then records seek
        // statistics, and onSeekComplete pauses the player at that position and clears the
        // restore.
        if (seekToAfterLeavingChromecast != 0) {
            seekTo(seekToAfterLeavingChromecast);
        }
    }

    /**
     * Resumes playback: on a cast device through the manager, and locally only when not already
     * playing and a track is set. After a NO_MUSIC state the base player has no usable source, so
     * the current queue index is started again through playFrom. Otherwise the prepared player
     * restarts, with a "resume" statistic only if the last statistic was a pause. Any exception
     * becomes a stream error.
     */
    public void play() {
        hasBeenStopped = false;
        if (DEBUG) {
            SWLog.e("play()");
        }
        if (isConnectedToChromecast()) {
            if (DEBUG)
            {
                SWLog.e("resume on chromecast");
            }
            mChromecastManager.resume();
        } else {
            try {
                boolean isTrackStringOK = (track != null);

                if (DEBUG) {
                    SWLog.e("trying to play");
                }

                if (!this.isPlaying()) {
                    if (isTrackStringOK) {
                        if (!hasBeenStopped) {
                            runNotificationIntent("action_play");
                            if (DEBUG) {
                                SWLog.e("currentStatus : " + currentStatus);
                            }

                            if (currentStatus == PLAYER_STATE.PLAYER_STATE_NO_MUSIC) {
                                this.playFrom(mIndexInPlayqueue, null);
                            } else {
                                if (DEBUG) {
                                    SWLog.d("STATS resume play");
                                }
                                if (mPreviousStatusForStat.equalsIgnoreCase(STAT_STATUS_PAUSED)) {
                                    createStat(STAT_STATUS_RESUME);
                                }
                                this.start();
                            }
                        } else {
                            if (DEBUG) {
                                SWLog.e("player has been stopped");
                            }
                        }
                    } else {
                        if (DEBUG) {
                            SWLog.e("track unavailable : " + track);
                        }
                    }
                } else {
                    if (DEBUG) {
                        SWLog.e("song is already playing");
                    }
                }
            } catch (Exception e) {
                sendPlayerError(new SWError(SWError.Errors.STREAM_ERROR_CODE));
            }
        }
    }

    /**
     * Pauses the cast device, or pauses locally once. isPaused turns a second call into a log
     * line, so notifications and statistics are not repeated.
     */
    @Override
    public void pause() throws IllegalStateException {
        if (DEBUG) {
            SWLog.e("pause()");
        }
        if (isConnectedToChromecast()) {
            mChromecastManager.pause();
        } else {
            if (isPaused == false) {
                runNotificationIntent("action_pause");
                isPaused = true;
                super.pause();

                sendPlayerState(PLAYER_STATE.PLAYER_STATE_IS_PAUSED);

                // With a cast restore pending, the pause is followed by the seek to the restored
                // position instead of a "paused" statistic; seekTo, finding the player not
                // playing, just seeks.
                if (seekToAfterLeavingChromecast != 0) {
                    seekTo(seekToAfterLeavingChromecast);
                } else {
                    if(DEBUG) {
                        SWLog.d("STATS paused pause");
                    }
                    createStat(STAT_STATUS_PAUSED);
                }
            } else {
                if(DEBUG) {
                    SWLog.e("player is already on pause");
                }
            }
        }
    }

    /**
     * Records the "resume" statistic first, even when casting or when no track is set. Because
     * that sets mPreviousStatusForStat to "resume", the play() call below does not add a second
     * resume.
     */
    public void resume() {

        if (DEBUG){
            SWLog.e( "resume()");
        }

        createStat(STAT_STATUS_RESUME);

        if (isConnectedToChromecast()) {
            mChromecastManager.resume();
        } else {
            if (track != null) {
                Log.d("FINT YOU 0", "track pas null");
                play();
            }
        }
    }

    /**
     * Overriding all stop to set the currentStatus to PLAYER_STATE_IS_STOPPED
     * @throws IllegalStateException
     */
    @Override
    public void stop() throws IllegalStateException {
        if (DEBUG) {
            SWLog.e( "stop()");
        }

        if (isConnectedToChromecast()) {
            mChromecastManager.stopCasting();
        } else {


            if (DEBUG) {
                SWLog.d("STATS stopped stop");
            }
            createStat(STAT_STATUS_STOPPED);
            super.stop();
            this.reset();
            sendPlayerState(PLAYER_STATE.PLAYER_STATE_IS_STOPPED);
        }
    }


    /** This method is used to pause the player when the user kills the app from the notification
     */
    public void playerKilledInNotification() {


        super.pause();
        sendPlayerState(PLAYER_STATE.PLAYER_STATE_IS_PAUSED);

    }

    /**
     * Casting sends whole seconds, for example 90,500 ms becomes 90. Locally while playing,
     * "seeked" and "resume" statistics surround the seek and SEEK is announced; when not playing,
     * only the seek happens. In every path the statistics base becomes the target in seconds, so a
     * pause 10 s after a seek to 90,000 ms reports time 10.
     */
    @Override
    public void seekTo(int msec) throws IllegalStateException {
        if (DEBUG) {
            SWLog.d("seekTo : " + msec);
        }
        if (isConnectedToChromecast()) {
            mChromecastManager.seek(msec/1000);
        } else {
            if (this.isPlaying()) {
                createStat(STAT_STATUS_SEEKED);
                super.seekTo(msec);
                createStat(STAT_STATUS_RESUME);

                sendPlayerState(PLAYER_STATE.PLAYER_STATE_SEEK);

                if (seekToAfterLeavingChromecast == 0) {
                    if (DEBUG) {
                        SWLog.d("STATS paused seekTo");
                    }
                }
            } else {
                super.seekTo(msec);
            }
        }
        currentDurationPlayedForStat = msec/1000;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if(DEBUG)
        {
            SWLog.e( "onCompletion()");
        }
        // After "completed", createStat drops any non-started status until another status replaces
        // it, so the stop-like events of switching to the next track are not counted again.
        createStat(STAT_STATUS_COMPLETED);

        sendPlayerState(PLAYER_STATE.PLAYER_STATE_MUSIC_END);
        // Stops the periodic state task; the next start() posts it again.
        mHandlerTimer.removeCallbacks(mSendPlayerStateTask);
        finished();
        // Moves on through the queue by the repeat mode; with NO_REPEAT at the last track nothing
        // follows and the state stays MUSIC_END.
        next();

    }

    /**
     * While casting, the base player is idle, so the last state reported by the receiver decides.
     */
    @Override
    public boolean isPlaying() {
        if (isConnectedToChromecast()) {
            return currentStatus == PLAYER_STATE.PLAYER_STATE_IS_PLAYING;
        }
        return super.isPlaying();
    }

    /**
     * Duration in milliseconds. A cast receiver app's duration in seconds is used when known, for
     * example 215 becomes 215,000. Locally the base player is read only in states with a loaded
     * source; other states and any exception give 0, and an unknown duration of -1 is clamped to
     * 0.
     */
    @Override
    public int getDuration() {
        if (isConnectedToChromecastApplication() && mChromecastManager.mDuration != -1) {
            return mChromecastManager.mDuration * 1000;
        }


        try {
            if (currentStatus != null) {
                switch (currentStatus) {

                    case PLAYER_STATE_IS_PAUSED:
                    case PLAYER_STATE_IS_PLAYING:
                    case PLAYER_STATE_SEEK:
                    case PLAYER_STATE_MUSIC_END:
                        return Math.max(0, super.getDuration());
                }

            }
        } catch (Exception e) {
        }

        return 0;
    }

    /**
     * Whole seconds by integer division; for example 215,900 ms gives 215.
     */
    public int getDurationInSec() {
        return Math.max(0, (this.getDuration() / 1000));
    }

    /**
     * Same state rules as getDuration, returning "0:00" when no duration can be read.
     */
    public String getDurationFormated() {

        if (isConnectedToChromecastApplication() && mChromecastManager.mDuration != -1) {
            return timeFormatedToString(this.getDuration());
        }

        try {
            if (currentStatus != null) {
                switch (currentStatus) {

                    case PLAYER_STATE_IS_PAUSED:
                    case PLAYER_STATE_IS_PLAYING:
                    case PLAYER_STATE_SEEK:
                    case PLAYER_STATE_MUSIC_END:
                        return timeFormatedToString(this.getDuration());
                }

            }
        } catch (Exception e) {
        }
        return "0:00";
    }

    /**
     * Position in milliseconds, chosen like getDuration. While a cast restore is pending, its
     * target is reported instead of the base player's position until onSeekComplete clears it.
     */
    @Override
    public int getCurrentPosition() {
        if (isConnectedToChromecastApplication() && mChromecastManager.mCurrentTime != -1) {
            return mChromecastManager.mCurrentTime * 1000;
        }

        try {
            if (currentStatus != null) {
                switch (currentStatus) {

                    case PLAYER_STATE_IS_PAUSED:
                    case PLAYER_STATE_IS_PLAYING:
                    case PLAYER_STATE_SEEK:
                    case PLAYER_STATE_MUSIC_END:
                        if (seekToAfterLeavingChromecast != 0) {
                            return Math.max(0, seekToAfterLeavingChromecast);
                        } else {
                            return Math.max(0, super.getCurrentPosition());
                        }
                }
            }

        } catch (Exception e) {
        }
        return 0;
    }


    public int getCurrentPositionInSec() {
        return Math.max(0, (this.getCurrentPosition() / 1000));
    }

    public String getCurrentPositionFormated() {
        return timeFormatedToString(this.getCurrentPosition());
    }

    public String getSeekingMovingTimeInSec(int msec) {
        return timeFormatedToString(msec);
    }

    /**
     * Splits milliseconds into hours, minutes and seconds. Minutes are zero-padded only when there
     * are no hours. Example: 3,725,000 ms gives 1 h, 2 min, 5 s, so "1:2:05"; 125,000 ms gives
     * "2:05".
     */
    private String timeFormatedToString(long durationMs) {
        int hours = (int) (durationMs / (msh));
        int minutes = (int) (durationMs % (msh)) / (msm);
        int seconds = (int) ((durationMs % (msh)) % (msm) / 1000);

        String timeStr;
        if (hours > 0) {
            timeStr = String.format("%d:%d:%02d", hours, minutes, seconds);
        }
        else {
            timeStr = String.format("%d:%02d", minutes, seconds);

        }
        return timeStr;
    }

    /**
     * Both values are truncated to whole seconds before dividing; for example 45,900 of 180,000 ms
     * gives 45 of 180, so 25. A total under 1,000 ms becomes 0 seconds: the double division then
     * yields NaN (0 of 0), which gives 0, or infinity, which gives Integer.MAX_VALUE.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage;

        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage = (((double)currentSeconds)/totalSeconds)*100;

        // return percentage
        return percentage.intValue();
    }

    /**
     * After a seek that applied a cast restore, the restore is cleared and the player is paused
     * through the base class, so it waits at the restored position. That pause skips isPaused and
     * statistics. Otherwise a playing player announces IS_PLAYING again, replacing the SEEK state
     * that seekTo sent.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        if(DEBUG)
        {
            SWLog.e("onSeekComplete");
        }

        if (mp == null) {
            return;
        }

        if (seekToAfterLeavingChromecast != 0) {
            seekToAfterLeavingChromecast = 0;
            super.pause();

            sendPlayerState(PLAYER_STATE.PLAYER_STATE_IS_PAUSED);
            if (DEBUG) {
                SWLog.e("player is now paused");
            }
        } else if (mp.isPlaying()) {

            sendPlayerState(PLAYER_STATE.PLAYER_STATE_IS_PLAYING);
            if(DEBUG)
            {
                SWLog.e("player is now playing");
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

        // Turns the buffered percentage into milliseconds; for example 40 percent of a 200,000 ms
        // track gives 80,000. In states where getDuration returns 0 this is 0.
        currentBufferPosition = (int) (percent / 100.0 * getDuration());
        fireOnBufferingUpdate(currentBufferPosition);
    }

    /**
     * The argument is ignored: only this player is ever registered, and only on the first call,
     * which addListeners makes.
     */
    @Override
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        if (!hasRegisteredBufferListener) {
            super.setOnBufferingUpdateListener(this);
            hasRegisteredBufferListener = true;
        }
    }

    public int getCurrentBuffer() {
        return currentBufferPosition;
    }

    /**
     * While casting, the maximum is the connected route's; otherwise it is the device music
     * stream's, or 0 without an audio manager.
     */
    public int getVolumeSoundMax() {
        if (isConnectedToChromecast()) {
            return mChromecastManager.getCurrentDeviceConnected().getVolumeMax();
        }

        if (audioManager == null) return 0;
        return this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    public int getVolumeSound() {
        if (isConnectedToChromecast()) {
            return mChromecastManager.getCurrentDeviceConnected().getVolume();
        }

        if (audioManager == null) return 0;
        return this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Moves the volume one step up or down, on the cast route or on the music stream with the
     * system volume UI shown.
     */
    public void changeVolumeSound(boolean increase) {
        if (isConnectedToChromecast()) {
            mChromecastManager.getCurrentDeviceConnected().requestUpdateVolume(increase ? 1 : -1);
        }
        else {
            if (audioManager == null) return;
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, (increase ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER), AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Adds delta to the current volume and clamps it to the range from 0 to the maximum. Example:
     * volume 14, maximum 15, delta +3 gives 15; delta -20 gives 0. The return value is the volume
     * read right after the request.
     */
    public int updateVolume(int delta) {
        if (isConnectedToChromecast()) {
            int targetVolume = mChromecastManager.getCurrentDeviceConnected().getVolume() + delta;
            int finalVolume;
            if (targetVolume < 0) {
                finalVolume = 0;
            }
            else if (targetVolume > mChromecastManager.getCurrentDeviceConnected().getVolumeMax()){
                finalVolume = mChromecastManager.getCurrentDeviceConnected().getVolumeMax();
            }
            else {
                finalVolume = targetVolume;
            }
            mChromecastManager.getCurrentDeviceConnected().requestSetVolume(finalVolume);
        }
        else {
            if (audioManager == null) return 0;
            int targetVolume = SWPlayer.getDefault().getVolumeSound() + delta;
            int finalVolume;
            if (targetVolume < 0) {
                finalVolume = 0;
            }
            else if (targetVolume > SWPlayer.getDefault().getVolumeSoundMax()){
                finalVolume = SWPlayer.getDefault().getVolumeSoundMax();
            }
            else {
                finalVolume = targetVolume;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, finalVolume, AudioManager.FLAG_SHOW_UI);
        }
        return getVolumeSound();
    }

    /**
     * value is a fraction of the music stream maximum, truncated; for example 0.5 of 15 gives 7.
     * This only sets the local stream, even while casting.
     */
    public void setVolumeSound(float value) {
        if (audioManager == null) return;

        int newVolume = (int) (getVolumeSoundMax() * value);
        Log.d("Oswin" , String.format("MaxVolume : %d", getVolumeSoundMax()));
        Log.d("Oswin" , String.format("NeWVol : %d", newVolume));
        Log.d("Oswin" , String.format("value : %f", value));

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * Code -38 is reported as a call made in the wrong player state, and every other code as a
     * stream error. The player is then reset to idle, so playing again needs a new source.
     * Returning true marks the error handled, so the base player does not go on to call
     * onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("Hilda", "onError what " + what + "extra " + extra);

        switch (what){
            case -38:
                this.sendPlayerError(new SWError(SWError.Errors.MEDIA_PLAYER_CALLED_IN_BAD_STATE_CODE));
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                this.sendPlayerError(new SWError(SWError.Errors.STREAM_ERROR_CODE));
                break;
            case MediaPlayer.MEDIA_ERROR_IO: // I/O error
                this.sendPlayerError(new SWError(SWError.Errors.STREAM_ERROR_CODE));
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                this.sendPlayerError(new SWError(SWError.Errors.STREAM_ERROR_CODE));
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                this.sendPlayerError(new SWError(SWError.Errors.STREAM_ERROR_CODE));
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                this.sendPlayerError(new SWError(SWError.Errors.STREAM_ERROR_CODE));
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                this.sendPlayerError(new SWError(SWError.Errors.STREAM_ERROR_CODE));
                break;
            default:
                this.sendPlayerError(new SWError(SWError.Errors.STREAM_ERROR_CODE));
                break;
        }
        mp.reset();
        runNotificationIntent("action_stop");
        isOnError = true;
        return true;
    }

    /**
     * Every state announcement passes here, updating currentStatus before listeners run. The
     * position sent is the pending cast restore when there is one, otherwise getCurrentPosition.
     */
    private void sendPlayerState(PLAYER_STATE state) {
        currentStatus = state;

        if (seekToAfterLeavingChromecast != 0) {
            fireOnPlayerStateEvent(currentStatus, seekToAfterLeavingChromecast, getDuration());
        } else {
            fireOnPlayerStateEvent(currentStatus, getCurrentPosition(), getDuration());
        }
    }

    private void sendPlayerError(Exception e) {
        fireOnPlaybackError(e);

    }


    public PLAYER_STATE getStatus() {
        return currentStatus;
    }

    public SWTrack getTrack() {
        if (track != null) {
            return track;
        }

        return null;

    }

    public boolean isPlayingOffline() {
        return mIsPlayingOffline;
    }

    public void setCanSeekOverBuffer(boolean canSeekOverBuffer)
    {
        this.userCanSeekOverBuffer = canSeekOverBuffer;
    }

    public boolean canSeekOverBuffer() {
        return userCanSeekOverBuffer;
    }



    /**
     * Builds one listening statistic and sends it, or queues it when offline. Filters run in
     * order: a repeated "paused" or "started" is dropped; after "next", "previous" or "completed",
     * any status other than "started" is dropped but recorded, except "paused"; a pause at the
     * track's last second becomes "completed". mPreviousStatusForStat is updated before the
     * null-track check, so a dropped event still affects later filtering.
     */
    public void createStat(String status) {

         if (mPreviousStatusForStat.equalsIgnoreCase(status) && (status.equalsIgnoreCase(STAT_STATUS_PAUSED) || status.equalsIgnoreCase(STAT_STATUS_STARTED))) {
             Log.d("Creating stat", "ignored : " + status);
             return;
         }

        // Example after a completion: a "paused" is dropped and leaves "completed" recorded, a
        // "stopped" is dropped but replaces it, and the next "resume" passes.
        if (!status.equalsIgnoreCase(STAT_STATUS_STARTED) && (mIgnoreNextStat || mPreviousStatusForStat.equalsIgnoreCase(STAT_STATUS_NEXT) || mPreviousStatusForStat.equalsIgnoreCase(STAT_STATUS_PREVIOUS) || mPreviousStatusForStat.equalsIgnoreCase(STAT_STATUS_COMPLETED))) {
            Log.d("Creating stat", "ignored : " + status);
            if (!status.equalsIgnoreCase(STAT_STATUS_PAUSED)) {
                mPreviousStatusForStat = status;
            }
            return;
        }


        // Compares whole seconds, so a pause during the final second of the track is reported as a
        // completion.
        if (status.equalsIgnoreCase(STAT_STATUS_PAUSED)
                &&
                getCurrentPositionInSec() == getDurationInSec())
        {
            Log.d("Creating stat", "transformed : " + status);
            status = STAT_STATUS_COMPLETED;
        }

        Log.d("Creating stat", "status : " + status);


        mPreviousStatusForStat = status;

        SWTrack track_ = track;

        if (track_ == null) {

            return;
        }
        if (SWUtils.isStringEmpty(status)) {

            return;
        }

        JSONObject stat = new JSONObject();

        try {
            stat.put("status", status);

            int currentPosition = 0;

            if (SWOfflineManager.getDefault().getNetworkState() == SWOfflineManager.SWDownload.NETWORK_NO_CONNECTION) {
                stat.put("id", track_.track_id);
            }
            else {
                stat.put("id", track_.track_id);
            }



            // Creation time in whole seconds since the epoch; the integer division already drops
            // the milliseconds.
            stat.put("creation_datetime", Math.floor(new Date().getTime() / 1000));


            // Position chosen per status: a stop after the end reports the full duration;
            // "started" reports the pending cast restore or 0; every other status reports the
            // pending restore or the current second.
            if (status.equalsIgnoreCase(STAT_STATUS_STOPPED)) {
                if (this.currentStatus == PLAYER_STATE.PLAYER_STATE_MUSIC_END) {
                    currentPosition = getDurationInSec();
                } else {
                    currentPosition = getCurrentPositionInSec();
                }
            } else if (status.equalsIgnoreCase(STAT_STATUS_STARTED)) {
                if (seekToAfterLeavingChromecast != 0) {
                    currentPosition = seekToAfterLeavingChromecast;
                } else {
                    currentPosition = 0;
                }
            } else {
                if (seekToAfterLeavingChromecast != 0) {
                    currentPosition = seekToAfterLeavingChromecast;
                } else {
                    currentPosition = getCurrentPositionInSec();
                }
            }

            // Capped at the track's duration.
            if (currentPosition > track_.duration) currentPosition = track_.duration;

            // Time listened since the base position, never negative. Example: starting from base
            // 0, a pause at 30 s reports 30 and moves the base to 30.
            int lTime = currentPosition - currentDurationPlayedForStat;
            if (lTime < 0) lTime = 0;

            if (status.equalsIgnoreCase(STAT_STATUS_RESUME)) {
              stat.put("time", 0);
            } else {
                stat.put("time", lTime);
            }

            // Pauses and seeks move the base to the current second; every other status, "resume"
            // included, resets it to 0.
            if (status.equalsIgnoreCase(STAT_STATUS_PAUSED) || status.equalsIgnoreCase(STAT_STATUS_SEEKED)) {
                currentDurationPlayedForStat = getCurrentPositionInSec();
            }
            else {
                currentDurationPlayedForStat = 0;
            }
            stat.put("device_type", STAT_DEVICE_TYPE);

            // org.json removes the key when the value is null, so playlist_id is left out when no
            // playlist id was given.
            stat.put("playlist_id", currentTracklistIdForStat);

            if (SWOfflineManager.getDefault().getNetworkState() != SWOfflineManager.SWDownload.NETWORK_NO_CONNECTION) {
                stat.put("play_mode", STAT_PLAY_MODE_ONLINE);
            } else {
                stat.put("play_mode", STAT_PLAY_MODE_OFFLINE);
            }

            if (status.equalsIgnoreCase(STAT_STATUS_STARTED)) {
                stat.put("current_position", 0);
            } else {
                stat.put("current_position", getCurrentPositionInSec());
            }


            // true when the track came from a downloaded copy.
            stat.put("full", mIsTrackOffline);
            stat.put("format", SWConfigManager.getInstance().getQuality());

        } catch (JSONException e) {
            if (DEBUG) {
                SWLog.e("createStat error : " + e.toString());
            }
            return;
        }

        // Online, the statistic is sent alone and any queued offline statistics are flushed after
        // it. Offline, it is queued only for a signed-in user and otherwise discarded.
        if (SWOfflineManager.getDefault().getNetworkState() != SWOfflineManager.SWDownload.NETWORK_NO_CONNECTION) {
            JSONArray statsValues = new JSONArray();
            statsValues.put(stat);

            Log.d("stat", "before pushing");
            SWRequestFactory.stats(statsValues, new SWWebServiceResult<Boolean>() {
                @Override
                public void onResponse(Boolean result, String message, SWError error, Object requestTag) {
                    Log.d("stat", "onResponse : " + message);
                }
            }, "SwPlayer");

            SWOfflineManager.getDefault().getAndSendOfflineStats();

        }
        else {
            if (SWOfflineManager.getDefault().isAuthenticated()) {
                SWOfflineManager.getDefault().addOfflineStats(stat);
            }
        }

        SWLog.d("Creating stat : " + stat.toString());
    }

    /**
     * Completes playTrack's metadata request. An error or an empty result becomes a stream error.
     * Otherwise the returned track becomes current, listeners get onPlayback, and its stream URL
     * is built and played.
     */
    private SWWebServiceResult<SWTrack> playListenerV6 = new SWWebServiceResult<SWTrack>() {
        @Override
        public void onResponse(SWTrack track, String message, SWError error, Object requestTag) {

            isCallingWebService = false;
            Log.d("creating stat", "playListenerV6 response:" + track);
            if (error != null) {
                if (DEBUG) {
                    SWLog.e("play error : " + error.toString());
                }

                sendPlayerError(new SWError(SWError.Errors.STREAM_ERROR_CODE));
                return;
            }

            if (track != null) {
                try {
                    SWPlayer.this.track = track;
                    fireOnPlaybackEvent(SWPlayer.this.track);
                    // Called for this response's track, so any playlist id stored by playTrack
                    // goes into this URL.
                    String strUrl = buildTrackUrl(track.track_id);
                    Log.d("creating stat", "playListenerV6 streamURL built for track:" + track.track_id);

                    playSongWithPath(strUrl);
                } catch (Exception e) {
                    if (DEBUG) {
                        SWLog.e(""+e);
                    }

                    sendPlayerError(new SWError(SWError.Errors.STREAM_ERROR_CODE));
                    return;
                }
            } else {
                if (DEBUG) {
                    SWLog.e("play result null");
                }
                sendPlayerError(new SWError(SWError.Errors.STREAM_ERROR_CODE));
                return;
            }
        }
    };


    /**
     * Only logs; playback moves to the device when the receiver app connects in
     * onApplicationConnected.
     */
    @Override
    public void onDeviceConnected(MediaRouter.RouteInfo route) {
        if (DEBUG) {
            SWLog.d("############################################################################");
            SWLog.d("SwPlayer - " + route.getName() + " connected !");
            SWLog.d("############################################################################");
        }

        if (track == null) {
            if (DEBUG) {
                SWLog.w("Cannot begin cast on device connection because track is null!");
            }
        }
    }

    /**
     * Acts only once no device remains connected. The player announces NO_MUSIC, and when the
     * disconnection had no error it starts the current queue index again locally.
     */
    @Override
    public void onDeviceDisconnected(MediaRouter.RouteInfo route, SWError error) {
        if (!isConnectedToChromecast()) {
            currentStatus = PLAYER_STATE.PLAYER_STATE_NO_MUSIC;
            sendPlayerState(currentStatus);
            if (error == null) {
                this.playFrom(mIndexInPlayqueue, null);
            }
        }
    }

    @Override
    public void onDeviceOnline(MediaRouter.RouteInfo route) {
    }

    @Override
    public void onDeviceOffline(MediaRouter.RouteInfo route) {
    }

    @Override
    public void onDeviceUpdate(MediaRouter.RouteInfo route) {
    }

    @Override
    public void onApplicationConnected(boolean isReconnecting) {
        if (DEBUG) {
            SWLog.d("############################################################################");
            SWLog.d("SwPlayer - onApplicationConnected !");
            SWLog.d("############################################################################");
        }


        // Local output is paused through the base class, which bypasses isPaused and the stats.
        // When the receiver app was launched rather than rejoined, the queue is sent from the
        // current index.
        if (super.isPlaying()) {
            super.pause();
            if (DEBUG) {
                SWLog.d("STATS stopped onApplicationConnected");
            }
        }

        if (!isReconnecting) {
            // While connected, playFrom sends the whole queue, the current track id and the
            // position in seconds to the cast manager.
            this.playFrom(mIndexInPlayqueue, null);
        }
    }

    @Override
    public void onApplicationDisconnected() {
        if (DEBUG) {
            SWLog.w("############################################################################");
            SWLog.w("SwPlayer - onApplicationDisconnected !");
            SWLog.w("############################################################################");
        }
    }

    /**
     * Applies one JSON message from the receiver. A "status" message is a full snapshot of repeat,
     * shuffle, index, state, track and queues; a state message sets the state and, for playing,
     * the track and index; "repeat", "time" and "shuffle" update their parts. Every message that
     * parses is then forwarded to listeners, while a JSON error is only printed.
     */
    @Override
    public void onChromecastStatusUpdated(String jsonDataStr) {
        if (SWUtils.isStringEmpty(jsonDataStr)) return;

        try{
            JSONObject jsonData = new JSONObject(jsonDataStr);
            if (!jsonData.has(CHROMECAST_KEY) || jsonData.isNull(CHROMECAST_KEY)) return;
            String commandType = jsonData.getString(CHROMECAST_KEY);

            // Parsed before the branches; "status" is not a state string, so it gives null and is
            // handled by the first branch.
            PLAYER_STATE playerState = PLAYER_STATE.parse(commandType);

            if (commandType.equals(CHROMECAST_INPUT_STATUS)) {
                if (jsonData.has(CHROMECAST_INPUT_REPEAT)) {
                    // An unknown repeat string stores null, which next and previous treat like
                    // NO_REPEAT.
                    mCurrentRepeatState = REPEAT_STATE.parse(jsonData.getString(CHROMECAST_INPUT_REPEAT));
                }
                if (jsonData.has(CHROMECAST_INPUT_SHUFFLE)) {
                    mShuffleEnabled = jsonData.getBoolean(CHROMECAST_INPUT_SHUFFLE);
                }
                if (jsonData.has(CHROMECAST_INPUT_INDEX) && !jsonData.isNull(CHROMECAST_INPUT_INDEX)) {
                    mIndexInPlayqueue = jsonData.getInt(CHROMECAST_INPUT_INDEX);
                }
                if (jsonData.has(CHROMECAST_INPUT_STATE)) {
                    // A null state means the receiver has nothing loaded.
                    if (jsonData.isNull(CHROMECAST_INPUT_STATE)) {
                        sendPlayerState(PLAYER_STATE.PLAYER_STATE_NO_MUSIC);
                    } else {
                        PLAYER_STATE stateToSend =  PLAYER_STATE.parse(jsonData.getString(CHROMECAST_INPUT_STATE));
                        if (stateToSend != null) {
                            sendPlayerState(stateToSend);

                            if (stateToSend == PLAYER_STATE.PLAYER_STATE_IS_PLAYING && jsonData.has(CHROMECAST_INPUT_TRACK)) {
                                if (!jsonData.isNull(CHROMECAST_INPUT_TRACK)) {
                                    track = new SWTrack(jsonData.get(CHROMECAST_INPUT_TRACK).toString());
                                    fireOnPlaybackEvent(track);
                                }
                            }
                        }

                    }
                }

                // A snapshot without a tracklist sets mPlayqueue to null, which isPlayqueueEmpty
                // treats as an empty queue.
                if (jsonData.has(CHROMECAST_INPUT_TRACKLIST)) {
                    JSONArray jsonPlayqueue = jsonData.getJSONArray(CHROMECAST_INPUT_TRACKLIST);

                    List<SWTrack> playqueue = new CopyOnWriteArrayList<SWTrack>();
                    int nbrOfElem = jsonPlayqueue.length();
                    for(int i = 0; i < nbrOfElem; ++i){
                        JSONObject elemJsonObj = jsonPlayqueue.optJSONObject(i);
                        SWTrack track = new SWTrack(String.valueOf(elemJsonObj));
                        playqueue.add(track);
                    }
                    mPlayqueueOriginal = new CopyOnWriteArrayList<SWTrack>(playqueue);
                    mPlayqueue = new CopyOnWriteArrayList<SWTrack>(mPlayqueueOriginal);
                    fireOnPlayqueueChanged();
                } else {
                    mPlayqueue = null;
                }

                // Handled after the plain tracklist, so when both are present the shuffled order
                // becomes the play queue.
                if (jsonData.has(CHROMECAST_INPUT_SHUFFLE_TRACKLIST)) {
                    JSONArray jsonPlayqueue = jsonData.getJSONArray(CHROMECAST_INPUT_SHUFFLE_TRACKLIST);
                    List<SWTrack> shuffledPlayqueue = new CopyOnWriteArrayList<SWTrack>();

                    int nbrOfElem = jsonPlayqueue.length();
                    for(int i = 0; i < nbrOfElem; ++i) {
                        JSONObject elemJsonObj = jsonPlayqueue.optJSONObject(i);
                        SWTrack track = new SWTrack(String.valueOf(elemJsonObj));
                        shuffledPlayqueue.add(track);
                    }
                    mPlayqueueShuffled = new CopyOnWriteArrayList<SWTrack>(shuffledPlayqueue);
                    mPlayqueue = new CopyOnWriteArrayList<SWTrack>(mPlayqueueShuffled);
                    fireOnPlayqueueChanged();
                } else {
                    mPlayqueueShuffled = null;
                }
                // Keeps the local current track the same as the queue entry at the receiver's
                // index, compared by track id.
                if (mPlayqueue != null && mPlayqueue.size() > 0) {
                    if (track == null || track.track_id != mPlayqueue.get(mIndexInPlayqueue).track_id) {
                        track = mPlayqueue.get(mIndexInPlayqueue);
                    }
                }
            } else if (playerState != null) {
                sendPlayerState(playerState);

                if (playerState == PLAYER_STATE.PLAYER_STATE_IS_PLAYING) {

                    if (jsonData.has(CHROMECAST_INPUT_TRACK) && !jsonData.isNull(CHROMECAST_INPUT_TRACK)) {
                        track = new SWTrack(jsonData.get(CHROMECAST_INPUT_TRACK).toString());
                        fireOnPlaybackEvent(track);
                    }
                    if (jsonData.has(CHROMECAST_INPUT_INDEX) && !jsonData.isNull(CHROMECAST_INPUT_INDEX)) {
                        mIndexInPlayqueue = jsonData.getInt(CHROMECAST_INPUT_INDEX);
                    }
                }
            } else if (commandType.equals(CHROMECAST_INPUT_REPEAT)) {
                if (jsonData.has(CHROMECAST_INPUT_ACTION) && !jsonData.isNull(CHROMECAST_INPUT_ACTION)) {
                    mCurrentRepeatState = REPEAT_STATE.parse(jsonData.getString(CHROMECAST_INPUT_ACTION));
                }
            } else if (commandType.equals(CHROMECAST_INPUT_TIME)) {
                // A time tick from the receiver resends the current state, so listeners read the
                // manager's updated position.
                if (isPlaying()) {
                    sendPlayerState(currentStatus);
                }
            } else if (commandType.equals(CHROMECAST_INPUT_SHUFFLE)) {
                if (jsonData.has(CHROMECAST_INPUT_ENABLE) && !jsonData.isNull(CHROMECAST_INPUT_ENABLE)) {
                    mShuffleEnabled = jsonData.getBoolean(CHROMECAST_INPUT_ENABLE);
                }
                if (jsonData.has(CHROMECAST_INPUT_TRACKLIST)) {
                    JSONArray jsonPlayqueue = jsonData.getJSONArray(CHROMECAST_INPUT_TRACKLIST);

                    List<SWTrack> playqueue = new CopyOnWriteArrayList<SWTrack>();
                    int nbrOfElem = jsonPlayqueue.length();
                    for(int i = 0; i < nbrOfElem; ++i){
                        JSONObject elemJsonObj = jsonPlayqueue.optJSONObject(i);
                        SWTrack track = new SWTrack(String.valueOf(elemJsonObj));
                        playqueue.add(track);
                    }
                    // The received tracklist replaces the shuffled or the original order,
                    // whichever the shuffle flag now selects, and becomes the play queue.
                    if (mShuffleEnabled) {
                        mPlayqueueShuffled = new CopyOnWriteArrayList<SWTrack>(playqueue);
                        mPlayqueue = new CopyOnWriteArrayList<SWTrack>(mPlayqueueShuffled);
                        fireOnPlayqueueChanged();
                    }
                    else {
                        mPlayqueueOriginal = new CopyOnWriteArrayList<SWTrack>(playqueue);
                        mPlayqueue = new CopyOnWriteArrayList<SWTrack>(mPlayqueueOriginal);
                        fireOnPlayqueueChanged();
                    }

                }
                if (jsonData.has(CHROMECAST_INPUT_INDEX) && !jsonData.isNull(CHROMECAST_INPUT_INDEX)) {
                    mIndexInPlayqueue = jsonData.getInt(CHROMECAST_INPUT_INDEX);
                }
                if (mPlayqueue != null && mPlayqueue.size() > 0) {
                    if (track == null || track.track_id != mPlayqueue.get(mIndexInPlayqueue).track_id) {
                        track = mPlayqueue.get(mIndexInPlayqueue);
                    }
                }
            }
            fireOnChromecastUpdatedEvent(jsonData);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onError(SWError error) {
    }

    /**
     * True whenever a cast device is connected. Playback commands then go to the manager, and
     * local playback is skipped.
     */
    public boolean isConnectedToChromecast() {
        if (mChromecastManager != null) {
            return mChromecastManager.getCurrentDeviceConnected() != null;
        }
        return false;
    }

    /**
     * Stricter than isConnectedToChromecast: the receiver app must also be running. Duration,
     * position and the restore in onPrepared use manager values only in this case.
     */
    public boolean isConnectedToChromecastApplication() {
        if (mChromecastManager != null) {
            return mChromecastManager.getCurrentDeviceConnected() != null && mChromecastManager.isReceiverStarted();
        }
        return false;
    }
    public void setPlayqueue(@NonNull List<SWTrack> tracks) {
        setPlayqueue(tracks, -1);
    }

    /**
     * Replaces the queue and its unshuffled copy with the given tracks, then starts indexToPlay
     * when it lies inside the queue. The one-argument form passes -1, which only loads. Null or
     * empty input is ignored, and mIndexInPlayqueue and mPlayqueueShuffled are left as they were.
     */
    public void setPlayqueue(@NonNull List<SWTrack> tracks, int indexToPlay) {
        if (tracks == null || tracks.size() == 0) {
            if (DEBUG) {
                SWLog.e("Can't set an empty or a null playqueue!");
            }
            return;
        }

        if (mPlayqueue == null) {
            mPlayqueue = new CopyOnWriteArrayList<SWTrack>();
        }
        else if (mPlayqueue != null) {
            mPlayqueue.clear();
            mPlayqueue = new CopyOnWriteArrayList<SWTrack>();
        }

        if (DEBUG) {
            SWLog.e("setting playqueue : " + mPlayqueue.toString());
        }

        mPlayqueueOriginal = new CopyOnWriteArrayList<SWTrack>(tracks);

        this.mPlayqueue.addAll(tracks);

        this.fireOnPlayqueueChanged();

        if (indexToPlay >= 0 && indexToPlay <= mPlayqueue.size() - 1) {
            this.playFrom(indexToPlay, null);
        }
    }

    /**
     * Fetches the album's tracks when they are not loaded and starts the queue at index 0. An
     * error or an empty result is ignored, so the current playback continues.
     */
    public void playAlbum(@NonNull SWAlbum album) {
        if (album == null) {
            return;
        }

        if (album.getTracks() == null) {
            String url = String.format(SWConfigManager.getInstance().getEndpoint("playAlbum"), album.album_id);
            SWRequestFactory.getTracks(url, new SWWebServiceResult<CopyOnWriteArrayList<SWTrack>>() {
                @Override
                public void onResponse(CopyOnWriteArrayList<SWTrack> tracks, String message, SWError error, Object requestTag) {
                    if (error == null && tracks != null && tracks.size() > 0) {
                        setPlayqueue(tracks, 0);
                    }
                }
            }, "playAlbum");
        } else {
            this.setPlayqueue(album.getTracks(), 0);
        }
    }

    /**
     * Same fetch-and-play as playAlbum(SWAlbum) by id, always fetching from the web service.
     */
    public void playAlbum(long albumId) {
        String url = String.format(SWConfigManager.getInstance().getEndpoint("playAlbum"), albumId);
        SWRequestFactory.getTracks(url, new SWWebServiceResult<CopyOnWriteArrayList<SWTrack>>() {
            @Override
            public void onResponse(CopyOnWriteArrayList<SWTrack> tracks, String message, SWError error, Object requestTag) {
                if (error == null && tracks != null && tracks.size() > 0) {
                    setPlayqueue(tracks, 0);
                }
            }
        }, "getAlbumTracks");
    }

    /**
     * Uses the playlist's tracks when loaded, otherwise fetches them; success starts at index 0
     * and failure is ignored.
     */
    public void playTracklist(@NonNull SWTrackList playlist) {
        if (playlist == null) {
            return;
        }

        String url = String.format(SWConfigManager.getInstance().getEndpoint("playTracklist"), playlist.tracklist_id);

        if (playlist.getTracks() == null) {
            SWRequestFactory.getTracks(url, new SWWebServiceResult<CopyOnWriteArrayList<SWTrack>>() {
                @Override
                public void onResponse(CopyOnWriteArrayList<SWTrack> tracks, String message, SWError error, Object requestTag) {
                    if (error == null && tracks != null && tracks.size() > 0) {
                        setPlayqueue(tracks, 0);
                    }
                }
            }, "playTracklist");
        } else {
            this.setPlayqueue(playlist.getTracks(), 0);
        }
    }

    /**
     * Always fetches the playlist's tracks by id and starts at index 0 on success.
     */
    public void playTracklist(long playlistId) {
        if (DEBUG) {
            SWLog.e("playTracklist with ID : " + playlistId);
        }
        String url = String.format(SWConfigManager.getInstance().getEndpoint("playTracklist"), playlistId);
        SWRequestFactory.getTracks(url, new SWWebServiceResult<CopyOnWriteArrayList<SWTrack>>() {
            @Override
            public void onResponse(CopyOnWriteArrayList<SWTrack> tracks, String message, SWError error, Object requestTag) {
                if (DEBUG) {
                    SWLog.e("playTracklist response : " + tracks.toString());
                }

                if (error == null && tracks != null && tracks.size() > 0) {
                    setPlayqueue(tracks, 0);
                }
            }
        }, "playTracklist");
    }

    public void addTrack(@NonNull SWTrack track) {
        addTrack(track, -1);
    }

    /**
     * A position outside 0 to the queue size becomes -1, which appends; for example, in a queue of
     * 4, position 5 appends. The unshuffled copy always gets the track at its end, and a connected
     * cast manager gets the same position.
     */
    public void addTrack(@NonNull SWTrack track, int position) {
        if (track == null) {
            if (DEBUG) {
                SWLog.e("Can't add a null track into playqueue!");
            }
            return;
        }

        int nbrTrack = mPlayqueue.size();
        if (position < 0 || position > nbrTrack) {
            position = -1;
        }

        if (mPlayqueue == null) {
            mPlayqueue = new CopyOnWriteArrayList<SWTrack>();
        }

        if (this.track != null) {
            mIndexInPlayqueue = getIndexFromPlayqueueWithTrack(this.track, mPlayqueue);
        }

        if (position >= 0) {
            mPlayqueue.add(position, track);
        }
        else {
            mPlayqueue.add(track);
        }

        fireOnPlayqueueChanged();

        // For "unshuffling" the list later
        if (mPlayqueueOriginal != null) {
            mPlayqueueOriginal.add(track);
        }

        if (this.isConnectedToChromecast()) {
            mChromecastManager.addTrack(track, position);
        }
    }

    public void addTracks(@NonNull List<SWTrack> tracks) {
        addTracks(tracks, -1);
    }

    /**
     * Same position rules as addTrack for a list. The return value says whether the queue changed,
     * and listeners are told only then.
     */
    public boolean addTracks(@NonNull List<SWTrack> tracks, int position) {
        if (tracks == null || tracks.size() == 0) {
            if (DEBUG) {
                SWLog.e("Can't add an empty or a null list of tracks into playqueue!");
            }
            return false;
        }

        int nbrTrack = mPlayqueue.size();
        if (position < 0 || position > nbrTrack) {
            position = -1;
        }

        if (mPlayqueue == null) {
            mPlayqueue = new CopyOnWriteArrayList<SWTrack>();
        }

        if (this.track != null) {
            mIndexInPlayqueue = getIndexFromPlayqueueWithTrack(this.track, mPlayqueue);
        }

        boolean addSuccess;
        if (position >= 0) {
            addSuccess = mPlayqueue.addAll(position, tracks);
        }
        else {
            addSuccess = this.mPlayqueue.addAll(tracks);
        }

        if (addSuccess) {
            this.fireOnPlayqueueChanged();
        }

        // For "unshuffling" the list later
        if (mPlayqueueOriginal != null) {
            mPlayqueueOriginal.addAll(tracks);

        }
        if (this.isConnectedToChromecast()) {
            mChromecastManager.addTracks(tracks, position);
        }

        return addSuccess;
    }

    /**
     * Finds the track with indexOf, so equality is that of SWTrack; returns false when it is
     * absent or was not removed.
     */
    public Boolean removeTrack(SWTrack track) {
        int trackPosition = mPlayqueue.indexOf(track);
        if (trackPosition == -1) return false;
        return removeTrack(trackPosition) != null;
    }

    /**
     * Removes by index and keeps mIndexInPlayqueue pointing at the playing track. If another track
     * was removed, the index is looked up again by id. If the playing track itself was removed,
     * the index becomes 0 when one track is left, when the queue is empty, or when the index ran
     * past the end. The first unshuffled entry with the same id is removed too.
     */
    public SWTrack removeTrack(int position) {
        if (isPlayqueueEmpty()) {
            if (DEBUG) {
                SWLog.e("Can't remove a track from an empty playqueue!");
            }
            return null;
        }

        int nbrTrack = mPlayqueue.size();
        if (position < 0 || position >= nbrTrack) {
            if (DEBUG) {
                SWLog.e("Position to remove out of bounds");
            }
            return null;
        }

        if (mPlayqueue.get(position) == null) {
            if (DEBUG) {
                SWLog.e("Track to remove not found from playqueue");
            }
            return null;
        }

        SWTrack trackRemoved = mPlayqueue.remove(position);

        if (trackRemoved == null) return null;

        if (track != null) {
            if (track.track_id != trackRemoved.track_id) {
                mIndexInPlayqueue = getIndexFromPlayqueueWithTrack(track, mPlayqueue);
            } else if (!isPlayqueueEmpty() && ((mPlayqueue != null && mPlayqueue.size() == 1) || mIndexInPlayqueue >= mPlayqueue.size())) {
                mIndexInPlayqueue = 0;
            } else if (isPlayqueueEmpty()) {
                mIndexInPlayqueue = 0;
            }
        }

        this.fireOnPlayqueueChanged();

        // For "unshuffling" the list later
        if (mPlayqueueOriginal != null && mPlayqueueOriginal.size() > 0) {
            int index = getIndexFromPlayqueueWithTrack(trackRemoved, mPlayqueueOriginal);
            if (index != -1) mPlayqueueOriginal.remove(index);

        }

        if (this.isConnectedToChromecast()) {
            mChromecastManager.removeTrack(trackRemoved, position);
        }

        return trackRemoved;
    }

    /**
     * Clears only the play queue; the unshuffled copy is kept. A connected receiver is told to
     * empty its queue and asked for a fresh status. Returns whether the queue ends up empty.
     */
    public boolean emptyPlayqueue() {
        if (mPlayqueue != null) {
            mPlayqueue.clear();
            mPlayqueue = new CopyOnWriteArrayList<SWTrack>();
            this.fireOnPlayqueueChanged();
        }

        if (this.isConnectedToChromecast()) {
            if (isPlayqueueEmpty()) {
                mChromecastManager.emptyPlayqueue();
                mChromecastManager.requestStatus();
            }
        }

        return isPlayqueueEmpty();
    }

    /**
     * Drops the current track and the queue and resets the base player to idle; the unshuffled
     * copy, repeat and shuffle settings remain.
     */
    public void resetPlayer() {
        track = null;

        if (mPlayqueue != null) {
            mPlayqueue.clear();
            mPlayqueue = new CopyOnWriteArrayList<SWTrack>();
            this.fireOnPlayqueueChanged();
        }

        this.reset();
    }

    /**
     * Starts queue entry index and makes it current. Empty queues and out-of-range indexes are
     * ignored without changing the index. Casting sends the whole queue to the manager; locally,
     * playTrack gets the entry's id, the last preview flag and the player's request tag.
     */
    public void playFrom(int index, Integer tracklistIdForStat) {
        if (DEBUG) {
            SWLog.e("playFrom");
        }
        if (isPlayqueueEmpty()) {
            if (DEBUG) {
                SWLog.e("2. Can't play an empty playqueue!");
            }
            return;
        }

        int nbrTrack = mPlayqueue.size();
        lastUserId = SWOfflineManager.getDefault().getCurrentUser().user_id;

        if (index < 0 || index >= nbrTrack) {
            if (DEBUG) {
                SWLog.e("Index to play is out of bounds!");
            }
            return;
        }

        mIndexInPlayqueue = index;

        if (isConnectedToChromecast()) {
            if (DEBUG) {
                SWLog.e("playFrom - chromecastManager play");
            }

            mChromecastManager.play(mPlayqueue, mPlayqueue.get(mIndexInPlayqueue).track_id, this.getCurrentPositionInSec());
        }
        else {
            track = getTrackFromPlayqueueWithIndex(mIndexInPlayqueue, mPlayqueue);

            if (track != null) {
                if (DEBUG) {
                    SWLog.e("calling Playmusic with track : " + track.toString());
                }
                playTrack(track.track_id, tracklistIdForStat, forcePreviewInOnlineLastValue, requestTag);
            } else {
                if (DEBUG) {
                    SWLog.e("3. Can't play an empty playqueue!");
                }
                return;
            }
        }
    }

    /**
     * REPEAT_ONE restarts the current track. At index 0, REPEAT_ALL wraps to the last entry; for
     * example, with 5 tracks it plays index 4, and any other mode does nothing. Otherwise the
     * previous entry plays. Listeners get onPrevious before any of this.
     */
    public void previous() {
        if (isConnectedToChromecast()) {
            mChromecastManager.previous();
        }
        else {
            if (isPlayqueueEmpty()) return;
            this.fireOnPreviousPressed();

            if (mCurrentRepeatState == REPEAT_STATE.REPEAT_ONE) {
                this.playFrom(mIndexInPlayqueue, null);
                return;
            }

            if (mIndexInPlayqueue == 0) {
                if (mCurrentRepeatState == REPEAT_STATE.REPEAT_ALL) {
                    this.playFrom(mPlayqueue.size()-1, null);
                }
            }
            else {
                this.playFrom(mIndexInPlayqueue - 1, null);

            }
        }
    }


    public void finished() {
        this.fireOnFinished();
    }


    /**
     * Mirrors previous(): REPEAT_ONE restarts the track, the last index wraps to 0 only under
     * REPEAT_ALL, and otherwise the next entry plays. Listeners get onNext first.
     */
    public void next() {
        if (isConnectedToChromecast()) {
            mChromecastManager.next();
        }
        else {
            if (isPlayqueueEmpty()) return;
            this.fireOnNextPressed();
            if (DEBUG) {
                SWLog.d("STATS stopped onCompletion");
            }
            if (mCurrentRepeatState == REPEAT_STATE.REPEAT_ONE) {
                this.playFrom(mIndexInPlayqueue, null);
                return;
            }

            if (mIndexInPlayqueue >= mPlayqueue.size() - 1) {
                if (mCurrentRepeatState == REPEAT_STATE.REPEAT_ALL) {
                    this.playFrom(0, null);
                }
            }
            else {
                this.playFrom(mIndexInPlayqueue + 1, null);

            }
        }
    }

    /**
     * The mode is stored even when null; only a non-null mode is sent to a connected receiver.
     */
    public void repeat(REPEAT_STATE state) {
        mCurrentRepeatState = state;
        if (isConnectedToChromecast() && mCurrentRepeatState != null) {
            mChromecastManager.repeat(this.mCurrentRepeatState.chromeCastCommand);
        }
    }

    /**
     * Turning shuffle on saves the current order as the original, shuffles a copy and swaps the
     * current track to the front, so it stays current at index 0. Example: [A,B,C,D] playing C,
     * shuffled to [D,C,A,B], becomes [C,D,A,B]. Turning it off restores the original order and
     * finds the current track's index by id.
     */
    public void shuffle(boolean status) {

        mShuffleEnabled = status;

        if (status) {
            mPlayqueueOriginal = new CopyOnWriteArrayList<SWTrack>(mPlayqueue);
            mPlayqueueShuffled = new CopyOnWriteArrayList<SWTrack>(mPlayqueue);
            Collections.shuffle(mPlayqueueShuffled);

            int indexOfCurrentSWTrack = -1;
            if (SWPlayer.getDefault().getTrack() != null) {
                indexOfCurrentSWTrack = getIndexFromPlayqueueWithTrack(SWPlayer.getDefault().getTrack(), mPlayqueueShuffled);
            }
            if (indexOfCurrentSWTrack != -1) {
                Collections.swap(mPlayqueueShuffled, indexOfCurrentSWTrack, 0);
            }
            mPlayqueue = new CopyOnWriteArrayList<SWTrack>(mPlayqueueShuffled);
            if (SWPlayer.getDefault().getTrack() != null) {
                mIndexInPlayqueue = 0;
            }
        } else {
            mPlayqueue = new CopyOnWriteArrayList<SWTrack>(mPlayqueueOriginal);
            if (SWPlayer.getDefault().getTrack() != null) {
                mIndexInPlayqueue = getIndexFromPlayqueueWithTrack(SWPlayer.getDefault().getTrack(), mPlayqueue);
            }
        }

        // The id sent to the receiver: the current track's, else the queue entry at the index,
        // else 0.
        long trackId = 0;
        if (SWPlayer.getDefault().getTrack() != null) {
            trackId = SWPlayer.getDefault().getTrack().track_id;
        } else if (!isPlayqueueEmpty()){
            trackId = mPlayqueue.get(mIndexInPlayqueue).track_id;
        }

        this.fireOnPlayqueueChanged();

        if (isConnectedToChromecast()) {
            mChromecastManager.shuffle(status, mPlayqueue, trackId);
        }
    }

    /**
     * Like shuffle(boolean), but uses the caller's list as the shuffled order instead of
     * shuffling; the current track is still swapped to the front.
     */
    public void shuffle(boolean status, List<SWTrack> shuffleTrackList) {
        mShuffleEnabled = status;

        if (status) {
            // Save before shuffle
            mPlayqueueOriginal = new CopyOnWriteArrayList<SWTrack>(mPlayqueue);
            mPlayqueueShuffled = new CopyOnWriteArrayList<SWTrack>(shuffleTrackList);

            int indexOfCurrentSWTrack = -1;
            if (SWPlayer.getDefault().getTrack() != null) {
                indexOfCurrentSWTrack = getIndexFromPlayqueueWithTrack(SWPlayer.getDefault().getTrack(), mPlayqueueShuffled);
            }
            if (indexOfCurrentSWTrack != -1) {
                Collections.swap(mPlayqueueShuffled, indexOfCurrentSWTrack, 0);
            }
            mPlayqueue = new CopyOnWriteArrayList<SWTrack>(mPlayqueueShuffled);
        } else {
            mPlayqueue = new CopyOnWriteArrayList<SWTrack>(mPlayqueueOriginal);
        }

        long trackId = 0;
        if (SWPlayer.getDefault().getTrack() != null) {
            trackId = SWPlayer.getDefault().getTrack().track_id;
        } else if (!isPlayqueueEmpty()){
            trackId = mPlayqueue.get(mIndexInPlayqueue).track_id;

        }
        this.fireOnPlayqueueChanged();

        if (isConnectedToChromecast()) {
            mChromecastManager.shuffle(status, mPlayqueue, trackId);
        }
    }

    /**
     * Returns a copy, so callers cannot change the player's queue.
     */
    public List<SWTrack> getPlayqueue() {
        return new CopyOnWriteArrayList<SWTrack>(mPlayqueue);
    }

    public int getIndexFromPlayqueue() {
        return mIndexInPlayqueue;
    }

    /**
     * Returns null for an empty list or an index past the end.
     */
    private SWTrack getTrackFromPlayqueueWithIndex(int index, List<SWTrack> trackList) {
        if (trackList == null || trackList.size() == 0) return null;
        if (index >= trackList.size()) return null;

        return trackList.get(index);
    }

    /**
     * Matches by track_id and returns the first match, or -1.
     */
    private int getIndexFromPlayqueueWithTrack(SWTrack track, List<SWTrack> trackList) {
        if (trackList == null || trackList.size() == 0) return -1;
        int nbrTrack = trackList.size();
        for(int i = 0; i < nbrTrack; ++i){

            if (track.track_id == trackList.get(i).track_id) {
                return i;
            }
        }

        return -1;
    }

    private boolean isPlayqueueEmpty() {
        return mPlayqueue == null || mPlayqueue.size() == 0;
    }

    public REPEAT_STATE getCurrentRepeatState() {
        return mCurrentRepeatState;
    }

    public boolean isShuffleEnabled() {
        return mShuffleEnabled;
    }


    /**
     * Registers this player as its own listener for every base player callback. The buffering
     * registration goes through the override above.
     */
    private void addListeners() {
        setOnCompletionListener(this);
        setOnErrorListener(this);
        setOnSeekCompleteListener(this);
        setOnBufferingUpdateListener(this);
        setOnPreparedListener(this);

        if (mChromecastManager != null) {
            // The media router must be used on the main thread, and the manager set up before it
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mChromecastManager.init(SWSdk.getDefault().getContext(), null);
                    mChromecastManager.registerCallback(SWPlayer.this);
                }
            });
            // Runs at once, before the posted init and callback registration on the main thread.
            mChromecastManager.registerChromecastPlayerCallback(this);
        }
    }

    /**
     * Only a lasting focus loss pauses, and only with a current track. Transient losses are just
     * logged, and regaining focus does not resume.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d("Hilda", "onAudioFocusChange focusChange:" + focusChange);


        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d("Hilda", "AudioFocus: received AUDIOFOCUS_GAIN");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d("Hilda", "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d("Hilda", "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                Log.d("Hilda", "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d("Hilda", "AudioFocus: received AUDIOFOCUS_LOSS");
                if (track != null) {
                    pause();
                }
                break;
            default:
                Log.d("Hilda", "Unknown audio focus change code " + focusChange);
        }
    }

    /**
     * Ignores null and any listener already present by identity, after pruning collected entries.
     * The reference is weak, so the caller must keep the listener alive.
     */
    public synchronized void registerPlayerEvent(SWPlayerEvent event) {
        if (event == null) return;

        this.cleanPlayerEvent();
        for (WeakReference<SWPlayerEvent> playerEvent : mPlayerEventCallbacks) {
            if (playerEvent.get() == event) return;
        }

        this.mPlayerEventCallbacks.add(new WeakReference<SWPlayerEvent>(event));
    }

    /**
     * Removes every entry that refers to this exact listener.
     */
    public synchronized void unregisterPlayerEvent(SWPlayerEvent event) {
        if (event == null) return;

        try {
            List<WeakReference<SWPlayerEvent>> listToClear = new CopyOnWriteArrayList<WeakReference<SWPlayerEvent>>();
            for (WeakReference<SWPlayerEvent> playerEvent : mPlayerEventCallbacks) {
                if (playerEvent.get() == event) {
                    listToClear.add(playerEvent);
                }
            }

            mPlayerEventCallbacks.removeAll(listToClear);
        } catch (Exception e) {
            if (DEBUG) {
                SWLog.e("Catch error in unregisterPlayerEvent: " + e.toString());
            }
        }
    }

    /**
     * Drops entries whose listener has been collected. Each fire method calls this before
     * notifying.
     */
    private synchronized void cleanPlayerEvent() {
        try {
            List<WeakReference<SWPlayerEvent>> listToClear = new CopyOnWriteArrayList<WeakReference<SWPlayerEvent>>();
            for (WeakReference<SWPlayerEvent> playerEvent : mPlayerEventCallbacks) {
                if (playerEvent == null || playerEvent.get() == null) {
                    listToClear.add(playerEvent);
                }
            }

            mPlayerEventCallbacks.removeAll(listToClear);
        } catch (Exception e) {
            if (DEBUG) {
                SWLog.e("Catch error in unregisterPlayerEvent: " + e.toString());
            }
        }
    }


    /**
     * Tells live listeners which track is now current, on the calling thread.
     */
    private void fireOnPlaybackEvent(SWTrack currentSWTrack) {
        if (DEBUG)
        {
            SWLog.e("fireOnPlaybackEvent with track : " + currentSWTrack.toString());
        }
        cleanPlayerEvent();
        for (WeakReference<SWPlayerEvent> listenerEvent : mPlayerEventCallbacks) {
            if (listenerEvent.get() != null) {
                listenerEvent.get().onPlayback(currentSWTrack);
            } else {
                if (DEBUG) {
                    SWLog.w( "The reference for listener player state is null");
                }
            }
        }
    }

    /**
     * onTimeUpdate carries the state, the position and the duration in milliseconds. Both the
     * timer task and every state change arrive here.
     */
    private void fireOnPlayerStateEvent(PLAYER_STATE status, int current, int duration) {
        if (DEBUG)
        {
            SWLog.e("fireOnPlayerStateEvent : " + status.toString());
        }
        SWLog.e("fireOnPlayerStateEvent before clean mPlayerEventCallbacks: " + mPlayerEventCallbacks.toString());
        cleanPlayerEvent();
        SWLog.e("fireOnPlayerStateEvent after clean mPlayerEventCallbacks: " + mPlayerEventCallbacks.toString());

        for (WeakReference<SWPlayerEvent> listenerEvent : mPlayerEventCallbacks) {
            Log.d("Hilda", "fireOnPlayerStateEvent listenerEvent" + listenerEvent.toString());
            if (listenerEvent.get() != null) {
                listenerEvent.get().onTimeUpdate(status, current, duration);
            } else {
                if (DEBUG) {
                    SWLog.w( "The reference for listener player state is null");
                }
            }
        }
    }

    /**
     * Hands each parsed receiver message, unchanged, to live listeners.
     */
    private void fireOnChromecastUpdatedEvent(JSONObject dataReceived) {
        if (DEBUG) {
            SWLog.e("fireOnChromecastUpdatedEvent : " + dataReceived.toString());
        }

        cleanPlayerEvent();
        for (WeakReference<SWPlayerEvent> listenerEvent : mPlayerEventCallbacks) {

            if (listenerEvent.get() != null) {
                listenerEvent.get().onChromecastPlayerUpdate(dataReceived);
            } else {
                if (DEBUG) {
                    SWLog.w("The reference for listener onChromecastPlayerUpdate is null");
                }
            }
        }
    }

    /**
     * Delivers every playback error, from decryption, streaming, metadata or the base player's
     * onError.
     */
    private void fireOnPlaybackError(Exception error) {
        if (DEBUG)
        {
            SWLog.e("fireOnPlaybackError : " + error.toString());
        }

        Log.d("Hilda", "fireOnPlaybackError: " + error.toString());
        cleanPlayerEvent();
        for (WeakReference<SWPlayerEvent> listenerEvent : mPlayerEventCallbacks) {
            if (listenerEvent.get() != null) {
                listenerEvent.get().onPlaybackError(error);
            } else {
                if (DEBUG) {
                    SWLog.w( "The reference for listener player state is null");
                }
            }
        }
    }


    /**
     * Passes the buffered position in milliseconds computed in onBufferingUpdate.
     */
    private void fireOnBufferingUpdate(int bufferPosition) {

        cleanPlayerEvent();
        for (WeakReference<SWPlayerEvent> listenerEvent : mPlayerEventCallbacks) {
            if (listenerEvent.get() != null) {
                listenerEvent.get().onBufferUpdate(bufferPosition);
            } else {
                if (DEBUG) {
                    SWLog.w( "The reference for listener onBufferUpdate is null");
                }
            }
        }
    }

    /**
     * Called from next() for local playback, before the following track is chosen.
     */
    private void fireOnNextPressed() {

        cleanPlayerEvent();
        for (WeakReference<SWPlayerEvent> listenerEvent : mPlayerEventCallbacks) {
            if (listenerEvent.get() != null) {
                listenerEvent.get().onNext();
            } else {
                if (DEBUG) {
                    SWLog.w( "The reference for listener onBufferUpdate is null");
                }
            }
        }
    }

    /**
     * Called from onCompletion when a track plays to its end.
     */
    private void fireOnFinished() {

        cleanPlayerEvent();
        for (WeakReference<SWPlayerEvent> listenerEvent : mPlayerEventCallbacks) {
            if (listenerEvent.get() != null) {
                listenerEvent.get().onFinished();
            } else {
                if (DEBUG) {
                    SWLog.w( "The reference for listener onBufferUpdate is null");
                }
            }
        }
    }

    /**
     * Public and separate from onNext; it sends onNextPressed only, without changing the queue.
     */
    public void fireOnNextButtonClick() {
        cleanPlayerEvent();
        for (WeakReference<SWPlayerEvent> listenerEvent : mPlayerEventCallbacks) {
            if (listenerEvent.get() != null) {
                listenerEvent.get().onNextPressed();
            } else {
                if (DEBUG) {
                    SWLog.w( "The reference for listener onBufferUpdate is null");
                }
            }
        }
    }

    /**
     * Called from previous() for local playback, before the earlier track is chosen.
     */
    private void fireOnPreviousPressed() {
        Log.d("Hilda", "fireOnPreviousPressed");
        cleanPlayerEvent();
        for (WeakReference<SWPlayerEvent> listenerEvent : mPlayerEventCallbacks) {
            if (listenerEvent.get() != null) {
                listenerEvent.get().onPrevious();
            } else {
                if (DEBUG) {
                    SWLog.w( "The reference for listener onBufferUpdate is null");
                }
            }
        }
    }

    /**
     * Public and separate from onPrevious; it sends onPreviousPressed only, without changing the
     * queue.
     */
    public void fireOnPreviousButtonClick() {
            cleanPlayerEvent();
            for (WeakReference<SWPlayerEvent> listenerEvent : mPlayerEventCallbacks) {
                if (listenerEvent.get() != null) {
                    listenerEvent.get().onPreviousPressed();
                } else {
                    if (DEBUG) {
                        SWLog.w( "The reference for listener onBufferUpdate is null");
                    }
                }
            }
    }

    /**
     * Passes the live queue, not a copy, so listeners see later changes to it.
     */
    private void fireOnPlayqueueChanged() {
        if (DEBUG)
        {
            SWLog.e("fireOnPlayqueueChanged");
        }
        cleanPlayerEvent();
        for (WeakReference<SWPlayerEvent> listenerEvent : mPlayerEventCallbacks) {
            if (listenerEvent.get() != null) {
                listenerEvent.get().onPlayqueueChanged(mPlayqueue);
            } else {
                if (DEBUG) {
                    SWLog.w("The reference for listener onPlayqueueChanged is null");
                }
            }

        }
    }

    @Override
    public void onDeviceVolumeChanged(MediaRouter.RouteInfo route, int volume) {

    }


    /**
     * Sends a play, pause or stop action to the notification service for React or native use. From
     * API 26, play and pause start it as a foreground service, which must then call
     * startForeground within the platform's time limit. Stop is always sent with startService.
     */
    private void runNotificationIntent(String action) {
        Log.d("Boris", "isPlayerUsedInReact = " + this.isPlayerUsedInReact);
        Intent serviceIntent;
        if (this.isPlayerUsedInReact) {
            serviceIntent = new Intent(SWSdk.getDefault().getContext(), ReactMediaPlayerService.class);
        }
        else {
            serviceIntent = new Intent(SWSdk.getDefault().getContext(), NatifMediaPlayerService.class);
        }

        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        serviceIntent.setAction(action);
        SWLog.w(String.format("Build.VERSION.SDK_INT > Build.VERSION_CODES.O, %d >= %d", Build.VERSION.SDK_INT, Build.VERSION_CODES.O));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !action.equalsIgnoreCase("action_stop")) {
            SWSdk.getDefault().getContext().startForegroundService(serviceIntent);
        } else {
            SWSdk.getDefault().getContext().startService(serviceIntent);
        }
    }

}
