package com.selrarel.android.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.VolleyError;
import com.facebook.react.bridge.ReactContext;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWMedia;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.interfaces.ReactDownloadEvent;
import com.selrarel.android.sdk.interfaces.SWDownloadEvent;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWModelUtils;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import org.json.JSONException;
import org.json.JSONObject;

public class SWOfflineManager
{
    public enum PURGE_STATUS
    {
        PURGE_STARTED,
        PURGE_FINISHED,
        PURGE_FAILED
    }

    public enum REMOVE_STATUS
    {
        REMOVE_STARTED,
        REMOVE_FINISHED
    }

    public enum DOWNLOAD_STATUS
    {
        DOWNLOAD_STARTED,
        DOWNLOAD_IDLE,
        DOWNLOAD_SUCCESS,
        DOWNLOAD_NETWORK_LOST,
        DOWNLOAD_STOPPED_IN_PROGRESS,
        DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE,
        DOWNLOAD_WS_ERROR,
        DOWNLOAD_IO_ERROR,
        DOWNLOAD_BAD_SYNCHRONIZATION,
        DOWNLOAD_DOWNLOADING,
        DOWNLOAD_FINISHED_WITH_SUCCESS,
        DOWNLOAD_FINISHED_WITH_ERRORS,
        DOWNLOAD_ALREADY_OFFLINE
    }

    private static SWOfflineManager _instance;

    // Files
    private static final String FILE_TRACKS_DOWNLOADED = "FILE_TRACKS_DOWNLOADED.sw";
    public static final String FILE_COVERS_DOWNLOADED = "FILE_COVERS_DOWNLOADED.sw";
    private static final String FILE_USER = "FILE_USER.sw";
    private static final String FILE_USERS = "FILE_USERS.sw";
    private static final String FILE_REFERENCES_DOWNLOADS = "FILE_REFERENCES_DOWNLOADS.sw";

    // Offline stats
    private static final String FILE_OFFLINE_STATS = "FILE_OFFLINE_STATS.sw";
    private static final int MAX_NUMBER_OF_OFFLINE_STATS_ITEMS_TO_SEND = 100;

    // Offline formats
    public static final String OFFLINE_FORMAT_HIGH = "high";
    public static final String OFFLINE_FORMAT_LOW = "low";
    public static final String OFFLINE_FORMAT_MEDIUM = "medium";

    private static final boolean USE_LIVE_DOWNLOAD_PROGRESS = true;

    // Objects declaration
    private ConcurrentHashMap<Long, SWTrack> mOfflineTracksList;
    /**
     * Public and static, so the cover references are reachable without the singleton. The map is
     * null until cover data is initialised.
     */
    public static ConcurrentHashMap<Long, SWOfflineCoverReference> mOfflineCoversList = null;
    private ConcurrentHashMap<String, List<String>> mOfflineStatsList;
    private List<SWOfflineTrackReference> mOfflineTrackReferencesList;
    private List<SWUser> mUserList;
    private SWUser mCurrentUser;
    public static Context mContext;
    private AESCrypter mAESCrypter;
    private boolean mMustDispatchError = false;
    private AsyncTask SWTrackDownloadTask;
    private AsyncTask coverDownloadTask;
    private Thread threadToDownload;
    private boolean downloadStarted = false;
    private boolean mDownloading = false;
    private boolean mHasDownloadedFileBeforeEncryption = false;
    private File mEncryptedFile;
    /**
     * Starts as mobile data (2) and keeps that value until the first connectivity broadcast
     * arrives.
     */
    private static int CURRENT_CONNECTION = 2; // 0 disconnected, 1 for WIFI, 2 for mobile data
    private DOWNLOAD_STATUS mLastDownloadStatus;
    private SWError mLastErrorDownloadTrack;
    private int mLastTrackProgress = -1;
    private FileInputStream mBytesDownloaded = null;

    private SWAlbum mCurrentAlbumToBeRemoved;
    private SWTrack mCurrentFavTrackToBeRemoved;
    private SWTrackList mCurrentTracklistToBeRemoved;

    private final String REQUEST_TAG = "SWOfflineManager";

    private Handler mHandler;

    /**
     * Listeners are held through weak references, so registering does not keep a listener alive.
     * Cleared entries are purged before each dispatch.
     */
    private List<WeakReference<SWDownloadEvent>> mDownloadEventCallbacks = new CopyOnWriteArrayList<WeakReference<SWDownloadEvent>>();
    private List<WeakReference<ReactDownloadEvent>> mDownloadReactEventCallbacks = new CopyOnWriteArrayList<WeakReference<ReactDownloadEvent>>();
    private ReactContext mReactContext;

    // Network manager for offline purpose (check if network available or not)
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The connection type is stored in the static state before the switch, so it is
            // updated on every broadcast, including the disconnected case.
            int connectionType = SWOfflineManager.getConnectivityStatus(context);

            SWOfflineManager.setNetworkState(connectionType);

            switch (connectionType)
            {
                // With no connection the downloading queue is left untouched. Only a Wi-Fi or
                // mobile connection resumes it through synchronizeDownloadingQueue().
                case 0:
                {
                    if (SWSdk.DEBUG)
                        SWLog.v("NETWORK CHANGED TO NO CONNECTION");
                }
                break;

                case 1:
                {
                    if (SWSdk.DEBUG)
                        SWLog.v("NETWORK CHANGED TO WIFI");
                    synchronizeDownloadingQueue();
                }
                break;

                case 2:
                {
                    if (SWSdk.DEBUG)
                        SWLog.v("NETWORK CHANGED TO MOBILE");
                    synchronizeDownloadingQueue();
                }
                break;
            }
        }
    };

    private CopyOnWriteArrayList<JSONObject> downloadHistoryList = new CopyOnWriteArrayList<>();
    private boolean mDownloadTrackFinished = false;
    /**
     * Public flag set by the stream listener on any download error.
     */
    public boolean mErrorWhileDownloadContent = false;
    private boolean mHasBeenDestroyed = false;
    private int mStoragePathToDownloadTrack = 0;
    private Boolean mCurrentTrackHasToBeRemoved = false;
    /**
     * This is also the source of the id and tag written to the download history on errors.
     */
    private Object mCurrentDownloadContent; // Can be album or tracklist or favoritetracks. Used to download tracks.
    private Boolean contentDownloadHasBeenCanceled = false;
    private SWTrack mCurrentDownloadTrack; // The track being downloaded.
    private Boolean mCurrentContentDownloadFailed = false;
    private SWMedia mCurrentContentFailedReference = null;
    private int mFileLength = 0;
    private int mProgressTrack = 0;
    private int mProgressContent = 0;
    private int mInitialSizeOfDownloadingQueue = 0;

    File mDecryptedFile = null;
    private FileOutputStream mEncryptedFileOutputStream = null;
    private long mStartTimeEncryption = 0;

    @NonNull
    private LinkedBlockingDeque<SWTrack> mTracksToDownloadQueue = new LinkedBlockingDeque<>();

    SWWebServiceResult<SWTrack> downloadTrackListener;
    private boolean errorWhileDownloadCoverContent = false;
    SWWebServiceResult<SWAlbum> getAlbumForOfflineSynchronizationListener;
    SWWebServiceResult<SWTrackList> getTracklistForOfflineSynchronizationListener;
    SWWebServiceResult<SWFavoriteTracks> getFavoritesTracksForOfflineSynchronizationListener;

    public SWOfflineManager()
    {
        // Receives the stream information of the current track and starts its download
        downloadTrackListener = new SWWebServiceResult<SWTrack>()
        {
            @Override
            public void onResponse(SWTrack track, String response, SWError error, Object extra)
            {
                if (error != null)
                {
                    if (error instanceof SWError)
                    {
                        SWLog.e("Download track error : " + error.toString());
                        mErrorWhileDownloadContent = true;
                        mLastDownloadStatus = DOWNLOAD_STATUS.DOWNLOAD_WS_ERROR;
                    }
                    else if (error instanceof VolleyError)
                    {
                        SWLog.e("Download track error : " + error.toString());
                        mErrorWhileDownloadContent = true;
                        mLastDownloadStatus = DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                    }
                    else
                    {
                        SWLog.e("Download track error : " + error.toString());
                        mErrorWhileDownloadContent = true;
                        mLastDownloadStatus = DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                    }

                    // Content id and tag come from the content currently downloading, not from the
                    // track. History is recorded only when a track is set, but the error is always
                    // sent.
                    long contentId = SWModelUtils.getContentId(mCurrentDownloadContent);
                    String contentTag = SWModelUtils.getContentTag(mCurrentDownloadContent);
                    if (mCurrentDownloadTrack != null)
                    {
                        addDownloadHistory(mCurrentDownloadTrack.track_id, contentId, contentTag, error.toString());
                    }
                    sendDownloadError(error, mLastDownloadStatus);
                }
                else if (!mHasBeenDestroyed && !SWUtils.isStringEmpty(response))
                {
                    try
                    {
                        JSONObject object = new JSONObject(response);
                        String downloadPath = SWConfigManager.getInstance().getDownloadPath();
                        // The stream JSON must hold an object under the configured download path,
                        // and that object must contain "url". Otherwise nothing is downloaded and
                        // no error event is fired.
                        if (object.length() > 0 && object.has(downloadPath) && object.getJSONObject(downloadPath).has("url"))
                        {
                            // Any running track download task is cancelled first, so the field
                            // only ever refers to the newest task.
                            if (SWTrackDownloadTask != null && !SWTrackDownloadTask.isCancelled())
                            {
                                SWTrackDownloadTask.cancel(true);
                            }
                            String url = SWUtils.formatURL(object.getJSONObject(downloadPath).getString("url"));
                            SWTrackDownloadTask = new SWTrackDownloadTask().execute(new String[]{url});
                        }
                    }
                    catch (JSONException e)
                    {
                        // A malformed stream response is only logged. The download status and the
                        // error flag stay as they were.
                        SWLog.e("ERROR JSON BEFORE DOWNLOADING TRACK : " + e);
                    }
                }
            }
        };

        getAlbumForOfflineSynchronizationListener = new SWWebServiceResult<SWAlbum>()
        {
            @Override
            public void onResponse(SWAlbum album, String response, SWError error, Object extra)
            {
                if (error != null)
                {
                    SWLog.e(error.toString());
                }
                else if (album != null)
                {
                    // The album is marked offline and queued, and user data is saved before the
                    // queue is synchronized.
                    mCurrentUser.addContentInOffline(album);
                    mCurrentUser.addContentToDownloadingQueue(album);
                    saveUserData();
                    synchronizeDownloadingQueue();
                }
            }
        };

        getTracklistForOfflineSynchronizationListener = new SWWebServiceResult<SWTrackList>()
        {
            @Override
            public void onResponse(SWTrackList trackList, String response, SWError error, Object extra)
            {
                if (error != null)
                {
                    SWLog.e(error.toString());
                }
                else if (trackList != null)
                {
                    // Same sequence as for albums: mark offline, queue, save, then synchronize.
                    mCurrentUser.addContentInOffline(trackList);
                    mCurrentUser.addContentToDownloadingQueue(trackList);
                    saveUserData();
                    synchronizeDownloadingQueue();
                }
            }
        };

        // Removes offline favorite tracks that are no longer favorites, then queues the current favorites
        getFavoritesTracksForOfflineSynchronizationListener = new SWWebServiceResult<SWFavoriteTracks>()
        {
            @Override
            public void onResponse(SWFavoriteTracks tracks, String response, SWError error, Object extra)
            {
                if (error == null && tracks != null)
                {
                    // Without an offline favorites list, this returns early. The new favorites are
                    // then neither stored nor queued.
                    SWFavoriteTracks favoriteTracksOffline = mCurrentUser.getFavoriteTracksOffline();
                    if (favoriteTracksOffline == null || favoriteTracksOffline.getTracks() == null)
                    {
                        return;
                    }
                    // Every offline favorite whose id is absent from the fetched favorites is
                    // deleted. The comparison uses equals on ids, so it does not depend on object
                    // identity.
                    for (SWTrack offlineTrack : favoriteTracksOffline.getTracks())
                    {
                        boolean missing = true;
                        for (SWTrack favoriteTrack : tracks.getTracks())
                        {
                            if (offlineTrack.getId().equals(favoriteTrack.getId()))
                            {
                                missing = false;
                                break;
                            }
                        }
                        if (missing)
                        {
                            // Each missing track is removed through its own single-track
                            // SWFavoriteTracks built from an empty JSON object. This reuses the
                            // generic content deletion path.
                            SWFavoriteTracks tracksToDelete = new SWFavoriteTracks("{}");
                            CopyOnWriteArrayList<SWTrack> list = new CopyOnWriteArrayList<>();
                            list.add(offlineTrack);
                            tracksToDelete.setTracks(list);
                            deleteTracksFromContent(tracksToDelete);
                        }
                    }
                    // Data is saved after the deletions and saved again after the favorites list
                    // is replaced and queued. Each step therefore leaves persisted state
                    // consistent before the queue is synchronized.
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();
                    // The fetched favorites replace the offline favorites list before being
                    // queued, so the queue sees the current set.
                    mCurrentUser.setFavoriteTracksOffline(tracks);
                    mCurrentUser.addContentToDownloadingQueue(tracks);
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();
                    synchronizeDownloadingQueue();
                }
                else if (error != null)
                {
                    SWLog.e(error.toString());
                }
            }
        };
    }

    /**
     * Lazily created singleton without synchronization. The first caller creates the instance.
     */
    public static SWOfflineManager getDefault()
    {
        if (_instance == null)
        {
            _instance = new SWOfflineManager();
        }

        return _instance;
    }

    /**
     * The context must be non-null. Stored data is loaded (user, tracks, covers, references)
     * before the crypter is obtained and before the receiver starts delivering network changes.
     * The receiver is registered again on every call.
     */
    protected void init(Context context)
    {
        Log.i("OfflineManager", "Init");

        if (context == null)
        {
            throw new IllegalArgumentException("At least one parameter is null or empty");
        }

        mContext = context;

        initialiseUserData();
        initialiseOfflineTrackData();
        initialiseOfflineCoverData();
        initialiseReferencesData();

        mAESCrypter = AESCrypter.getDefault();

        if(mContext != null)
        {
            // Registering here makes network changes resume the queue from now on. The broadcast
            // can arrive before any download was requested.
            mContext.registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    public void setmReactContext(ReactContext mReactContext) {
        this.mReactContext = mReactContext;
    }

    /**
     * Clean download event list
     */
    private synchronized void cleanDownloadEvent()
    {
        try
        {
            // Entries are collected first and removed afterwards, so the list being iterated is
            // never modified during the loop.
            List<WeakReference<SWDownloadEvent>> toBeRemoved = new CopyOnWriteArrayList<WeakReference<SWDownloadEvent>>();
            for (WeakReference<SWDownloadEvent> listener : mDownloadEventCallbacks)
            {
                if (listener == null || listener.get() == null)
                    toBeRemoved.add(listener);
            }
            mDownloadEventCallbacks.removeAll(toBeRemoved);
        }
        catch (Exception e)
        {
            SWLog.e("Catch error in unregisterDownloadEvent: " + e.toString());
        }
    }

    /**
     * Fire callback method. These callbacks are fired when user download an album or tracklist
     * @param object SWAlbum or SWTracklist
     * @param state Download status
     */
    private void fireDownloadEvent(final Object object, final DOWNLOAD_STATUS state)
    {
        cleanDownloadEvent();
        if (mDownloadEventCallbacks != null && mDownloadEventCallbacks.size() != 0 && object != null)
        {
            for (final WeakReference<SWDownloadEvent> listener : mDownloadEventCallbacks)
            {
                // A referent can still be collected after cleanup, so each entry is checked again
                // before use.
                if (listener.get() == null)
                {
                    if (SWSdk.DEBUG)
                        SWLog.w("The reference for listener download state is null");
                    continue;
                }
                // Only albums and tracklists produce a callback. Any other object type is silently
                // skipped.
                if (object instanceof SWAlbum)
                    listener.get().onSWDownloadAlbum((SWAlbum) object, state);
                else if (object instanceof SWTrackList)
                    listener.get().onSWDownloadTracklist((SWTrackList) object, state);
            }
        }
    }

    /**
     * Fire callback method. These callbacks are fired when user download a track from an album or tracklist
     * @param track SWTrack
     * @param object SWAlbum or SWTracklist
     * @param state Download status
     */
    private void fireDownloadTrackEvent(final SWTrack track, final Object object, final DOWNLOAD_STATUS state)
    {
        cleanDownloadEvent();
        // Nothing is dispatched unless both the track and its content are non-null.
        if (mDownloadEventCallbacks != null && mDownloadEventCallbacks.size() != 0 && track != null && object != null)
        {
            for (final WeakReference<SWDownloadEvent> listener : mDownloadEventCallbacks)
            {
                if (listener.get() == null)
                {
                    if (SWSdk.DEBUG)
                        SWLog.w("The reference for listener download state is null");
                    continue;
                }
                if (object instanceof SWAlbum)
                    listener.get().onSWDownloadTrackFromAlbum(track, (SWAlbum) object, state);
                else if (object instanceof SWTrackList)
                    listener.get().onSWDownloadTrackFromTracklist(track, (SWTrackList) object, state);
            }
        }
    }

    /**
     * Fire callback method. These callbacks are fired when user remove a downloaded album or tracklist or track
     * @param object SWAlbum or SWTracklist or SWTrack
     * @param state Remove status
     */
    private void fireRemoveEvent(final Object object, final REMOVE_STATUS state)
    {
        cleanDownloadEvent();
        if (mDownloadEventCallbacks != null && mDownloadEventCallbacks.size() != 0 && object != null)
        {
            for (final WeakReference<SWDownloadEvent> listener : mDownloadEventCallbacks)
            {
                if (listener.get() == null)
                {
                    if (SWSdk.DEBUG)
                        SWLog.w("The reference for listener download state is null");
                    continue;
                }
                if (object instanceof SWAlbum)
                    listener.get().onSWRemoveAlbum((SWAlbum) object, state);
                else if (object instanceof SWTrackList)
                    listener.get().onSWRemoveTracklist((SWTrackList) object, state);
                else if (object instanceof SWTrack)
                    listener.get().onSWRemoveTrack((SWTrack) object, state);
            }
        }
    }

    /**
     * Fire callback method. These callbacks are fired when user purge all its downloaded content.
     * @param state Purge status
     */
    private void firePurgeEvent(final PURGE_STATUS state)
    {
        cleanDownloadEvent();
        // Purge events carry no content, so only the presence of listeners is checked.
        if (mDownloadEventCallbacks != null && mDownloadEventCallbacks.size() != 0)
        {
            for (final WeakReference<SWDownloadEvent> listener : mDownloadEventCallbacks)
            {
                if (listener.get() == null)
                {
                    if (SWSdk.DEBUG)
                        SWLog.w("The reference for listener download state is null");
                    continue;
                }
                listener.get().onPurge(state);
            }
        }
    }

    /**
     * Fire callback method. These callbacks are fired when an error occured. Tracks and content for which the error occured are given as parameters.
     * For a cached content, the track is also removed from it.
     * @param error SWError
     * @param track SWTrack
     * @param object SWAlbum, SWTracklist, SWFavoriteTracks or SWCachedContent
     * @param state Download status
     */
    private void fireDownloadErrorEvent(final SWError error, final SWTrack track, final Object object, final DOWNLOAD_STATUS state)
    {
        cleanDownloadEvent();
        // Error callbacks require both a track and a content object. Favorite tracks and cached
        // content have their own callbacks here, unlike the other fire methods.
        if (mDownloadEventCallbacks != null && mDownloadEventCallbacks.size() != 0 && track != null && object != null)
        {
            for (final WeakReference<SWDownloadEvent> listener : mDownloadEventCallbacks)
            {
                if (listener.get() == null)
                {
                    if (SWSdk.DEBUG)
                        SWLog.w("The reference for listener download state is null");
                    continue;
                }
                if (object instanceof SWAlbum)
                    listener.get().onSWDownloadAlbumError(error, track, (SWAlbum) object, state);
                else if (object instanceof SWTrackList)
                    listener.get().onSWDownloadTracklistError(error, track, (SWTrackList) object, state);
                else if (object instanceof SWFavoriteTracks)
                    listener.get().onSWDownloadFavoriteTracksError(error, track, (SWFavoriteTracks) object, state);
                else if (object instanceof SWCachedContent)
                {
                    // For cached content, the failed track is removed from it and user data is
                    // saved. This runs inside the loop, once for each live listener, and not at
                    // all when no listener is registered.
                    mCurrentUser.removeTrackFromCacheContent(track, (SWCachedContent) object);
                    saveUserData();
                    listener.get().onSWDownloadCachedContentError(error, track, (SWCachedContent) object, state);
                }
            }
        }
    }

    /**
     * Set current User.
     * @param user SWUser
     */
    protected void setCurrentUser(SWUser user)
    {
        mCurrentUser = user;
    }

    /**
     * Get all offline tracks.
     * @return ConcurrentHashMap of all downloaded tracks.
     */
    private ConcurrentHashMap<Long, SWTrack> getListOfflineTracks()
    {
        return mOfflineTracksList;
    }

    /**
     * The value is static and shared by all instances. It is written from the broadcast receiver.
     */
    private static void setNetworkState(int state)
    {
        CURRENT_CONNECTION = state;
    }

    /**
     * Get connection status.
     * @param context
     * @return 0 disconnected or 1 for WIFI or 2 for mobile data
     */
    private static int getConnectivityStatus(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null)
        {
            // A connecting network counts as connected, so the queue may resume before the link is
            // fully up.
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
            {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    return 1;
                }
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                {
                    return 2;
                }
            }
        }
        return 0;
    }
}
