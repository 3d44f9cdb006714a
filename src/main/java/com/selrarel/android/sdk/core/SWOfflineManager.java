/*
 * Persists one signed-in user's offline music library and drives the download of its tracks. init
 * loads the user, the user list, the track map, covers, references and stats from private files,
 * then listens for connectivity changes. The add and synchronize methods fetch content from the
 * web service, put it in the user's offline lists and downloading queue, save, and call
 * synchronizeDownloadingQueue, which hands the queue head to downloadCoverAndTracksForContent.
 * That starts a background thread that takes one track at a time, runs an SWTrackDownloadTask for
 * it and waits on shared flags until the encrypt thread records the file or an error ends the
 * track. When the thread runs out of tracks it posts operationFinished to the main looper, and
 * deQueue drops or keeps the content and moves on. Delete paths count track references across
 * contents so a file goes only with its last reference, and results reach weakly held
 * SWDownloadEvent and ReactDownloadEvent listeners.
 */
package com.selrarel.android.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.VolleyError;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.core.cache.models.SWCachedContentCallType;
import com.selrarel.android.sdk.core.task.CoverDownloadTask;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWMedia;
import com.selrarel.android.sdk.data.media.SWTopTracks;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the signed-in user, the known users, downloaded tracks, their per-content references and
 * covers, each serialized with Java object streams into its own app-private file. Each file is
 * read back with a cast, so a save must write the same collection class the load expects.
 *
 * Offline add, delete and synchronisation operations for albums, tracklists,
 * favourite tracks, top tracks and cached content.
 *
 * Holds the current user's offline state: downloaded tracks keyed by track id, references tying
 * each track to the user who downloaded it, and offline covers. Lookups go through the user's
 * offline albums, tracklists, favorites and cached contents.
 *
 * Manages the tracks download (from Tracklist, Top Tracks, Favorite Tracks, Album,...)
 */
@SuppressWarnings({"ConstantConditions", "ForLoopReplaceableByForEach", "StatementWithEmptyBody", "WeakerAccess", "unused"})
public class SWOfflineManager
{
    /**
     * Possible status for purging the download cache
     */
    public enum PURGE_STATUS
    {
        /**
         * Fired from the purge thread before any running download is cancelled or any stored data
         * is touched.
         */
        PURGE_STARTED,
        /**
         * Fired after every purge step has run and the user data has been saved.
         */
        PURGE_FINISHED,
        /**
         * Fired when any exception escapes the purge thread; the steps that ran before it are not
         * undone, so part of the offline data may already be gone.
         */
        PURGE_FAILED
    }

    /**
     * Possible status for delete download cache for a cached content
     * REMOVE_STARTED is fired before the file is touched. REMOVE_FINISHED is fired only when the
     * local file was actually deleted.
     * REMOVE_STARTED fires before any queue change; REMOVE_FINISHED fires after the delete unless
     * it was deferred.
     */
    public enum REMOVE_STATUS
    {
        /**
         * Sent for a track from deleteOfflineTrack and for an album or tracklist from the delete
         * methods, before the downloading queue or the files change.
         */
        REMOVE_STARTED,
        /**
         * When the track being downloaded belongs to an album or tracklist being removed, the
         * delete method holds this back and deleteOfflineTrack sends it later for
         * mCurrentAlbumToBeRemoved or mCurrentTracklistToBeRemoved.
         */
        REMOVE_FINISHED
    }

    /**
     * Status of a media download
     */
    public enum DOWNLOAD_STATUS
    {
        /**
         * Fired once per content when the download thread starts, and again before each of its
         * tracks is requested.
         */
        DOWNLOAD_STARTED,
        /**
         * Set by reset() as the resting status; onPostExecute handles a task result of this value
         * like a web-service error.
         */
        DOWNLOAD_IDLE,
        /**
         * Returned by doInBackground once the plain bytes are written; onPostExecute then starts
         * the encrypt thread, and deQueue treats this status as a reason to drop the content from
         * the queue.
         */
        DOWNLOAD_SUCCESS,
        /**
         * Comes from a SocketException while fetching; onPostExecute aborts the whole content, and
         * deQueue leaves it in the queue so it can be retried.
         */
        DOWNLOAD_NETWORK_LOST,
        DOWNLOAD_STOPPED_IN_PROGRESS,
        /**
         * Returned when checkStorageAvailableBeforeDownload reports too little room for the
         * announced file length.
         */
        DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE,
        /**
         * Set by downloadTrackListener for an SWError; operationFinished passes it to deQueue,
         * which does not remove the content for it.
         */
        DOWNLOAD_WS_ERROR,
        /**
         * Used for any other failure of one track; the download thread keeps going with the next
         * track, and deQueue still removes the content afterwards.
         */
        DOWNLOAD_IO_ERROR,
        /**
         * Returned when canSynchronize refuses the download at fetch time, for example a WIFI-only
         * user on mobile data; it aborts the content like a lost network.
         */
        DOWNLOAD_BAD_SYNCHRONIZATION,
        DOWNLOAD_DOWNLOADING,
        /** When downloading is finished with success (without error) */
        DOWNLOAD_FINISHED_WITH_SUCCESS,
        /** When downloading is finished with some errors */
        DOWNLOAD_FINISHED_WITH_ERRORS,
        /** When matching content is already available offline */
        DOWNLOAD_ALREADY_OFFLINE
    }

    // Created by the first getDefault call and handed back by every later call.
    private static SWOfflineManager _instance;

    // Files
    private static final String FILE_TRACKS_DOWNLOADED = "FILE_TRACKS_DOWNLOADED.sw";
    // Public so cover code outside this class can name the same file; read into mOfflineCoversList
    // by initialiseOfflineCoverData and rewritten by saveCoversData.
    public static final String FILE_COVERS_DOWNLOADED = "FILE_COVERS_DOWNLOADED.sw";
    // Holds the single current SWUser object written by saveUserData.
    private static final String FILE_USER = "FILE_USER.sw";
    // Holds the CopyOnWriteArrayList of every known user; initialiseUserData casts it back to that
    // class.
    private static final String FILE_USERS = "FILE_USERS.sw";
    // Holds the CopyOnWriteArrayList of SWOfflineTrackReference that ties each downloaded track to
    // a content and a user.
    private static final String FILE_REFERENCES_DOWNLOADS = "FILE_REFERENCES_DOWNLOADS.sw";

    // Offline stats
    private static final String FILE_OFFLINE_STATS = "FILE_OFFLINE_STATS.sw";
    // Upper bound on the stats strings put in one upload request by getAndSendOfflineStats; larger
    // backlogs go out in several requests.
    private static final int MAX_NUMBER_OF_OFFLINE_STATS_ITEMS_TO_SEND = 100;

    // Offline formats
    public static final String OFFLINE_FORMAT_HIGH = "high";
    // setOfflineFormat accepts these three values in any letter case and stores anything else as
    // this low format, which is also the fallback of getOfflineFormat.
    public static final String OFFLINE_FORMAT_LOW = "low";
    public static final String OFFLINE_FORMAT_MEDIUM = "medium";

    private static final boolean USE_LIVE_DOWNLOAD_PROGRESS = true;

    // Objects declaration
    private ConcurrentHashMap<Long, SWTrack> mOfflineTracksList;
    /**
     * Public and static, so the cover references are reachable without the singleton. The map is
     * null until cover data is initialised.
     * Static, so the covers map is shared by every instance of this class.
     */
    public static ConcurrentHashMap<Long, SWOfflineCoverReference> mOfflineCoversList = null;
    // Keyed by user_id; each value holds JSON text of stats recorded while offline and waiting to
    // be sent.
    private ConcurrentHashMap<String, List<String>> mOfflineStatsList;
    // Data.
    private List<SWOfflineTrackReference> mOfflineTrackReferencesList;
    // Contenu multimédia sauvegardé sur le téléphone
    private List<SWUser> mUserList;
    // User data.
    private SWUser mCurrentUser;
    // Global objects.
    public static Context mContext;
    /**
     * Encrypter / Decrypter
     */
    private AESCrypter mAESCrypter;
    // Set from its argument by stopDownload whenever a running download is cancelled.
    private boolean mMustDispatchError = false;
    // The most recent SWTrackDownloadTask; starting a new one cancels this one first if it is not
    // already cancelled, so only the latest request reaches onPostExecute.
    private AsyncTask trackDownloadTask;
    // The "DownloadThread" walking mTracksToDownloadQueue; downloadCoverAndTracksForContent checks
    // isAlive on it to decide between starting a new thread and feeding the running one.
    private Thread threadToDownload;
    private boolean downloadStarted = false;
    // Statut pour suivre l'état de synchronisation
    private boolean mDownloading = false;
    // True once the plain temp file is completely written; sendDownloadError uses it to decide
    // whether the encrypted target file must be deleted.
    private boolean mHasDownloadedFileBeforeEncryption = false;
    // Target of the encrypted bytes, named by a random UUID in doInBackground; its absolute path
    // becomes the track's localFilePath once saved.
    private File mEncryptedFile;
    /**
     * Starts as mobile data (2) and keeps that value until the first connectivity broadcast
     * arrives.
     * current connection detected.
     */
    private static int CURRENT_CONNECTION = SWDownload.NETWORK_MOBILE_CONNECTION; // 0 disconnected, 1 for WIFI, 2 for mobile data
    // The download thread's wait loop stops waiting when an error is flagged and this holds
    // NETWORK_LOST, STORAGE_NOT_ENOUGH_SPACE or BAD_SYNCHRONIZATION.
    private DOWNLOAD_STATUS mLastDownloadStatus;
    // Error captured inside doInBackground; onPostExecute hands it to sendDownloadError for an IO
    // failure.
    private SWError mLastErrorDownloadTrack;
    // Last track percentage written to the debug log, so each 25 % step is logged once even though
    // many progress updates arrive with the same value.
    private int mLastTrackProgress = -1;
    // Read side of the plain temp file during encryption; closed by the encrypt thread after the
    // track is saved.
    private FileInputStream mDecryptedFileInputStream = null;

    // Set by deleteAlbumFromOffline when the track in progress belongs to the removed album;
    // deleteOfflineTrack sends the deferred REMOVE_FINISHED for it and clears it.
    private SWAlbum mCurrentAlbumToBeRemoved;
    private SWTrack mCurrentFavTrackToBeRemoved;
    // Tracklist counterpart of mCurrentAlbumToBeRemoved, set by deleteTracklistFromOffline and
    // cleared by deleteOfflineTrack.
    private SWTrackList mCurrentTracklistToBeRemoved;

    // Tag for most web-service requests; reset() cancels every request carrying it. The
    // synchronize methods pass SWOfflineManager.class.getSimpleName(), which is the same string.
    private final String REQUEST_TAG = "SWOfflineManager";

    /**
     * The Handler bound to the looper of the main thread
     */
    private Handler mHandler;

    // Reference to the interfaces.
    private List<WeakReference<SWDownloadEvent>> mDownloadEventCallbacks = new CopyOnWriteArrayList<WeakReference<SWDownloadEvent>>();
    // Held weakly so a registered React module can be collected without unregistering; dead
    // references are pruned before each dispatch.
    private List<WeakReference<ReactDownloadEvent>> mDownloadReactEventCallbacks = new CopyOnWriteArrayList<WeakReference<ReactDownloadEvent>>();
    private ReactContext mReactContext;

    // Network manager for offline purpose (check if network available or not)
    private BroadcastReceiver networkStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The type is read from ConnectivityManager at delivery time rather than from the
            // intent, and stored before the switch so synchronizeDownloadingQueue sees the new
            // value.
            int connectionType = SWOfflineManager.getConnectivityStatus(context);

            SWOfflineManager.setNetworkState(connectionType);

            switch (connectionType)
            {
                // Losing the network only logs here; a download in progress runs into a
                // SocketException on its own and reports NETWORK_LOST.
                case SWDownload.NETWORK_NO_CONNECTION:
                {
                    if (SWSdk.DEBUG)
                        SWLog.v("NETWORK CHANGED TO NO CONNECTION");
                }
                break;

                // A new WIFI connection resumes the queue; canSynchronize still decides later
                // whether the download may really start.
                case SWDownload.NETWORK_WIFI_CONNECTION:
                {
                    if (SWSdk.DEBUG)
                        SWLog.v("NETWORK CHANGED TO WIFI");
                    synchronizeDownloadingQueue();
                }
                break;

                // Mobile data also resumes the queue, but a user set to WIFI-only synchronisation
                // gets BAD_SYNCHRONIZATION from canSynchronize when the task runs.
                case SWDownload.NETWORK_MOBILE_CONNECTION:
                {
                    if (SWSdk.DEBUG)
                        SWLog.v("NETWORK CHANGED TO MOBILE");
                    synchronizeDownloadingQueue();
                }
                break;
            }
        }
    };

    // Each entry records trackID, contentID, contentType and a cause text; operationFinished
    // replaces the list once a content is done.
    private CopyOnWriteArrayList<JSONObject> downloadHistoryList = new CopyOnWriteArrayList<>();
    // The download thread waits on this flag for each track; sendDownloadError, reset() and the
    // end of the encrypt thread set it, the thread clears it before each new track.
    private boolean mDownloadTrackFinished = false;
    // Public; set by any web-service or IO failure within the current content and cleared by
    // reset(). operationFinished reads it to choose which status goes to deQueue.
    public boolean mErrorWhileDownloadContent = false;
    // Cancel flag for the track in progress: set by stopDownload while downloading, read by the
    // byte loop and the encrypt loop, and cleared by the download thread after each track and by
    // reset().
    private boolean mHasBeenDestroyed = false;
    // Where the encrypted file goes: 0 is SWDownload.STORAGE_EXTERNAL and 1 STORAGE_INTERNAL, so
    // before the first storage check the external directory is assumed.
    private int mStoragePathToDownloadTrack = 0;
    // Set by the delete methods when the track being downloaded belongs to removed content; the
    // download thread deletes that track once it ends and clears the flag.
    private Boolean mCurrentTrackHasToBeRemoved = false;
    private Object mCurrentDownloadContent; // Can be album or tracklist or favoritetracks. Used to download tracks.
    // Set when removed content owns the track in progress; it suppresses the content-finished and
    // track-finished events and is cleared when the download thread ends.
    private Boolean contentDownloadHasBeenCanceled = false;
    // Objets en cours de téléchargement
    private SWTrack mCurrentDownloadTrack; // The track being downloaded.
    // Set by onPostExecute for any failed track; at the end of the thread it turns the content
    // event into DOWNLOAD_NETWORK_LOST and DOWNLOAD_CONTENT_FAILED.
    private Boolean mCurrentContentDownloadFailed = false;
    // Content reported with DOWNLOAD_CONTENT_FAILED; stays null when the current content is not an
    // SWMedia.
    private SWMedia mCurrentContentFailedReference = null;
    // Content-Length of the current stream, -1 when the server sends none; it feeds the storage
    // checks and the percentage computation.
    private int mFileLength = 0;
    // Percentage of the current track, total bytes times 100 divided by mFileLength.
    private int mProgressTrack = 0;
    // Percentage of the whole content, combining finished tracks with the current track's share.
    private int mProgressContent = 0;
    // Track count when the queue was last set; zero turns off progress publishing in
    // doInBackground.
    private int mInitialSizeOfDownloadingQueue = 0;

    // Plain temp file holding the fetched bytes before encryption; each track reuses the same
    // name, and the file is deleted after encryption.
    File mDecryptedFile = null;
    // Opened in doInBackground on mEncryptedFile and written and closed by the encrypt thread.
    private FileOutputStream mEncryptedFileOutputStream = null;
    /**
     * Start time of the encryption
     */
    private long mStartTimeEncryption = 0;

    @NonNull
    private LinkedBlockingDeque<SWTrack> mTracksToDownloadQueue = new LinkedBlockingDeque<>();

    // Parses a stream-description response: on error it records history and reports through
    // sendDownloadError, otherwise it starts a task on the URL found under the configured download
    // path.
    SWWebServiceResult<SWTrack> downloadTrackListener;
    private boolean errorWhileDownloadCoverContent = false;
    // Shared by synchronizeAlbum: prunes tracks dropped from the album, stores the fresh album and
    // queues it.
    SWWebServiceResult<SWAlbum> getAlbumForOfflineSynchronizationListener;
    // Shared by synchronizeTracklist, with the same prune, store and queue steps as the album
    // listener.
    SWWebServiceResult<SWTrackList> getTracklistForOfflineSynchronizationListener;
    // Shared by synchronizeFavoriteTracks: deletes offline favourites no longer in the fresh list,
    // then stores and queues that list.
    SWWebServiceResult<SWFavoriteTracks> getFavoritesTracksForOfflineSynchronizationListener;

    // Builds the four shared listeners; no file, context or receiver work happens here, init does
    // that.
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

                    // Id and tag of the content being downloaded, recorded with the failure in the
                    // history list.
                    long contentId = SWModelUtils.getContentId(mCurrentDownloadContent);
                    String contentTag = SWModelUtils.getContentTag(mCurrentDownloadContent);
                    if (mCurrentDownloadTrack != null)
                    {
                        addDownloadHistory(mCurrentDownloadTrack.track_id, contentId, contentTag, error.toString());
                    }
                    // sendDownloadError also sets mDownloadTrackFinished, which lets the download
                    // thread move on to the next track.
                    sendDownloadError(error, mLastDownloadStatus);
                }
                else if (!mHasBeenDestroyed && !SWUtils.isStringEmpty(response))
                {
                    try
                    {
                        JSONObject object = new JSONObject(response);
                        String downloadPath = SWConfigManager.getInstance().getDownloadPath();
                        // The body must be a JSON object with an entry named after
                        // SWConfigManager's download path that itself holds a "url" field;
                        // otherwise no task starts.
                        if (object.length() > 0 && object.has(downloadPath) && object.getJSONObject(downloadPath).has("url"))
                        {
                            // Only one track task may run: an earlier task still alive is
                            // cancelled before the new one is executed.
                            if (trackDownloadTask != null && !trackDownloadTask.isCancelled())
                            {
                                trackDownloadTask.cancel(true);
                            }
                            String url = SWUtils.formatURL(object.getJSONObject(downloadPath).getString("url"));
                            trackDownloadTask = new SWTrackDownloadTask().execute(new String[]{url});
                        }
                    }
                    catch (JSONException e)
                    {
                        // A malformed body is only logged; no task starts and
                        // mDownloadTrackFinished is not touched here.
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
                    // Runs first, while the user still holds the previous offline album to compare
                    // with, so tracks dropped upstream lose their references and files.
                    deleteUnusedOfflineTracks(album);
                    mCurrentUser.addContentInOffline(album);
                    mCurrentUser.addContentToDownloadingQueue(album);
                    saveUserData();
                    // The fresh album is saved before the queue is driven, so a crash during the
                    // download still finds it in FILE_USER.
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
                    // Same order as the album listener: prune against the stored copy, store and
                    // queue the fresh tracklist, save, then drive the queue.
                    deleteUnusedOfflineTracks(trackList);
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
                    SWFavoriteTracks favoriteTracksOffline = mCurrentUser.getFavoriteTracksOffline();
                    // With no saved offline favourites this returns before the fresh list is
                    // stored or queued, so nothing is downloaded through this path.
                    if (favoriteTracksOffline == null || favoriteTracksOffline.getTracks() == null)
                    {
                        return;
                    }
                    for (SWTrack offlineTrack : favoriteTracksOffline.getTracks())
                    {
                        boolean missing = true;
                        // A saved track is stale when no fresh favourite has an equal id.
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
                            // Each stale track is wrapped in its own single-track SWFavoriteTracks
                            // so deleteTracksFromContent removes that track's FAVORITE_TRACKS
                            // reference, and its file only if no other reference holds it.
                            SWFavoriteTracks tracksToDelete = new SWFavoriteTracks("{}");
                            CopyOnWriteArrayList<SWTrack> list = new CopyOnWriteArrayList<>();
                            list.add(offlineTrack);
                            tracksToDelete.setTracks(list);
                            deleteTracksFromContent(tracksToDelete);
                        }
                    }
                    // Saved once after the deletions and again after the fresh list replaces the
                    // old one.
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();
                    mCurrentUser.setFavoriteTracksOffline(tracks);
                    // The whole fresh list is queued; downloadCoverAndTracksForContent later skips
                    // tracks already in the offline map.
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

    public static SWOfflineManager getDefault()
    {
        if (_instance == null)
        {
            _instance = new SWOfflineManager();
        }

        return _instance;
    }

    protected void init(Context context)
    {
        Log.i("OfflineManager", "Init");

        // Rejects a null context before anything is read, so the file loaders can rely on
        // mContext.
        if (context == null)
        {
            throw new IllegalArgumentException("At least one parameter is null or empty");
        }

        // Stored in a static field, so the context is shared through the class rather than the
        // instance.
        mContext = context;

        // Each loader catches its own failure and logs it; a missing or unreadable file leaves
        // that field as it was, usually null.
        initialiseUserData();
        initialiseOfflineTrackData();
        initialiseOfflineCoverData();
        initialiseReferencesData();
        initialiseOfflineStatsData();

        // Needed by the encrypt thread in onPostExecute, so init must run before any track
        // download finishes.
        mAESCrypter = AESCrypter.getDefault();

        if(mContext != null)
        {
            // From here every connectivity broadcast updates CURRENT_CONNECTION and may resume the
            // queue.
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
            // Dead references are collected first and removed in one removeAll, since the list is
            // being iterated.
            List<WeakReference<SWDownloadEvent>> toBeRemoved = new CopyOnWriteArrayList<WeakReference<SWDownloadEvent>>();
            for (WeakReference<SWDownloadEvent> listener : mDownloadEventCallbacks)
            {
                if (listener == null || listener.get() == null)
                    toBeRemoved.add(listener);
            }
            // removeAll compares WeakReference objects by identity, so only the collected entries
            // go.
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
        // Pruning first keeps the size check below from counting listeners that were collected.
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
                // Only albums and tracklists reach a callback here; any other object, including a
                // single SWTrack, is ignored by every listener.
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
        // Both the track and the content must be non-null, otherwise no listener is called.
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
                // Tracks of favourites, top tracks or cached contents get no per-track event here;
                // only album and tracklist callbacks exist.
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
                // Albums, tracklists and single tracks have callbacks; any other content type is
                // ignored.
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
                // Unlike the other dispatchers, no content object is required.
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
        // Nothing happens, not even the cache clean-up below, when there are no live listeners or
        // the track or content is null.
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
                    // This runs inside the listener loop, so with two live listeners the track is
                    // removed and the user saved twice, and with none it is not removed at all.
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
        // Only swaps the reference; callers save and resynchronise when needed.
        mCurrentUser = user;
    }

    /**
     * Get all offline tracks.
     * @return ConcurrentHashMap of all downloaded tracks.
     */
    private ConcurrentHashMap<Long, SWTrack> getListOfflineTracks()
    {
        // Returns the live map, not a copy.
        return mOfflineTracksList;
    }

    private static void setNetworkState(int state)
    {
        // Static so the static receiver path can update the shared connection state without the
        // singleton.
        CURRENT_CONNECTION = state;
    }

    /**
     * Get connection status.
     * @param context
     * @return 0 disconnected or 1 for WIFI or 2 for mobile data
     */
    private static int getConnectivityStatus(Context context)
    {
        // Queries the current active network; ethernet, VPN or any type other than WIFI and mobile
        // is reported as no connection.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null)
        {
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting())
            {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    return SWDownload.NETWORK_WIFI_CONNECTION;
                }
                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                {
                    return SWDownload.NETWORK_MOBILE_CONNECTION;
                }
            }
        }
        return SWDownload.NETWORK_NO_CONNECTION;
    }

    private void initialiseUserData() {
        Log.i("OfflineManager", "Init user data");
        ObjectInputStream useri = null;
        try {
            FileInputStream fIn;
            // Init user
            fIn = mContext.openFileInput(FILE_USER);
            if (fIn != null) {
                useri = new ObjectInputStream(fIn);
                // The cast must match the SWUser object saveUserData wrote.
                setCurrentUser(((SWUser) useri.readObject()));
            }
        } catch (Exception e) {
            SWLog.e(e.toString());
        } finally {
            if (useri != null) {
                try {
                    useri.close();
                } catch (IOException e) {
                    SWLog.e(e.toString());
                }
            }
        }

        useri = null;
        try {
            FileInputStream fIn = mContext.openFileInput(FILE_USERS);
            if (fIn != null) {
                useri = new ObjectInputStream(fIn);
                // addUser builds the list as a CopyOnWriteArrayList and saveUserData writes that
                // object, which is what makes this cast succeed.
                mUserList = ((CopyOnWriteArrayList<SWUser>) useri.readObject());
                useri.close();
            }
        } catch (FileNotFoundException e) {
            // ignore silently because if the file is not found, this is not an error.
        } catch (Exception e) {
            SWLog.e(e.toString());
        } finally {
            if (useri != null) {
                try {
                    useri.close();
                } catch (IOException e) {
                    SWLog.e(e.toString());
                }
            }
        }
    }

    private void initialiseOfflineTrackData() {
        if (SWSdk.DEBUG) {
            SWLog.e("initialiseOfflineTrackData");
        }
        FileInputStream fIn;
        ObjectInputStream is = null;
        try {
            fIn = mContext.openFileInput(FILE_TRACKS_DOWNLOADED);
            if (fIn != null) {
                is = new ObjectInputStream(fIn);
                // saveTrackData writes a ConcurrentHashMap copy, so the cast matches; on any
                // failure the map stays null and saveDownloadedTrack creates it on the first
                // track.
                mOfflineTracksList = ((ConcurrentHashMap<Long, SWTrack>) is.readObject());
                is.close();
            }
        } catch (Exception e) {
            // The stream is not closed on this path when readObject fails; the failure is only
            // logged.
            SWLog.e(e.toString());
        }
    }

    private void initialiseReferencesData() {
        FileInputStream fIn;
        ObjectInputStream is = null;
        try {
            fIn = mContext.openFileInput(FILE_REFERENCES_DOWNLOADS);
            if (fIn != null) {
                is = new ObjectInputStream(fIn);
                // saveReferencesData writes a CopyOnWriteArrayList, so later iteration while
                // deleting references works on snapshots.
                mOfflineTrackReferencesList = ((List<SWOfflineTrackReference>) is.readObject());
                is.close();
            }
        } catch (Exception e) {
            SWLog.e(e.toString());
        }
    }

    private void initialiseOfflineStatsData() {
        FileInputStream fIn;
        ObjectInputStream is = null;
        try {
            fIn = mContext.openFileInput(FILE_OFFLINE_STATS);
            if (fIn != null) {
                is = new ObjectInputStream(fIn);
                // Stats survive restarts so getAndSendOfflineStats can send them once a network is
                // back.
                mOfflineStatsList = ((ConcurrentHashMap<String, List<String>>) is.readObject());
                is.close();
            }
        } catch (Exception e) {
            SWLog.e(e.toString());
        }
    }

    private void initialiseOfflineCoverData() {
        FileInputStream fIn;
        ObjectInputStream is = null;
        try {
            fIn = mContext.openFileInput(FILE_COVERS_DOWNLOADED);
            if (fIn != null) {
                is = new ObjectInputStream(fIn);
                // Loaded into the static map shared by the whole class, so the cover lookups see
                // it without the singleton.
                mOfflineCoversList = ((ConcurrentHashMap<Long, SWOfflineCoverReference>) is.readObject());
                is.close();
            }
        } catch (Exception e) {
            SWLog.e(e.toString());
        }
    }

    private synchronized void saveUserData() {
        // Si pas d'utilisateur , pas de sauvegarde
        if (mCurrentUser == null) {
            return;
        }
        try {
            if (SWSdk.DEBUG) {
                SWLog.e("saveUserData currentUser");
            }
            // MODE_PRIVATE replaces the whole file on each save; the stream is opened fresh every
            // time.
            FileOutputStream fileOut = mContext.openFileOutput(FILE_USER, Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(mCurrentUser);
            // Closing flushes the object stream; a failure is logged and the previous content of
            // the file may be lost.
            out.close();
        } catch (Exception e) {
            SWLog.e("saveUserData error : " + e.toString());
        }
        // Si pas de liste d'utilisateurs, pas de sauvegarde
        if (mUserList == null) {
            return;
        }
        try {
            FileOutputStream fileOut = mContext.openFileOutput(FILE_USERS, Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(mUserList);
            out.close();
        } catch (Exception e) {
            SWLog.e("saveUserData error : " + e.toString());
        }
    }

    private synchronized void saveTrackData() {
        // Pas de track à sauvegarde
        if (mOfflineTracksList == null) {
            return;
        }
        try {
            FileOutputStream fileOut = mContext.openFileOutput(FILE_TRACKS_DOWNLOADED, Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            // A copy is written, so the serialised object is a plain ConcurrentHashMap matching
            // the cast in initialiseOfflineTrackData.
            out.writeObject(new ConcurrentHashMap<>(mOfflineTracksList));
            out.close();
        } catch (Exception e) {
            SWLog.e("saveTrackData error : " + e.toString());
        }
    }

    private synchronized void saveReferencesData() {
        // Pas de reference à sauvegardée
        if (mOfflineTrackReferencesList == null) {
            return;
        }

        try {
            FileOutputStream fileOut = mContext.openFileOutput(FILE_REFERENCES_DOWNLOADS, Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            // Wrapping in a new CopyOnWriteArrayList fixes the stored class whatever list type the
            // field holds.
            out.writeObject(new CopyOnWriteArrayList<>(mOfflineTrackReferencesList));
            out.close();
        } catch (Exception e) {
            SWLog.e("saveReferencesData : " + e.toString());
        }
    }

    private synchronized void saveCoversData() {
        // Pas de références à sauvegarder
        if (mOfflineCoversList == null) {
            return;
        }
        try {
            FileOutputStream fileOut = mContext.openFileOutput(FILE_COVERS_DOWNLOADED, Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(new ConcurrentHashMap<>(mOfflineCoversList));
            out.close();
        } catch (ConcurrentModificationException cme) {
            SWLog.e(cme.toString());
        } catch (Exception e) {
            SWLog.e("saveCoversData : " + e.toString());
        }
    }

    /**
     * Saves a downloaded track and adds the associated offline reference for the current user
     */
    private void saveDownloadedTrack(String localFileName, String localFilePath, SWTrack track, String contentType, long referenceContentId) {
        // Returns unless a download is running, so an encryption finishing after the queue emptied
        // and mDownloading was cleared is not recorded.
        if (!mDownloading) {
            return;
        }

        if (SWSdk.DEBUG) {
            SWLog.e("saveDownloadedTrack : " + track);
        }
        if (track == null) {
            return;
        }
        if (mOfflineTracksList == null) {
            mOfflineTracksList = new ConcurrentHashMap<Long, SWTrack>();
        }
        // A track already in the map keeps its first entry and file path; only a new track gets an
        // SWTrack built from the local name, path and metadata.
        SWTrack trackOffline = mOfflineTracksList.get(track.track_id);
        if (trackOffline == null) {
            trackOffline = new SWTrack(localFileName, localFilePath, track);
        }
        mOfflineTracksList.put(trackOffline.track_id, trackOffline);

        // Adds the reference for this content and the current user; addTrackOfflineReference saves
        // the reference file itself when the reference is new.
        addTrackOfflineReference(trackOffline.track_id, referenceContentId, contentType, mCurrentUser.user_id);
        saveTrackData();
    }

    protected void setNotAuthenticatedMode() {
        if (mCurrentUser != null) {
            // With isAuthenticated false, every synchronise, add, delete and download entry point
            // returns early.
            mCurrentUser.isAuthenticated = false;
        }
    }

    /**
     * The SYNCHRONIZE Functions
     */

    /**
     * Synchronize the current downloading queue with the content to download in SWUser class, in offline mode
     */
    private synchronized void synchronizeDownloadingQueue() {

        // Nothing runs for a guest user or when the last broadcast reported no connection.
        if (!isAuthenticated() || getDefault().getNetworkState() == SWDownload.NETWORK_NO_CONNECTION) {
            return;
        }

        if (SWSdk.DEBUG) {
            SWLog.i("synchronizeDownloadingQueue " + mCurrentUser.getDownloadingQueue());
        }

        // The user's own queue object, not a copy, so removals through the user show here.
        final LinkedBlockingDeque<Object> downloadingQueue = mCurrentUser.getDownloadingQueue();

        // If there are no other content to download
        if (downloadingQueue.size() == 0) {
            if (SWSdk.DEBUG) {
                SWLog.i("> No other content to download.");
            }
            // Update if there are as many auto download as we can in permanentCache
            if (getNetworkState() != SWDownload.NETWORK_NO_CONNECTION) {
                mCurrentUser.syncFrozenCacheAndDownloadWaitingList();
            }

            // There are no other content to download
            if (mCurrentUser.getDownloadingQueue() != null && mCurrentUser.getDownloadingQueue().size() == 0) {
                return;
            }
        }

        if (SWSdk.DEBUG) {
            SWLog.i("synchronizeDownloadingQueue downloadingQueue.size() :" + downloadingQueue.size());
        }

        Object firstContentInDownloadingQueue = null;

        // Get first content in downloading queue
        if (downloadingQueue.size() > 0) {
            // Only the head is considered; later contents wait until deleteFromDownloadingQueue
            // removes the head and calls back here.
            firstContentInDownloadingQueue = downloadingQueue.getFirst();
        }
        if (SWSdk.DEBUG) {
            SWLog.v("First content in downloading queue " + firstContentInDownloadingQueue);
        }

        // A head equal to the content already being downloaded is left alone, so repeated calls do
        // not restart the same content.
        if (firstContentInDownloadingQueue != null &&
                (mCurrentDownloadContent == null || !mCurrentDownloadContent.equals(firstContentInDownloadingQueue))) {
            // Start Track caching for this content to download
            downloadCoverAndTracksForContent(firstContentInDownloadingQueue);
        }

        // A track flagged by a delete method is removed here too, in case the flag was set outside
        // the download thread's loop.
        if (mCurrentTrackHasToBeRemoved) {
            Log.d("Noemi", "mCurrentTrackHasToBeRemoved TRUE");
            deleteOfflineTrack(mCurrentDownloadTrack);
        }

    }

    /**
     * Download all tracks and cover for a content to download
     */
    private synchronized void downloadCoverAndTracksForContent(Object content) {
        if (SWSdk.DEBUG) {
            SWLog.v("downloadCoverAndTracksForContent " + content);
        }
        if (!isAuthenticated()) {
            return;
        }

        // Get all tracks for this content
        List<SWTrack> tracks = SWModelUtils.getContentTracks(content);

        if (SWSdk.DEBUG) {
            SWLog.d("downloadCoverAndTracksForContent " + tracks);
        }

        // This content has no tracks in it
        if (tracks == null || tracks.size() == 0) {
            if (SWSdk.DEBUG) {
                SWLog.d("This album has been added in offline but has no track");
            }
            // Remove this content from downloadingQueue
            deleteFromDownloadingQueue(content, false);
            return;
        }

        // Only keep tracks which are not in offline and with download rights !
        List<SWTrack> listTracksToDownload = new CopyOnWriteArrayList<>();

        // Test if tracks are already in offline cache, if so don't download them again
        for (SWTrack track : tracks) {
            // A track stored for another content is not fetched again; it only gains a reference
            // for this content. For an album of three tracks with one already stored and one
            // lacking rights, one track is queued.
            if (isTrackOffline(track.track_id)) {
                if (SWSdk.DEBUG) {
                    SWLog.i("ReactDownloadEvent This track (" + track.track_id + " - " + track.title + " ) is already in offline, so no need to download it again");
                }
                addTrackOfflineReference(track.track_id, content, mCurrentUser.user_id);
                addDownloadHistory(track.track_id, SWModelUtils.getContentId(content), SWModelUtils.getContentTag(content), "This track is already in offline, so no need to download it again");
                // Fire download event for this track
                Log.d("Noemi", "DOWNLOAD FINISHED fireEvent !!!!!!");
                // A single SWTrack matches no case in fireDownloadEvent, so only the React event
                // below reaches a listener.
                fireDownloadEvent(track, DOWNLOAD_STATUS.DOWNLOAD_ALREADY_OFFLINE);
                fireReactDownloadEvent("DOWNLOAD_TRACK", "DOWNLOAD_FINISHED", track);
            }
            // Only tracks with offline and stream rights can be downloaded
            else if (track.right_offline && track.right_stream) {
                listTracksToDownload.add(track);
            } else {
                if (SWSdk.DEBUG) {
                    SWLog.w("The track '" + track.title + "' (" + track.track_id + ") has not been added into queue tracks because it doesn't have download rights !!!!");
                }
                addDownloadHistory(track.track_id, SWModelUtils.getContentId(content), SWModelUtils.getContentTag(content), "The track has not been added into queue tracks because it doesn't have download rights");
            }
        }

        // If there are still tracks to download (because there could have been tracks which are already in offline cache)
        if (listTracksToDownload.size() > 0) {
            // canSynchronize checks authentication, force-offline and the WIFI-only setting
            // against the live connection.
            if (canSynchronize()) {
                // Set running to true
                if (!mDownloading || !threadToDownload.isAlive()) {
                    mDownloading = true;
                    // Tracklist covers go straight to the media path; other contents pass through
                    // downloadCoverInOffline, which only handles SWMedia.
                    if (content instanceof SWTrackList) {
                        downloadCoverForMediaInOffline((SWTrackList) content);
                    } else {
                        downloadCoverInOffline(content);
                    }
                    // Synchronize tracks to download for this content
                    downloadContentTracksInOffline(content, listTracksToDownload);
                } else {
                    // A live thread is fed instead of replaced: swapping the track queue makes its
                    // loop carry on with this content's tracks.
                    mCurrentDownloadContent = content;
                    setTracksToDownloadQueue(new CopyOnWriteArrayList<>(listTracksToDownload));
                }
            } else {
                if (SWSdk.DEBUG) {
                    if (mCurrentDownloadContent != null) {
                        SWLog.d("downloadCoverAndTracksForContent abort. Auth:" + isAuthenticated() + " CanSynch:" + canSynchronize() + " Downloading Another Content : " + !mCurrentDownloadContent.equals(content));
                    }
                }
            }
        } else {
            // Every track was already stored or lacked rights, so the content counts as finished
            // and leaves the queue at once.
            Log.d("downloadC&TForContent", "This content has been added in offline but no need to download any track");
            fireReactDownloadEvent("DOWNLOAD_CONTENT", "DOWNLOAD_CONTENT_FINISHED", content);

            // Remove this content from downloading queue
            deleteFromDownloadingQueue(content, false);
        }
    }

    private void addTrackOfflineReference(long trackId, long contentId,
                                          String contentType, String userId) {

        // Created lazily when the reference file was missing or unreadable.
        if (mOfflineTrackReferencesList == null) {
            mOfflineTrackReferencesList = new CopyOnWriteArrayList<>();
        }

        SWOfflineTrackReference reference = new SWOfflineTrackReference(trackId, contentId, contentType, userId);

        // findReference compares with equals on a copy, so the same track, content, type and user
        // pair is stored once.
        if (!findReference(reference)) {
            mOfflineTrackReferencesList.add(reference);
            if (SWSdk.DEBUG) {
                SWLog.i("The reference has been added : " + reference.toString());
            }
            saveReferencesData();
        } else {
            if (SWSdk.DEBUG) {
                SWLog.v("The reference already exists !");
            }
        }
    }

    private void addTrackOfflineReference(long trackId, Object content, String userId) {

        long contentId = SWModelUtils.getContentId(content);

        String contentType = "";

        // The type strings match the SWDownload.DOWNLOAD_REF constants; any other content type
        // stores no reference.
        if (content instanceof SWAlbum) {
            contentType = "ALBUM";
        } else if (content instanceof SWTrackList) {
            contentType = "TRACKLIST";
        } else if (content instanceof SWFavoriteTracks) {
            contentType = "FAVORITE_TRACKS";
        } else if (content instanceof SWTopTracks) {
            contentType = "TOP_TRACKS";
        } else if (content instanceof SWCachedContent) {
            contentType = "CACHED_CONTENT";
        } else {
            return;
        }

        addTrackOfflineReference(trackId, contentId, contentType, userId);

    }

    /**
     * Add a specific User to the ManagerList
     */
    public void addUser(SWUser user) {
        // A null user is ignored and nothing is saved.
        if (user == null) {
            return;
        }

        // With no known users the new user becomes current without merging anything.
        if (mUserList == null || mUserList.size() == 0) {
            // J'instancie la liste
            mUserList = new CopyOnWriteArrayList<SWUser>();
            mUserList.add(user);
            setCurrentUser(user);
        } else {
            // Si mon user existe déjà
            if (user.equals(mCurrentUser)) {
                if (SWSdk.DEBUG) {
                    SWLog.e("Init user (currentUser)");
                }
                user.getAlbumsOffline().addAll(mCurrentUser.getAlbumsOffline());
                user.getTracklistsOffline().addAll(mCurrentUser.getTracklistsOffline());
                user.getCachedContentsOffline().addAll(mCurrentUser.getCachedContentsOffline());
                user.getPermanentCachedContentOffline().addAll(mCurrentUser.getPermanentCachedContentOffline());
                user.setFavoriteTracksOffline(mCurrentUser.getFavoriteTracksOffline());
                user.setTopTracksOffline(mCurrentUser.getTopTracksOffline());
                user.getDownloadingQueue().addAll(mCurrentUser.getDownloadingQueue());
                user.setOfflineFormat(mCurrentUser.getOfflineFormat());
                user.setSynchronizationWithWIFI(mCurrentUser.getSynchronizationWithWIFI());
                user.setForceOffline(mCurrentUser.getForceOffline());

                setCurrentUser(user);
                saveUserData();
                // As we have add a user, we have to synchronize the downloading queue now
                synchronizeDownloadingQueue();
                return;
            }

            // Annule le download
            cancelCurrentContentDownload();

            boolean existingUser = false;
            // Index of the matching entry, used to replace it in place.
            int i = 0;
            for (SWUser userItem : mUserList) {
                // Known users are matched by user_id rather than equals, and the stored offline
                // data is copied into the new object.
                if (userItem != null && !TextUtils.isEmpty(userItem.user_id) && userItem.user_id
                        .equals(user.user_id)) {
                    if (SWSdk.DEBUG) {
                        SWLog.e("Init user");
                    }
                    // Add previous list for this user
                    user.getAlbumsOffline().addAll(userItem.getAlbumsOffline());
                    user.getTracklistsOffline().addAll(userItem.getTracklistsOffline());
                    user.getCachedContentsOffline().addAll(userItem.getCachedContentsOffline());
                    user.getPermanentCachedContentOffline().addAll(userItem.getPermanentCachedContentOffline());
                    user.setFavoriteTracksOffline(userItem.getFavoriteTracksOffline());
                    user.setTopTracksOffline(userItem.getTopTracksOffline());
                    user.getDownloadingQueue().addAll(userItem.getDownloadingQueue());
                    user.setOfflineFormat(userItem.getOfflineFormat());
                    user.setSynchronizationWithWIFI(userItem.getSynchronizationWithWIFI());
                    user.setForceOffline(userItem.getForceOffline());

                    setCurrentUser(user);

                    existingUser = true;
                    // The list is a CopyOnWriteArrayList, so set during iteration is allowed and
                    // the loop breaks right after.
                    mUserList.set(i, user);
                    break;
                }
                i++;
            }
            // J'ajoute mon nouveau user
            if (!existingUser) {
                // A user never seen before is appended and becomes current with empty offline
                // data.
                mUserList.add(user);
                setCurrentUser(user);
            }
        }
        saveUserData();
        // As we have added a user, we have to synchronize the downloading queue now
        // Synchronize the current downloading queue with the content to download in SWUser class, in offline mode
        SWOfflineManager.this.synchronizeDownloadingQueue();
    }

    /**
     * Delete a specific track
     */

    public void deleteOfflineTrack(SWTrack track) {

        // The cover removed is the one of the track's album, so deleting any track of an album
        // also drops that album's cover.
        if (track != null && track.album != null) {
            removeOfflineCover(track.album.album_id, SWAlbum.class);
        }
        // Save cover
        saveCoversData();

        if (SWSdk.DEBUG) {
            SWLog.i("deleteOfflineTrack " + track);
        }

        // Notify event
        fireRemoveEvent(track, REMOVE_STATUS.REMOVE_STARTED);
        fireReactDownloadEvent("REMOVE_TRACK", "REMOVE_STARTED", track);

        if (track == null) {
            return;
        }

        SWTrack trackOffline = null;

        // The map entry goes first and is saved before the file is deleted.
        if (mOfflineTracksList != null) {
            trackOffline = mOfflineTracksList.get(track.track_id);
            if (trackOffline != null && mOfflineTracksList.size() > 0) {
                mOfflineTracksList.remove(trackOffline.track_id);
                saveTrackData();
            }
        }

        // Remove file
        try {
            // When the track was not in the map trackOffline is null, the NullPointerException
            // below catches this, and none of the later steps run, including the pending content
            // removal events.
            File fTemp = new File(trackOffline.localFilePath);
            // REMOVE_FINISHED for the track is sent only when the file really was deleted.
            if (fTemp.delete()) {
                // Notify event
                fireRemoveEvent(track, REMOVE_STATUS.REMOVE_FINISHED);
                fireReactDownloadEvent("REMOVE_TRACK", "REMOVE_FINISHED", track);
            }

            // Update reference in Tracklist
            if (mCurrentTracklistToBeRemoved != null) {
                Log.d("Noemi", "ReactDownloadEvent TRACKLIST REMOVED");
                fireRemoveEvent(mCurrentTracklistToBeRemoved, REMOVE_STATUS.REMOVE_FINISHED);
                fireReactDownloadEvent("REMOVE_CONTENT", "REMOVE_CONTENT_FINISHED", mCurrentTracklistToBeRemoved);
                mCurrentTracklistToBeRemoved = null;

                // Reference cleanup and the saves of the user and reference files happen only
                // while a track list or album removal is pending.
                SWOfflineTrackReference reference = findTrackOfflineReference(track);
                deleteTrackOfflineReference(reference);
                // Synchronize the offline references with user and track collection DAT files
                saveUserData();
                saveTrackData();
                saveReferencesData();
            }
            // for deleting an album offline
            if (mCurrentAlbumToBeRemoved != null) {
                fireRemoveEvent(mCurrentAlbumToBeRemoved, REMOVE_STATUS.REMOVE_FINISHED);
                fireReactDownloadEvent("REMOVE_CONTENT", "REMOVE_CONTENT_FINISHED", mCurrentAlbumToBeRemoved);
                mCurrentAlbumToBeRemoved = null;

                SWOfflineTrackReference reference = findTrackOfflineReference(track);
                deleteTrackOfflineReference(reference);
                // Synchronize the offline references with user and track collection DAT files
                saveUserData();
                saveTrackData();
                saveReferencesData();
            }
        } catch (NullPointerException e) {
            Log.w("Del offline track", "LocalFilePath null");
        }
    }

	/**
	 * Delete an instance from the downloading queue (album, tracklist, favorite tracks, top tracks or cached content)
	 * @param pContent the content to delete from the downloading queue
	 * @param mustAlsoDeleteOfflineTracks true if you want to delete offline tracks (perhaps some of them won't be deleted if they exist in other offline album/tracklist)
	 * @return true if the content was in the downloading queue, false otherwise
	 */
	private boolean deleteFromDownloadingQueue(Object pContent, boolean mustAlsoDeleteOfflineTracks){

		if (SWSdk.DEBUG){
			SWLog.v("- deleteFromDownloadingQueue:"+pContent);
		}
		
		// Computed before anything is removed, so the return value tells whether the content was
		// queued at all.
		boolean status = mCurrentUser.getDownloadingQueue().contains(pContent);

		
		// delete an album
		if (mCurrentUser != null){			
			if (pContent instanceof SWAlbum){
				
				CopyOnWriteArrayList<SWAlbum> albumsToDelete = null;
				
				// The deque's iterator is weakly consistent, so matches are collected first and
				// removed together afterwards.
				for (Iterator<?> iterator = mCurrentUser.getDownloadingQueue().iterator(); iterator.hasNext();) {
					Object item = iterator.next();
					
					// The holder list is created on the first element, so it stays null only for
					// an empty queue.
					if (albumsToDelete == null){
						albumsToDelete = new CopyOnWriteArrayList<SWAlbum>();
					}
					
					// Albums are matched with equals; every equal entry is removed, not just the
					// first.
					if (item.equals(pContent))
					{
						if (SWSdk.DEBUG)SWLog.i("Content "+item.toString()+" must be deleted from downloading queue !");	
						albumsToDelete.add((SWAlbum) item);
					}
				}
				
				// remove from downloading queue
				if (albumsToDelete != null)mCurrentUser.getDownloadingQueue().removeAll(albumsToDelete);

				
			}
			
			// delete a tracklist
			else if (pContent instanceof SWTrackList){
				
				CopyOnWriteArrayList<SWTrackList> tracklistsToDelete = null;
				
				for (Iterator<?> iterator = mCurrentUser.getDownloadingQueue().iterator(); iterator.hasNext();) {
					Object item = iterator.next();
					
					if (tracklistsToDelete == null){
						tracklistsToDelete = new CopyOnWriteArrayList<SWTrackList>();
					}
					
					try {
						// Tracklists are matched by tracklist_id; queue entries of other types
						// throw ClassCastException on the cast, which is caught so the scan goes
						// on.
						if (((SWTrackList) item).tracklist_id == ((SWTrackList) pContent).tracklist_id)
						{
							if (SWSdk.DEBUG)SWLog.i("Content "+item.toString()+" must be deleted from downloading queue !");	
							tracklistsToDelete.add((SWTrackList) item);
						}
					}
					catch (ClassCastException exc){
						exc.printStackTrace();
					}
				}
				
				// remove from downloading queue
				if (tracklistsToDelete != null)mCurrentUser.getDownloadingQueue().removeAll(tracklistsToDelete);
				
			}
			
			
			// delete favorites tracks
			else if (pContent instanceof SWFavoriteTracks){
					
				CopyOnWriteArrayList<SWFavoriteTracks> favoriteTracksToDelete = null;
				
				for (Iterator<?> iterator = mCurrentUser.getDownloadingQueue().iterator(); iterator.hasNext();) {
					Object item = iterator.next();
					
					if (favoriteTracksToDelete == null){
						favoriteTracksToDelete = new CopyOnWriteArrayList<SWFavoriteTracks>();
					}
					
					// Matched with SWFavoriteTracks.equals, which decides whether a single-track
					// wrapper matches the queued favourites.
					if (item.equals(pContent))
					{
						if (SWSdk.DEBUG)SWLog.i("Content "+item.toString()+" must be deleted from downloading queue !");	
						favoriteTracksToDelete.add((SWFavoriteTracks) item);
					}
				}
				
				// remove from downloading queue
				if (favoriteTracksToDelete != null)mCurrentUser.getDownloadingQueue().removeAll(favoriteTracksToDelete);
				
			}
			
			
			// delete top tracks
			else if (pContent instanceof SWTopTracks){
					
				CopyOnWriteArrayList<SWTopTracks> topTracksToDelete = null;
				
				for (Iterator<?> iterator = mCurrentUser.getDownloadingQueue().iterator(); iterator.hasNext();) {
					Object item = iterator.next();
					
					if (topTracksToDelete == null){
						topTracksToDelete = new CopyOnWriteArrayList<SWTopTracks>();
					}
					
					if (item.equals(pContent))
					{
						if (SWSdk.DEBUG)SWLog.i("Content "+item.toString()+" must be deleted from downloading queue !");	
						topTracksToDelete.add((SWTopTracks) item);
					}
				}
				
				// remove from downloading queue
				if (topTracksToDelete != null)mCurrentUser.getDownloadingQueue().removeAll(topTracksToDelete);
				
			}
			
			
			// delete cached content
			else if (pContent instanceof SWCachedContent){
				if (mCurrentUser.getDownloadingQueue().size() > 0){
					// Cached contents use the deque's own remove, which drops only the first equal
					// entry.
					if (mCurrentUser.getDownloadingQueue().remove(pContent)){
						if (SWSdk.DEBUG)SWLog.i("Content "+pContent.toString()+" has been deleted from downloading queue !");	
					}
				}
			}
			
		}
		
		
		// Files and references go after the queue entry, through deleteTracksFromContent.
		if (mustAlsoDeleteOfflineTracks && pContent != null){
			deleteTracksFromContent(pContent);
		}
		

		saveUserData();
		
		// This call is what starts the next content after the head is removed.
		synchronizeDownloadingQueue();
		
		
		return status;
	}

	private void deleteTrackOfflineReference(SWOfflineTrackReference pOfflineTrackRef){
		
		Log.d("Jorik", "ReactDownloadEvent deleteTrackOfflineReference pOfflineTrackRef:" + pOfflineTrackRef);
		// Every reference equal to the given one is removed, then the reference file is saved.
		if (pOfflineTrackRef !=null && mOfflineTrackReferencesList != null){

			// The list is a CopyOnWriteArrayList, so iterating a snapshot while removing from the
			// list is allowed.
			for (Iterator<SWOfflineTrackReference> iterator = mOfflineTrackReferencesList.iterator(); iterator.hasNext();) {
				SWOfflineTrackReference trackRef = iterator.next();

				if (pOfflineTrackRef.equals(trackRef))
				{
					if (mOfflineTrackReferencesList.size() > 0)mOfflineTrackReferencesList.remove(trackRef);		
				}
			}

			
			saveReferencesData();

		}
	
	}

	private SWOfflineTrackReference findTrackOfflineReference(SWTrack pTrack){
		
		if (pTrack !=null && mOfflineTrackReferencesList != null){

			for (Iterator<SWOfflineTrackReference> iterator = mOfflineTrackReferencesList.iterator(); iterator.hasNext();) {
				SWOfflineTrackReference trackRef = iterator.next();

				// Only the track id is compared; the first reference found wins.
				if (pTrack.track_id == trackRef.trackId)
				{
					return trackRef;
				}
			}

		}
		
		return null;
	}

	private synchronized void deleteTracksFromContent(Object pContent){
		
		// A null content changes nothing and saves nothing.
		if (pContent == null)return;
		
		// With no references there is nothing to count, but the three saves at the end still run.
		if (mOfflineTrackReferencesList != null && mOfflineTrackReferencesList.size() > 0){
							
			if (pContent instanceof SWAlbum){
				
				SWOfflineTrackReference trackRef;
				
				// The user's stored offline album is used, not the passed one, so the tracks
				// removed are those actually downloaded for it.
				SWAlbum offlineAlbum = getOfflineAlbum(((SWAlbum) pContent).album_id);
				if (offlineAlbum == null) return;
				if (offlineAlbum.getTracks() == null)return;
				
				for (SWTrack track:offlineAlbum.getTracks()){
					
					// Tracks never downloaded are skipped.
					if (isTrackOffline(track.track_id)){
						
						int nbOfSameTrack = 0;
						
						SWOfflineTrackReference offlineTrackRef = new SWOfflineTrackReference(track.track_id, offlineAlbum.album_id, "ALBUM", mCurrentUser.user_id);

						trackRef = null;
						
						// Counts references to this track across all contents and users, and picks
						// out the one for this album. A track held by album 7 and tracklist 9
						// counts 2, so only the album reference goes and the file stays.
						for (int j = 0; j<mOfflineTrackReferencesList.size(); j++){
							SWOfflineTrackReference trackRefToCheck = mOfflineTrackReferencesList.get(j);

							if (track.track_id == trackRefToCheck.trackId)nbOfSameTrack ++;

							if (offlineTrackRef.equals(trackRefToCheck)){
								trackRef = trackRefToCheck;
							}
						}
										
						if (trackRef != null)deleteTrackOfflineReference(trackRef);
						// A count of 1 means the reference just removed was the last, so the file
						// and map entry go too.
						if (nbOfSameTrack == 1)deleteOfflineTrack(track);
					}
				}
				
			}
			else if (pContent instanceof SWTrackList){

				SWOfflineTrackReference trackRef;

				// Looks up the stored tracklist by id and works on its tracks.
				SWTrackList offlineTracklist = getOfflineTracklist(((SWTrackList) pContent).tracklist_id);
				if (offlineTracklist == null) return;
				if (offlineTracklist.getTracks() == null)return;
				
				for (SWTrack track:offlineTracklist.getTracks()){
					
					if (isTrackOffline(track.track_id)){
						
						int nbOfSameTrack = 0;
						
						// The reference this tracklist would hold for the track, compared with
						// equals below.
						SWOfflineTrackReference offlineTrackRef = new SWOfflineTrackReference(track.track_id, offlineTracklist.tracklist_id, "TRACKLIST", mCurrentUser.user_id);

						trackRef = null;

						for (int j = 0; j<mOfflineTrackReferencesList.size(); j++){
							SWOfflineTrackReference trackRefToCheck = mOfflineTrackReferencesList.get(j);

							if (track.track_id == trackRefToCheck.trackId)nbOfSameTrack ++;


							if (offlineTrackRef.equals(trackRefToCheck)){
								trackRef = trackRefToCheck;
							}
						}
										
						if (trackRef != null)deleteTrackOfflineReference(trackRef);
						if (nbOfSameTrack == 1)deleteOfflineTrack(track);
					}
				}	

			}
			else if (pContent instanceof SWFavoriteTracks){

				SWOfflineTrackReference trackRef;
				

				SWFavoriteTracks favoriteTracks = (SWFavoriteTracks) pContent;
				if (favoriteTracks.getTracks() == null)return;
				for (SWTrack track:favoriteTracks.getTracks()){

					if (isTrackOffline(track.track_id)){

						int nbOfSameTrack = 0;

						// Built only for its contentType; the match below ignores content id and
						// user.
						SWOfflineTrackReference offlineTrackRef = new SWOfflineTrackReference(track.track_id, favoriteTracks.id_generated_from_uuid, "FAVORITE_TRACKS", mCurrentUser.user_id);

						trackRef = null;

						for (int j = 0; j<mOfflineTrackReferencesList.size(); j++){
							SWOfflineTrackReference trackRefToCheck = mOfflineTrackReferencesList.get(j);

							if (track.track_id == trackRefToCheck.trackId)nbOfSameTrack ++;

							// Matching by track id and type alone lets a temporary single-track
							// SWFavoriteTracks find the stored FAVORITE_TRACKS reference for that
							// track.
							if (track.track_id == trackRefToCheck.trackId && trackRefToCheck.contentType.equals(offlineTrackRef.contentType)){
								trackRef = trackRefToCheck;
							}
						}
						
						if (trackRef != null)deleteTrackOfflineReference(trackRef);
						if (nbOfSameTrack == 1)deleteOfflineTrack(track);
					}
				}	

			}
			else if (pContent instanceof SWTopTracks){

				SWOfflineTrackReference trackRef;


				SWTopTracks topTracks = (SWTopTracks) pContent;
				if (topTracks.getTracks() == null)return;
				for (SWTrack track:topTracks.getTracks()){

					if (isTrackOffline(track.track_id)){

						int nbOfSameTrack = 0;

						// Top tracks follow the favourites rule: the reference is found by track
						// id and the TOP_TRACKS type.
						SWOfflineTrackReference offlineTrackRef = new SWOfflineTrackReference(track.track_id, topTracks.id_generated_from_uuid, "TOP_TRACKS", mCurrentUser.user_id);

						trackRef = null;

						for (int j = 0; j<mOfflineTrackReferencesList.size(); j++){
							SWOfflineTrackReference trackRefToCheck = mOfflineTrackReferencesList.get(j);

							if (track.track_id == trackRefToCheck.trackId)nbOfSameTrack ++;

							if (track.track_id == trackRefToCheck.trackId && trackRefToCheck.contentType.equals(offlineTrackRef.contentType)){
								trackRef = trackRefToCheck;
							}
						}

						if (trackRef != null)deleteTrackOfflineReference(trackRef);
						if (nbOfSameTrack == 1)deleteOfflineTrack(track);
					}
				}	

			}
			else if (pContent instanceof SWCachedContent){

				SWOfflineTrackReference trackRef;
				

				SWCachedContent cachedContent = (SWCachedContent) pContent;
				// Only the temporary cache is searched, so a permanent cached content is not found
				// and nothing is deleted for it.
				SWCachedContent offlineCachedContent = getOfflineCachedContent(cachedContent.getServiceId(), cachedContent.getCallType(), true);
				if (offlineCachedContent == null) return;
				if (offlineCachedContent.getTracks() == null)return;
				
				for (SWTrack track:offlineCachedContent.getTracks()){
					
					if (isTrackOffline(track.track_id)){
						
						int nbOfSameTrack = 0;
						
						SWOfflineTrackReference offlineTrackRef = new SWOfflineTrackReference(track.track_id, offlineCachedContent.getServiceId(), "CACHED_CONTENT", mCurrentUser.user_id);

						trackRef = null;

	
						for (int j = 0; j<mOfflineTrackReferencesList.size(); j++){
							SWOfflineTrackReference trackRefToCheck = mOfflineTrackReferencesList.get(j);

							if (track.track_id == trackRefToCheck.trackId)nbOfSameTrack ++;

							if (offlineTrackRef.equals(trackRefToCheck)){
								trackRef = trackRefToCheck;
							}
						}
										
						// Both the reference and the file are removed only for temporary cached
						// content.
						if (trackRef != null && cachedContent.isTemporaryCached)deleteTrackOfflineReference(trackRef);
						if (nbOfSameTrack == 1 && cachedContent.isTemporaryCached)deleteOfflineTrack(track);
					}
				}	
			}
		}
		
		// Saved at the end whatever branch ran.
		saveUserData();
		saveTrackData();
		saveReferencesData();
		
	}

	private void deleteTracksFromList(List<SWTrack> pTracksToDelete, Object pContent, Object pContentOffline){
		
		
		// pTracksToDelete holds tracks present in the stored offline copy and missing from the
		// fresh content.
		if (pContent == null)return;	
		SWOfflineTrackReference trackRef;
		
			
		if (pContent instanceof SWAlbum){

			SWAlbum album = (SWAlbum) pContent;
			for (SWTrack track:pTracksToDelete){

				if (isTrackOffline(track.track_id)){
					
					int nbOfSameTrack = 0;
				
					SWOfflineTrackReference offlineTrackRef = new SWOfflineTrackReference(track.track_id, album.album_id, "ALBUM", mCurrentUser.user_id);

					trackRef = null;
					
					// Same counting rule as deleteTracksFromContent: drop this content's
					// reference, and the file only when that was its last reference.
					for (int i = 0; i<mOfflineTrackReferencesList.size(); i++){
						SWOfflineTrackReference trackRefToCheck = mOfflineTrackReferencesList.get(i);
						
						if (track.track_id == trackRefToCheck.trackId)nbOfSameTrack ++;

						if (offlineTrackRef.equals(trackRefToCheck)){
							trackRef = trackRefToCheck;
						}
					}
			
					if (trackRef != null)deleteTrackOfflineReference(trackRef);
					if (nbOfSameTrack == 1)deleteOfflineTrack(track);
					
					
				}
			}
			
			// The fresh album then replaces the stored one in the user's offline list.
			replaceContentOffline(pContentOffline, pContent);
		}
		
		else if (pContent instanceof SWTrackList){

			SWTrackList tracklist = (SWTrackList) pContent;
			for (SWTrack track:pTracksToDelete){

				if (isTrackOffline(track.track_id)){
					
					int nbOfSameTrack = 0;
				
					SWOfflineTrackReference offlineTrackRef = new SWOfflineTrackReference(track.track_id, tracklist.tracklist_id, "TRACKLIST", mCurrentUser.user_id);

					trackRef = null;
					
					for (int i = 0; i<mOfflineTrackReferencesList.size(); i++){
						SWOfflineTrackReference trackRefToCheck = mOfflineTrackReferencesList.get(i);
						
						if (track.track_id == trackRefToCheck.trackId)nbOfSameTrack ++;
						
						if (offlineTrackRef.equals(trackRefToCheck)){
							trackRef = trackRefToCheck;
						}
					}
			
					if (trackRef != null)deleteTrackOfflineReference(trackRef);
					if (nbOfSameTrack == 1)deleteOfflineTrack(track);
				}
			}
			
			// The fresh tracklist then replaces the stored one at the same position.
			replaceContentOffline(pContentOffline, pContent);
		}
		
		else if (pContent instanceof SWFavoriteTracks){

			SWFavoriteTracks favoritesTracks = (SWFavoriteTracks) pContent;
			for (SWTrack track:pTracksToDelete){

				if (isTrackOffline(track.track_id)){
					
					int nbOfSameTrack = 0;
				
					SWOfflineTrackReference offlineTrackRef = new SWOfflineTrackReference(track.track_id, favoritesTracks.id_generated_from_uuid, "FAVORITE_TRACKS", mCurrentUser.user_id);

					trackRef = null;
					
					for (int i = 0; i<mOfflineTrackReferencesList.size(); i++){
						SWOfflineTrackReference trackRefToCheck = mOfflineTrackReferencesList.get(i);
						
						if (track.track_id == trackRefToCheck.trackId)nbOfSameTrack ++;
						
						if (offlineTrackRef.equals(trackRefToCheck)){
							trackRef = trackRefToCheck;
						}
					}
			
					if (trackRef != null)deleteTrackOfflineReference(trackRef);
					if (nbOfSameTrack == 1)deleteOfflineTrack(track);
				}
			}
			
			// The stored favourites object is swapped for the fresh one.
			replaceContentOffline(pContentOffline, pContent);
		}
		
		
		// Reached after the chain above as a separate check; the cached content branch replaces
		// the stored cached content with the fresh one.
		if (pContent instanceof SWCachedContent){


			SWCachedContent cachedContent = (SWCachedContent) pContent;
			for (SWTrack track:pTracksToDelete){

				if (isTrackOffline(track.track_id)){
					
					int nbOfSameTrack = 0;
				
					SWOfflineTrackReference offlineTrackRef = new SWOfflineTrackReference(track.track_id, cachedContent.getServiceId(), "CACHED_CONTENT", mCurrentUser.user_id);

					trackRef = null;
					
					for (int i = 0; i<mOfflineTrackReferencesList.size(); i++){
						SWOfflineTrackReference trackRefToCheck = mOfflineTrackReferencesList.get(i);
						
						if (track.track_id == trackRefToCheck.trackId)nbOfSameTrack ++;

						if (offlineTrackRef.equals(trackRefToCheck)){
							trackRef = trackRefToCheck;
						}
					}
			
					if (trackRef != null)deleteTrackOfflineReference(trackRef);
					if (nbOfSameTrack == 1)deleteOfflineTrack(track);
				}
			}
			
			replaceContentOffline(pContentOffline, cachedContent);
			
		}

		
		// All three files are written after the references and offline lists change.
		saveUserData();
		saveTrackData();
		saveReferencesData();
		
	}

	private boolean findReference(SWOfflineTrackReference pOfflineTrackRef){
		if (mOfflineTrackReferencesList == null || pOfflineTrackRef == null)return false;

		// Scans a copy so another thread adding references cannot disturb the loop.
		CopyOnWriteArrayList<SWOfflineTrackReference> tracksRefListToCheck = new CopyOnWriteArrayList<SWOfflineTrackReference>(this.mOfflineTrackReferencesList);

		for (SWOfflineTrackReference reference : tracksRefListToCheck){
			if (reference.equals(pOfflineTrackRef)){
				return true;
			}
		}
		return false;
	}

	private synchronized void deQueue(DOWNLOAD_STATUS status){

		// Set when deleteFromDownloadingQueue already drove the queue, so the call at the end is
		// skipped.
		boolean mustContinueSync = false;
		
		// download success or io error => continue download
		if (status == DOWNLOAD_STATUS.DOWNLOAD_SUCCESS
				|| status == DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR)
		{
			if (!isDownloadingQueueEmpty()){
				mustContinueSync = true;	
			
				if(mCurrentDownloadContent != null){
					// This removal saves the user and calls synchronizeDownloadingQueue, which
					// starts the next content.
					deleteFromDownloadingQueue(mCurrentDownloadContent, false);
				}
				
				saveUserData();
			}
		}
		
		
		
		// at the end we reset the datas
		if (isDownloadingQueueEmpty()){
			reset();
			mDownloading = false;
		}

		// 0 means no network
		if (getNetworkState() != SWDownload.NETWORK_NO_CONNECTION && mustContinueSync == false){
			synchronizeDownloadingQueue();
		}
		

	}

	/**
	 * Stops current content download
	 */
	protected synchronized void cancelCurrentContentDownload(){
		// Passes false, so the stop is recorded as not needing an error report.
		stopDownload(false);
	}

	// ************************************************************************************************************
	// ********** DOWNLOAD & DESYNCHRONIZATION OPERATIONS *********************************************************
	// ************************************************************************************************************	

	/**
	 * Check if the user is authenticated and the current network allows synchronization/download
	 */
	private boolean canSynchronize(){
		// no user => on guest mode
		if (isAuthenticated() == false)
		{
			if (SWSdk.DEBUG)SWLog.w("***** Synchronization/download can't be done in anonymous mode *****");
			return false;
		}

		// The WIFI-only preference belongs to the user, while the connection is queried from the
		// system on every call.
		boolean mustBeInWIFI = mCurrentUser.getSynchronizationWithWIFI();
		int connectionStatus = getConnectivityStatus(mContext);
		
		// Forced offline mode refuses every download. Example: not forced, WIFI-only set and on
		// mobile data gives false; not forced and WIFI-only off gives true on either network.
		if (getForceOffline() == false){
			// 0 means no connection, 1 means WIFI
			if (connectionStatus != SWDownload.NETWORK_NO_CONNECTION){
				if (mustBeInWIFI){
					if (connectionStatus == SWDownload.NETWORK_WIFI_CONNECTION){
						return true;
					}
					else{
						if (SWSdk.DEBUG)SWLog.w("***** Can't synchronize/download because the current network isn't the same as chosen by user to synchronise *****");
					}
				}
				else{
					return true;
				}
			}
			else{
				if (SWSdk.DEBUG)SWLog.w("***** No connection available to synchronize/download *****");
			}
		}
		
		return false;
	}

	/**
	 * Synchronize an offline album (delete not useful offline content)
	 * @param pAlbumId id of the offline album to synchronize
	 */
	public synchronized void synchronizeAlbum(long pAlbumId){
			
			if (isAuthenticated() == false){
				return;
			}

			
			if (userHasAlbumsOffline()){
				
				boolean matched = false;
				
				// Requests are sent only for albums the user already holds offline.
				for (Iterator<SWAlbum> iterator = mCurrentUser.getAlbumsOffline().iterator(); iterator.hasNext();) {
					SWAlbum offlineAlbum = iterator.next();
					
					if (offlineAlbum.album_id.longValue() == pAlbumId)matched = true;
					
				}
				
				// download from server
				if (matched){
					// The reply goes to getAlbumForOfflineSynchronizationListener, which prunes,
					// stores and re-queues the album.
					SWRequestFactory.getAlbumForOfflineSynchronization(pAlbumId, getAlbumForOfflineSynchronizationListener, SWOfflineManager.class.getSimpleName());
				}
				
			}
			else{
				if (SWSdk.DEBUG)SWLog.v("No need to synchronize this album because it hasn't been downloaded");
			}		
	}

	/**
	 * Synchronize an offline tracklist (delete not useful offline content)
	 * @param pTracklistId id of the offline tracklist to synchronize
	 */
	public synchronized void synchronizeTracklist(long pTracklistId){
		// The one-argument form asks for the tracklist's tracks to be refreshed too.
		synchronizeTracklist(pTracklistId, true);
	}

	/**
	 * Synchronize an offline tracklist (delete not useful offline content)
	 * @param pTracklistId id of the offline tracklist to synchronize
	 * @param pUpdateTracklistTracks passed on to the synchronization request
	 */
	public synchronized void synchronizeTracklist(long pTracklistId, boolean pUpdateTracklistTracks){
		
		if (isAuthenticated() == false){
			return;
		}
		
		if (userHasTracklistsOffline()){
			
			boolean matched = false;
			
			for (Iterator<SWTrackList> iterator = mCurrentUser.getTracklistsOffline().iterator(); iterator.hasNext();) {
				SWTrackList lTracklist = iterator.next();

				if (lTracklist.tracklist_id == pTracklistId)matched = true;

			}

			// download from server
			if (matched){
				// Sent only when the tracklist is held offline; the reply goes through the shared
				// tracklist listener.
				SWRequestFactory.getTracklistForOfflineSynchronization(pTracklistId, pUpdateTracklistTracks, getTracklistForOfflineSynchronizationListener, SWOfflineManager.class.getSimpleName());
			}

		}
		else{
			if (SWSdk.DEBUG)SWLog.v("No need to synchronize this tracklist because it hasn't been downloaded");
		}						
}

	/**
	 * Synchronize offline favorite tracks (delete not useful offline content)
	 * @return false if the user isn't authenticated, true otherwise
	 */
	public synchronized boolean synchronizeFavoriteTracks(){

		if (isAuthenticated() == false){
			return false;
		}	

		
		if (userHasFavoriteTracksOffline()){
			// Favourites count as held offline as soon as the user has a favourites object, even
			// an empty one.
			SWRequestFactory.getFavoritesTracksForOfflineSynchronization(getFavoritesTracksForOfflineSynchronizationListener, SWOfflineManager.class.getSimpleName());
		}
		else{
			if (SWSdk.DEBUG)SWLog.v("No need to synchronize this favorites tracks because it hasn't been downloaded");
		}		
		
		// True means the user was authenticated, not that a request was sent.
		return true;
	}

	/**
	 * Synchronize an offline content (delete not useful offline content)
	 * @param pContent the up-to-date content to compare with its offline version
	 */
	public void deleteUnusedOfflineTracks(@NonNull Object pContent){
		
		
		// Finds the stored offline version matching the fresh content; without one there is
		// nothing to prune.
		Object offlineContent = mCurrentUser.getOfflineContentFromContent(pContent);			
		if (offlineContent == null) {
			return;
		}
		
		List<SWTrack> tracksOffline = SWModelUtils.getContentTracks(offlineContent);
		List<SWTrack> tracksNotUseful = new CopyOnWriteArrayList<SWTrack>();
		List<SWTrack> tracks = SWModelUtils.getContentTracks(pContent);
				
		// Uses List.contains, so SWTrack.equals decides what counts as the same track. Offline A,
		// B, C against fresh A, C, D leaves B to delete.
		for (SWTrack track:tracksOffline){
			if (tracks.contains(track) == false){
				tracksNotUseful.add(track);
			}
		}
		if(SWSdk.DEBUG){
			SWLog.v("D. List of tracks for this album to desynchronize : ");
			for (SWTrack track : tracksNotUseful)
				SWLog.w("-> "+track.toString());	
		}

		// desynchronize (delete songs that are no longer useful)
		if (!(pContent instanceof SWCachedContent)
				|| ((SWCachedContent) pContent).isTemporaryCached)
		{			
			deleteTracksFromList(tracksNotUseful, pContent, offlineContent);
		}
	}

	// ************************************************************************************************************
	// ********** HELPERS *****************************************************************************************
	// ************************************************************************************************************	

	/**
	 * Indicates if current user has an empty downloading queue
	 * @return true if the current user downloading queue is empty, false otherwise
	 */
	private boolean isDownloadingQueueEmpty(){

		// A guest counts as having an empty queue, so deQueue resets state for them.
		if (isAuthenticated() == false){
			return true;
		}
		return mCurrentUser.getDownloadingQueue().size() == 0;
	}

    private boolean isDownloadingTracksQueueEmpty() {
        if (!isAuthenticated())
            return true;
        // Refers to the per-track queue of the current content, not the user's content queue.
        return mTracksToDownloadQueue.size() == 0;
    }

    private boolean userHasAlbumsOffline() {
        if (!isAuthenticated())
            return false;

        return mCurrentUser.getAlbumsOffline().size() > 0;
    }

    private boolean userHasTracklistsOffline() {
        if (!isAuthenticated())
            return false;

        return mCurrentUser.getTracklistsOffline().size() > 0;
    }

    private boolean userHasCachedContentsOffline() {
        if (!isAuthenticated())
            return false;

        return mCurrentUser.getCachedContentsOffline().size() > 0;
    }

    private boolean userHasFavoriteTracksOffline() {
        if (!isAuthenticated())
            return false;

        // A non-null favourites object is enough, even with no tracks in it.
        return mCurrentUser.getFavoriteTracksOffline() != null;
    }

    public void downloadCoverForMediaInOffline (@Nullable SWMedia mediaToDownload) {
        Log.d("Fanny", "Downloading cover for media:" + mediaToDownload.getId()+"("+mediaToDownload.getClass()+")");
        Log.d("Fanny", "mOfflineCoversList: " + mOfflineCoversList);
        // A track's cover is filed under the SWAlbum type, while the lookup key stays the media's
        // own id.
        Class<?> coverType = mediaToDownload.getClass();
        if (mediaToDownload instanceof SWTrack) {
            coverType = SWAlbum.class;

        }
        // A task starts only when no cover reference exists yet; each call starts its own
        // CoverDownloadTask.
        if (mediaToDownload != null && getOfflineCoverReference(mediaToDownload.getId(), coverType) == null) {
            // Covers are not cancelled: each task stores its own cover.
            new CoverDownloadTask().execute(mediaToDownload);
        }
    }

    private void downloadCoverInOffline(@NonNull final Object contentToDownload) {
        SWModelUtils.getFormattedDownloadCoverURL(contentToDownload);
        // Content that is not an SWMedia gets no cover here.
        if (contentToDownload instanceof SWMedia) {
            downloadCoverForMediaInOffline((SWMedia)contentToDownload);
        }
    }

    @Nullable
    protected SWOfflineCoverReference getOfflineCoverReference(@Nullable Long contentId, Class type) {
        Log.d("Fanny", "Looking for cover for contentId " + contentId + " and type " + type);
        // A null map, a null id or an empty map all give null without scanning.
        if ( mOfflineCoversList != null && contentId != null && mOfflineCoversList.values().isEmpty() == false) {
            Log.d("Fanny", "mOfflineCoversList=" + SWOfflineManager.mOfflineCoversList.values());
            for (SWOfflineCoverReference coverreference : SWOfflineManager.mOfflineCoversList.values()) {
                // A match needs an equal name and the same canonical class name, so an album and a
                // tracklist sharing an id keep separate covers.
                if (   coverreference.coverName.equals(contentId)
                        && coverreference.type.getCanonicalName().equals(type.getCanonicalName())
                ) {
                    Log.d("Fanny", "Cover found in offline :" + coverreference);
                    return coverreference;
                }
            }
            Log.d("Fanny", "getOfflineCoverReference coverReference not found");
        } else {
            Log.d("Fanny", "mOfflineCoversList is empty or null");
        }
        return  null;
    }

    /**
     * @param coverName
     * @param type
     * @return true if the cover is removed or if there is no list or id to look in
     * */
    @Nullable
    protected Boolean removeOfflineCover(@Nullable Long coverName, Class type) {
        Log.d("Fanny", "Looking for cover for contentId " + coverName + " and type " + type);
        // Returns true without searching when there is no map or no id.
        if (mOfflineCoversList != null && coverName != null) {
            SWOfflineCoverReference coverToRemove = null;
            for (SWOfflineCoverReference coverreference : mOfflineCoversList.values()) {
                if (coverreference.coverName.equals(coverName) && coverreference.type.getCanonicalName().equals(type.getCanonicalName())) {
                    coverToRemove = coverreference;
                    break;
                }
            }
            // A reference whose file no longer exists stays in the map and the method returns
            // false.
            if (coverToRemove != null) {
                File file = new File(coverToRemove.coverFilePath);
                if (file.exists()) {
                    Log.d("Fanny", "coverToRemove:" + coverToRemove);
                    // The two-argument remove only succeeds when the map holds this reference
                    // under the key coverName, so the map must be keyed by cover name.
                    mOfflineCoversList.remove(coverToRemove.coverName, coverToRemove);
                    Log.d("Fanny", "mOfflineCoversList:" + mOfflineCoversList);
                    // The map is not saved here; callers follow up with saveCoversData.
                    file.delete();
                    Log.d("Fanny", "Cover removed");
                    return true;
                }
            }
            Log.d("Fanny", "No cover to remove");
            return false;
        }
        return true;
    }

    private void replaceContentOffline(Object contentOld, Object contentNew) {
        if (SWSdk.DEBUG) {
            SWLog.e("replaceContentOffline by content : " + contentNew);
        }
        // The class of the old content picks the branch, and the new content is cast to the same
        // class.
        if (contentOld instanceof SWAlbum) {
            int position = -1;
            if (userHasAlbumsOffline()) {
                for (int i = 0; i < mCurrentUser.getAlbumsOffline().size(); i++) {
                    if (mCurrentUser.getAlbumsOffline().get(i).equals(contentOld)) {
                        position = i;
                        break;
                    }
                }
            }
            // Not finding the old content leaves the list unchanged.
            if (position != -1) {
                // object exists we have to replace it
                SWAlbum replaceByContent = (SWAlbum)contentNew;
                mCurrentUser.getAlbumsOffline().set(position, replaceByContent);
            }
        }
        else if (contentOld instanceof SWTrackList) {
            int position = -1;
            if (userHasTracklistsOffline()) {
                for (int i = 0; i < mCurrentUser.getTracklistsOffline().size(); i++) {
                    if (mCurrentUser.getTracklistsOffline().get(i).equals(contentOld)) {
                        position = i;
                        break;
                    }
                }
            }
            if (position != -1) {
                // object exists we have to replace it
                SWTrackList replaceByContent = (SWTrackList)contentNew;
                mCurrentUser.getTracklistsOffline().set(position, replaceByContent);
            }
        }
        else if (contentOld instanceof SWFavoriteTracks) {
            // Favourites are a single object, so replacement happens only when the stored one
            // equals the old content.
            if (userHasFavoriteTracksOffline() && (mCurrentUser.getFavoriteTracksOffline().equals(contentOld))) {
                // object exists we have to replace it
                SWFavoriteTracks replaceByContent = (SWFavoriteTracks)contentNew;
                mCurrentUser.setFavoriteTracksOffline(replaceByContent);
            }
        }
        else if (contentOld instanceof SWCachedContent) {
            // Cached contents are looked up in the temporary list only.
            int position = -1;
            if (userHasCachedContentsOffline()) {
                for (int i = 0; i < mCurrentUser.getCachedContentsOffline().size(); i++) {
                    if (mCurrentUser.getCachedContentsOffline().get(i).equals(contentOld)) {
                        position = i;
                        break;
                    }
                }
            }
            if (position != -1) {
                // object exists we have to replace it
                SWCachedContent replaceByContent = (SWCachedContent) contentNew;
                mCurrentUser.getCachedContentsOffline().set(position, replaceByContent);
            }
        }
    }

    public void updateUser(SWUser usertoUpdate) {
        if (usertoUpdate == null) {
            return;
        }
        // Only the current user's tokens are refreshed; updates for any other user are dropped.
        if (mCurrentUser == null || !TextUtils.equals(mCurrentUser.user_id, usertoUpdate.user_id)) {
            //the usertoUpdate is different from the mCurrentUser, no need to update them!
            return;
        }
        // The fields are set before the try, so if the stored JSON cannot be parsed the in-memory
        // user is updated but not saved.
        mCurrentUser.access_token = usertoUpdate.access_token;
        mCurrentUser.refresh_token = usertoUpdate.refresh_token;
        mCurrentUser.token_type = usertoUpdate.token_type;
        mCurrentUser.expires_in = usertoUpdate.expires_in;
        mCurrentUser.subscription = usertoUpdate.subscription;
        mCurrentUser.socket_channel = usertoUpdate.socket_channel;
        JSONObject json;
        try {
            // The JSON copy is kept in step with the fields, so a user rebuilt from it carries the
            // new tokens.
            json = new JSONObject(mCurrentUser.json);
            json.put("access_token", usertoUpdate.access_token);
            json.put("refresh_token", usertoUpdate.refresh_token);
            json.put("token_type", usertoUpdate.token_type);
            json.put("expires_in", usertoUpdate.expires_in);
            json.put("socket_channel", usertoUpdate.socket_channel);
            json.put("subscription", usertoUpdate.subscription);
            mCurrentUser.json = json.toString();
            saveUserData();
        } catch (JSONException e) {
            // nothing to do, just not update mCurrentUser
        }
    }

    private void addDownloadHistory(long trackID, long contentID, String contentType, String cause) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("trackID", trackID);
            jsonObject.put("contentID", contentID);
            jsonObject.put("contentType", contentType);
            jsonObject.put("cause", cause);

        } catch (JSONException e) {
            SWLog.e(e.toString());
        }
        // The entry is added even when a put failed, in which case it is only partly filled.
        downloadHistoryList.add(jsonObject);
    }

    private CopyOnWriteArrayList<JSONObject> getDownloadHistory() {
        return downloadHistoryList;
    }

    private void resetDownloadHistory() {
        // A new list replaces the old one rather than clearing it.
        downloadHistoryList = new CopyOnWriteArrayList<JSONObject>();
    }

    private void reset() {
        // Cancels pending web-service requests carrying REQUEST_TAG before clearing the state they
        // would write to.
        SWRequestFactory.cancelRequestWithTag(REQUEST_TAG);
        // A fresh empty queue ends the download thread's outer loop at its next check.
        mTracksToDownloadQueue = new LinkedBlockingDeque<SWTrack>();
        mCurrentDownloadContent = null;
        mCurrentDownloadTrack = null;
        mLastDownloadStatus = DOWNLOAD_STATUS.DOWNLOAD_IDLE;
        mHasBeenDestroyed = false;
        mHasDownloadedFileBeforeEncryption = false;
        // Setting this releases a download thread waiting on the current track.
        mDownloadTrackFinished = true;
        mErrorWhileDownloadContent = false;
        // mDownloading is left to the caller; deQueue clears it after calling this.
        mInitialSizeOfDownloadingQueue = 0;
    }

    /**
     * @param dispatchError true if need to inform user
     */
    private void stopDownload(boolean dispatchError) {
        // While downloading, the stop only raises the cancel flag; the byte loop, the encrypt loop
        // and the wait loop notice it, and the thread clears it after the track ends.
        if (mDownloading) {
            mMustDispatchError = dispatchError;
            // Stop downloading thread if it is in progress
            mHasBeenDestroyed = true;
        } else {
            // Idle: the transient state is reset and the user saved straight away.
            reset();
            saveUserData();
        }
        // When the stopped content is still the head it equals mCurrentDownloadContent, so this
        // call does not restart it.
        synchronizeDownloadingQueue();
    }

    public void setTracksToDownloadQueue(@NonNull List<SWTrack> tracks) {
        mTracksToDownloadQueue = new LinkedBlockingDeque<SWTrack>(tracks);
        // Example: 4 tracks set here make each finished track worth 25 % of the content progress.
        mInitialSizeOfDownloadingQueue = mTracksToDownloadQueue.size();
    }

    private void downloadContentTracksInOffline(@NonNull final Object contentToDownload,
                                                @NonNull List<SWTrack> tracks) {
        // A null content starts nothing.
        if (contentToDownload == null) return;
        mCurrentDownloadContent = contentToDownload;
        setTracksToDownloadQueue(tracks);
        // Nothing starts for an empty list; callers only get here with at least one track.
        if (mTracksToDownloadQueue.size() > 0) {
            threadToDownload = new Thread(new Runnable() {
                @Override
                public void run() {
                    fireDownloadEvent(contentToDownload, DOWNLOAD_STATUS.DOWNLOAD_STARTED);
                    // Fired once at the start of the content, before any track is requested.
                    fireReactDownloadEvent("DOWNLOAD_CONTENT", "DOWNLOAD_CONTENT_STARTED", mCurrentDownloadContent);
                    // The field is read on every pass, so reset() or setTracksToDownloadQueue
                    // swapping the queue changes what this loop takes next.
                    while (mTracksToDownloadQueue.size() > 0) {
                        mCurrentDownloadTrack = mTracksToDownloadQueue.pollFirst();
                        // A tracklist's tracks carry the tracklist id and title, so downloadTrack
                        // appends playlist_id for them.
                        if (contentToDownload instanceof SWTrackList) {
                            mCurrentDownloadTrack.setTracklist_id(((SWTrackList)contentToDownload).tracklist_id);
                            mCurrentDownloadTrack.setTracklist_title(((SWTrackList)contentToDownload).title);
                        }
                        // Cleared before each track; the task, sendDownloadError or the encrypt
                        // thread sets it again.
                        mDownloadTrackFinished = false;
                        boolean trackDownloadStarted = false;
                        // Waits until the current track download is over, or stops on a blocking error
                        while (mDownloadTrackFinished == false
                                && mHasBeenDestroyed == false) {
                            // Locks the anonymous Runnable, not the manager, so this block does
                            // not hold off the manager's synchronized methods.
                            synchronized (this) {
                                // Waiting goes on while nothing failed, or while the failure is
                                // not one of the three blocking ones. An IO error keeps waiting
                                // for its track to be marked finished, while a lost network ends
                                // the wait.
                                if (mHasBeenDestroyed == false
                                        && ( mErrorWhileDownloadContent == false
                                        || (
                                        mLastDownloadStatus != DOWNLOAD_STATUS.DOWNLOAD_NETWORK_LOST
                                                &&
                                                mLastDownloadStatus != DOWNLOAD_STATUS.DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE
                                                &&
                                                mLastDownloadStatus != DOWNLOAD_STATUS.DOWNLOAD_BAD_SYNCHRONIZATION)
                                        ))
                                {
                                    // The request for a track is sent once; further passes only
                                    // re-check the flags, with no pause between passes.
                                    if (trackDownloadStarted == false) {
                                        mHasDownloadedFileBeforeEncryption = false;
                                        trackDownloadStarted = true;
                                        if (SWSdk.DEBUG) {
                                            SWLog.i("Thread > download track " + mCurrentDownloadTrack);
                                        }
                                        fireReactDownloadEvent("DOWNLOAD_TRACK", "DOWNLOAD_STARTED", mCurrentDownloadTrack);
                                        fireDownloadEvent(contentToDownload, DOWNLOAD_STATUS.DOWNLOAD_STARTED);
                                        if (mCurrentDownloadTrack != null) {
                                            downloadTrack(mCurrentDownloadTrack.offline_id, mCurrentDownloadTrack.tracklist_id);
                                        }
                                    }
                                    continue;
                                }
                            }
                            // Reached on a blocking error or after a cancel, and ends the wait for
                            // this track.
                            break;
                        }
                        if (SWSdk.DEBUG) {
                            SWLog.i("Track download is over. Finished:" + mDownloadTrackFinished + " Destroyed:" + mHasBeenDestroyed + " Track:" + mCurrentDownloadTrack);
                        }
                        // Clearing the flag means a cancel stops only the current track; the loop
                        // carries on with whatever the queue still holds.
                        if (mHasBeenDestroyed) {
                            mHasBeenDestroyed = false;
                        }

                        // A track that became part of removed content while downloading is deleted
                        // now that its download is over.
                        if (mCurrentTrackHasToBeRemoved) {
                            deleteOfflineTrack(mCurrentDownloadTrack);
                            mCurrentTrackHasToBeRemoved = false;
                        }
                    }
                    if (SWSdk.DEBUG) {
                        SWLog.i("Thread over.");
                    }
                    // Any failed track makes the whole content report DOWNLOAD_NETWORK_LOST and
                    // DOWNLOAD_CONTENT_FAILED.
                    if (mCurrentContentDownloadFailed) {
                        fireDownloadEvent(contentToDownload, DOWNLOAD_STATUS.DOWNLOAD_NETWORK_LOST);
                        fireReactDownloadEvent("DOWNLOAD_CONTENT", "DOWNLOAD_CONTENT_FAILED", mCurrentContentFailedReference);
                        mCurrentContentDownloadFailed = false;
                        mCurrentContentFailedReference = null;
                    }
                    else if (!contentDownloadHasBeenCanceled) {
                        Log.d("Fanny", "ReactDownloadEvent content download has not been canceled so we can send download content finished");
                        fireDownloadEvent(contentToDownload, DOWNLOAD_STATUS.DOWNLOAD_FINISHED_WITH_SUCCESS);
                        fireReactDownloadEvent("DOWNLOAD_CONTENT", "DOWNLOAD_CONTENT_FINISHED", mCurrentDownloadContent);
                    } else {
                        contentDownloadHasBeenCanceled = false;
                    }
                    // mHandler exists only after an SWTrackDownloadTask has run onPreExecute;
                    // until then operationFinished is not posted.
                    if (mHandler!=null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                operationFinished();
                            }
                        });
                    }
                }
            });
            threadToDownload.setName("DownloadThread");
            threadToDownload.start();
        }
    }

    public void downloadTrack(long trackID, Long playlistID) {
        String endpoint = SWConfigManager.getInstance().getEndpoint("download");
        // The endpoint is a format string filled with the track id and the user's offline format,
        // so it needs a current user.
        String url = String.format(endpoint, trackID, SWOfflineManager.getDefault().getCurrentUser().getOfflineFormat());
        String accessToken = SWOfflineManager.getDefault().getCurrentUser().access_token;
        // The access token travels as a query parameter; the log line below masks it.
        url += "&" + "authorization=" + accessToken;
        // Set only for tracks tagged with a tracklist by the download thread.
        if (playlistID != null) {
            url += "&" + "playlist_id=" +playlistID;
        }
        url = "https://" + SWRequestFactory.getWsBaseURL() + url;
        Log.d("Fanny", "downloadTrack url:" + url.replace("authorization=" + accessToken, "authorization=***"));
        // Only the latest task may run; cancel(true) interrupts the earlier task's worker.
        if (trackDownloadTask != null && trackDownloadTask.isCancelled() == false) {
            trackDownloadTask.cancel(true);
        }
        trackDownloadTask = new SWTrackDownloadTask().execute(url);
    }

    private void abortCurrentDownloadingContent(DOWNLOAD_STATUS status) {
        // The status is stored first, so deQueue and the wait loop see it.
        mLastDownloadStatus = status;
        SWLog.e("\n \n<== DOWNLOAD ABORTED - This content couldn't be downloaded completely because an error has occurred while download (network lost or strorage full or bad synchro mode), so the content will be downloaded next time\n \n");
        // stopDownload(true) raises the cancel flag when a download is running, which releases the
        // download thread's wait loop.
        stopDownload(true);
        // For these blocking statuses deQueue keeps the content in the queue.
        deQueue(mLastDownloadStatus);
    }

    private void operationFinished() {
        // With an error, the last stored status goes to deQueue: IO_ERROR drops the content,
        // WS_ERROR keeps it queued.
        if (mErrorWhileDownloadContent) {
            SWLog.w("\n \n<== DOWNLOAD TRACK FINISHED (WITH ERRORS OR PROBLEMS) - This content couldn't be downloaded completely because a WS or IO error has occured. User will have to take a look again this content to resynchronize and finalize it\n \n");
            SWLog.e(" @@@@ DOWNLOAD_STATUS.DOWNLOAD_FINISHED_WITH_ERRORS @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
            // Not all tracks have been downloaded because at least one track failed
            SWLog.i("\n \n<== DOWNLOAD TRACK KO (Type: " + mCurrentDownloadContent + "\n \n");
            deQueue(mLastDownloadStatus);
        } else {
            // All tracks have been downloaded properly !
            if (SWSdk.DEBUG) {
                SWLog.i("\n \n<== DOWNLOAD TRACK FINISHED (Type: " + mCurrentDownloadContent + "\n \n");
                SWLog.i(" @@@@@ DOWNLOAD_STATUS.DOWNLOAD_FINISHED_WITH_SUCCESS @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
            }
            // Success always drops the content from the queue and moves on.
            deQueue(DOWNLOAD_STATUS.DOWNLOAD_SUCCESS);
        }
        // The history of this content is dropped once its outcome has been handed to deQueue.
        resetDownloadHistory();
    }

    private void sendDownloadError(SWError error, DOWNLOAD_STATUS status) {
        SWLog.e("DOWNLOAD TRACK ERROR (Exception) : " + error);
        mLastDownloadStatus = status;
        // Once the plain file was complete, the encrypted target is deleted.
        if (mHasDownloadedFileBeforeEncryption) {
            deleteTempFile(mEncryptedFile);
        }
        // Listeners get the error before the flags change, with the current track and content.
        fireDownloadErrorEvent(error, mCurrentDownloadTrack, mCurrentDownloadContent, status);
        mErrorWhileDownloadContent = true;
        // Marks the track as done so the download thread moves to the next one.
        mDownloadTrackFinished = true;
    }

    private int checkStorageAvailableBeforeDownload() {
        // Asks SWStorage where a file of mFileLength bytes fits.
        int storagePath = SWStorage.checkStorage(mFileLength, true);
        switch (storagePath) {
            case SWDownload.STORAGE_NOT_ENOUGH_SPACE:
            case SWDownload.STORAGE_EXTERNAL:
            case SWDownload.STORAGE_INTERNAL:
                // All three known answers are stored, including NOT_ENOUGH_SPACE, in which case
                // the caller stops before the path is used.
                mStoragePathToDownloadTrack = storagePath;
                break;
            // Any other value leaves the previous storage choice in place.
            default:
        }
        return storagePath;
    }

    private void deleteTempFile(File file) {
        if (file != null) {
            // A failed delete is only logged.
            boolean isFileDeleted = file.delete();
            if (isFileDeleted) {
                SWLog.i("Track file uncompleted which was writing has been deleted with success");
            }
            else {
                SWLog.e("Track file uncompleted which was writing has not been deleted !");
            }
        }
    }

    /**
     * Records in SharedPreferences that the current user used the SD card
     */
    private void saveAccessToSdCardForUser() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SWSdk.getDefault().getContext());
        SharedPreferences.Editor editor = prefs.edit();
        // The key holds the user id after "userUsedSD", with the id as value; apply writes
        // asynchronously.
        editor.putString("userUsedSD" + mCurrentUser.user_id, mCurrentUser.user_id);
        editor.apply();
    }

    public SWUser getCurrentUser() {
        return mCurrentUser;
    }

    public List<SWUser> getUsers() {
        return mUserList;
    }

    public boolean isDownloading() {
        return mDownloading;
    }

    public int getNetworkState() {
        return CURRENT_CONNECTION;
    }

    boolean isAuthenticated() {
        // Any exception while reading the flag counts as not authenticated.
        try {
            if ( mCurrentUser == null ) {
                return false;
            }
            return mCurrentUser.isAuthenticated;
        } catch ( Exception e ) {
            return false;
        }
    }

    /**
     * register download event.
     * 
     * @param pEvent
     *            : the object to register as download event.
     */
    public synchronized void registerDownloadEvent( SWDownloadEvent pEvent ) {
        if ( pEvent == null ) {
            return;
        }
        // Pruning first keeps the duplicate check below from comparing with collected listeners.
        cleanDownloadEvent();
        for ( WeakReference<SWDownloadEvent> callback : mDownloadEventCallbacks ) {
            // Compared by identity, so the same object registered twice is stored once.
            if ( callback.get() == pEvent ) {
                return;
            }
        }
        mDownloadEventCallbacks.add( new WeakReference<>( pEvent ) );
    }

    /**
     * unregister download event.
     * 
     * @param pEvent
     *            : the object to unregister as download event.
     */
    public synchronized void unregisterDownloadEvent( SWDownloadEvent pEvent ) {
        if ( pEvent == null ) {
            return;
        }
        try {
            List<WeakReference<SWDownloadEvent>> toremove = new CopyOnWriteArrayList<>();

            for ( WeakReference<SWDownloadEvent> callback : mDownloadEventCallbacks ) {
                // Every reference holding this exact object is removed.
                if ( callback.get() == pEvent ) {
                    toremove.add( callback );
                }
            }

            mDownloadEventCallbacks.removeAll( toremove );

        } catch ( Exception e ) {
            SWLog.e( "Catch error in unregisterDownloadEvent: "+ e.toString() );
        }
    }

    /**
     * add album in offline.
     * 
     * @param pAlbumID
     *            : id of the album
     * @return boolean : if the request is done
     */
    public boolean addAlbumInOffline( long pAlbumID ) {
        if (!isAuthenticated() ) {
            return false;
        }
        // The fresh album is not compared with an older offline copy here, unlike
        // synchronizeAlbum.
        SWRequestFactory.getAlbumForOfflineSynchronization( pAlbumID, new SWWebServiceResult<SWAlbum>() {

            @Override
            public void onResponse(SWAlbum pContentResult, String pRawDatas, SWError pError, Object pResponse_metadatas) {
                if ( pError != null ) {
                    SWLog.e( pError.toString() );
                } else {
                    if ( pContentResult == null ) {
                        return;
                    }
                    // Added to the offline list and the queue, saved, then the queue is driven.
                    mCurrentUser.addContentInOffline( pContentResult );
                    mCurrentUser.addContentToDownloadingQueue( pContentResult );
                    saveUserData();
                    synchronizeDownloadingQueue();
                }
            }
        }, REQUEST_TAG );
        // True means the request was sent; the album is added later in the callback.
        return true;
    }

    /**
     * add tracklist in offline.
     * 
     * @param pTracklistID
     *            : id of the tracklist.
     * @return boolean : if the request is done
     */
    public boolean addTracklistInOffline( long pTracklistID ) {
        // The one-argument form asks for metadata.
        return addTracklistInOffline( pTracklistID, true );
    }

    public boolean addTracklistInOffline( long pTracklistID, boolean pNeedMetadatas ) {
        if ( SWSdk.DEBUG ) {
            SWLog.e( "addTracklistInOffline : " + pTracklistID );
        }
        if (!isAuthenticated() ) {
            return false;
        }
        SWRequestFactory.getTracklistForOfflineSynchronization( pTracklistID, pNeedMetadatas, new SWWebServiceResult<SWTrackList>() {
            @Override
            public void onResponse(SWTrackList pContentResult, String pRawDatas, SWError pError, Object pResponse_metadatas) {
                if ( pError != null ) {
                    SWLog.e( pError.toString() );
                } else {
                    if ( pContentResult == null ) {
                        return;
                    }
                    if ( SWSdk.DEBUG ) {
                        SWLog.e( "Adding tracklist in offline : " + pContentResult );
                    }
                    // The React side learns the tracklist is queued before it is added.
                    fireReactDownloadEvent( "DOWNLOAD_CONTENT", "DOWNLOAD_CONTENT_INQUEUE", pContentResult );
                    mCurrentUser.addContentInOffline( pContentResult );
                    mCurrentUser.addContentToDownloadingQueue( pContentResult );
                    saveUserData();
                    synchronizeDownloadingQueue();
                }
            }
        }, REQUEST_TAG );
        return true;
    }

    /**
     * add favorite tracks in offline.
     * 
     * @param pTrackID
     *            : the track ID
     * @return boolean : if the request is done
     */
    public boolean addFavoriteTracksInOffline( int pTrackID ) {
        if (!isAuthenticated() ) {
            return false;
        }
        // Fetches one track's metadata, then makes it a favourite offline.
        SWRequestFactory.retrieveTrackMetadata(pTrackID, new SWWebServiceResult<SWTrack>() {

            /**
             * Cree une liste de favoris avec la piste recue, l'ajoute aux favoris de l'usager
             * et a la queue de telechargement, puis persiste les objets.
             */
            @Override
            public void onResponse(SWTrack pContentResult, String pRawDatas, SWError pError, Object pResponse_metadatas) {

                /**
                 * sinon, affiche l'erreur dans les log
                 */
                if ( pError == null && pContentResult != null ) {
                    Log.d( "AddFavTrack", pContentResult.toString() );
                    /**
                     * construit la liste de piste
                     */
                    ArrayList<SWTrack> list = new ArrayList<>();

                    /**
                     * ajoute la piste
                     */
                    list.add( pContentResult );


                    /**
                     * ajoute la liste a la classe des favoris.
                     */
                    SWFavoriteTracks favoriteTracks = new SWFavoriteTracks( list );
                    /**
                     * recupere les favoris de l'usager courrant.
                     */
                    SWFavoriteTracks favoriteTracksOffline = mCurrentUser.getFavoriteTracksOffline();
                    try {
                        /**
                         * ajoute une piste au track.
                         */
                        favoriteTracksOffline.addTrack( pContentResult );
                        /**
                         * ajoute tracks aux favoris.
                         */
                        mCurrentUser.setFavoriteTracksOffline(favoriteTracksOffline);
                    } catch (NullPointerException e ) {
                        /**
                         * si exception lance un nouveau set.
                         */
                        mCurrentUser.setFavoriteTracksOffline(favoriteTracks);
                    }

                    /**
                     * ajoute favoris a la queues de telechargement
                     */
                    mCurrentUser.addContentToDownloadingQueue( favoriteTracks );
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();
                    synchronizeDownloadingQueue();
                } else if ( pError != null ) {
                    SWLog.e( pError.toString() );
                }
            }
        }, REQUEST_TAG );
        return true;
    }

    /**
     * add cached content in offline
     * 
     * @param pCachedContent
     *            : the cached content
     * @return boolean : if the request is done
     */
    public boolean addCachedContentInOffline( @NonNull SWCachedContent pCachedContent ) {
        if (!isAuthenticated() ) {
            return false;
        }
        if ( SWSdk.DEBUG ) {
            SWLog.v( "addCachedContentInOffline FINAL content : " + pCachedContent );
        }

        /**
         * si le total des pistes disponnibles est inferieur a la taille des pistes du contenu. 
         */
        if ( getCountAvailableTracksForContent( pCachedContent ) < pCachedContent.getTracks().size() ) {
            // Added only while fewer of its tracks are offline than it has. A content of 10 tracks
            // with all 10 stored returns false and is not added.
            mCurrentUser.addContentInOffline( pCachedContent );
            saveUserData();
            synchronizeDownloadingQueue();
            return true;
        }
        // The user is saved and the queue driven in both branches.
        saveUserData();
        synchronizeDownloadingQueue();
        return false;
    }

    /**
     * synchronize favorite tracks in offline
     * 
     * @return boolean : if the request is done
     */
    public boolean synchronizeFavoriteTracksInOffline() {
        if (!isAuthenticated() ) {
            return false;
        }
        SWRequestFactory.getFavoritesTracksForOfflineSynchronization( new SWWebServiceResult<SWFavoriteTracks>() {

            @Override
            public void onResponse(SWFavoriteTracks pFavoriteTracks, String pRawDatas, SWError pError, Object pResponse_metadatas) {
                if ( pError != null ) {
                    SWLog.e( pError.toString() );
                } else {
                    if ( pFavoriteTracks != null ){
                        Log.d("SyncFavTracks", "Online : "+pFavoriteTracks.toString());
                    }

                    // Unlike the shared favourites listener, a missing saved list does not stop
                    // the fresh list from being stored and queued.
                    SWFavoriteTracks savedFavoriteTracks = mCurrentUser.getFavoriteTracksOffline();

                    if ( savedFavoriteTracks != null ) {
                        // Suppression des favoris supprimes sur Online
                        if (savedFavoriteTracks.getTracks() != null ) {
                            for ( SWTrack savedFavoriteTrack : savedFavoriteTracks.getTracks() ) {
                                boolean isDeletedTrack = true;
                                // With no tracks in the fresh list, every saved favourite is
                                // treated as deleted.
                                if ( pFavoriteTracks.getTracks() != null ) {
                                    for ( SWTrack onlineFavoriteTrack : pFavoriteTracks.getTracks() ) {
                                        if ( savedFavoriteTrack.getId().equals( onlineFavoriteTrack.getId() ) ) {
                                            isDeletedTrack = false;
                                            break;
                                        }
                                    }
                                }
                                if ( isDeletedTrack ) {
                                    Log.d( "SyncFavTracks", "Found old fav track : "+ savedFavoriteTrack.toString() );
                                    ArrayList<SWTrack> list = new ArrayList<SWTrack>();
                                    list.add( savedFavoriteTrack );
                                    // Each stale track goes through deleteTracksFromContent alone,
                                    // so only its FAVORITE_TRACKS reference and, if last, its file
                                    // are removed.
                                    SWFavoriteTracks tmpFavoriteTracks = new SWFavoriteTracks( list );
                                    deleteTracksFromContent( tmpFavoriteTracks );
                                }
                            }
                            saveUserData();
                            saveTrackData();
                            saveReferencesData();
                        }
                    }

                    // The fresh list replaces the saved one and is queued after stale entries are
                    // deleted.
                    mCurrentUser.setFavoriteTracksOffline(pFavoriteTracks);
                    mCurrentUser.addContentToDownloadingQueue(pFavoriteTracks);
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();
                    synchronizeDownloadingQueue();
                }
            }
        }, REQUEST_TAG );
        return true;
    }

    /**
     * synchronize TopTracks in offline
     * 
     * @param pNumResults
     *            : the number of content to retrieve
     * @return boolean : if the request is done
     */
    public boolean synchronizeTopTracksInOffline( int pNumResults ) {
        if (!isAuthenticated() ) {
            return false;
        }
        SWRequestFactory.getTopTracksForOfflineSynchronization( pNumResults, new SWWebServiceResult<SWTopTracks>() {

            @Override
            public void onResponse(SWTopTracks pTopTracks, String pRawDatas, SWError pError, Object pResponse_metadatas) {
                if ( pError == null && pTopTracks != null ) {
                    Log.d("SyncTopTracks", "Top Tracks : "+pTopTracks.getTracks());

                    SWTopTracks savedTopTracks = mCurrentUser.getTopTracksOffline();

                    if ( savedTopTracks != null ) {
                        // Suppression des top tracks absents sur Online
                        if (savedTopTracks.getTracks() != null ) {
                            for ( SWTrack savedTopTrack : savedTopTracks.getTracks() ) {
                                boolean isDeletedTrack = true;
                                // A null fresh track list marks every saved top track as deleted.
                                if ( pTopTracks.getTracks() != null ) {
                                    for ( SWTrack onlineTopTrack : pTopTracks.getTracks() ) {
                                        if ( savedTopTrack.getId().equals( onlineTopTrack.getId() ) ) {
                                            isDeletedTrack = false;
                                            break;
                                        }
                                    }
                                }

                                if ( isDeletedTrack ) {
                                    Log.i( "SyncTopTracks", "Found old top track : "+ savedTopTrack.toString() );
                                    ArrayList<SWTrack> list = new ArrayList<SWTrack>();
                                    list.add( savedTopTrack );
                                    SWTopTracks tmpTopTracks = new SWTopTracks( list );
                                    // Each stale top track is deleted alone through a single-track
                                    // SWTopTracks wrapper.
                                    deleteTracksFromContent( tmpTopTracks );
                                }
                            }
                            saveUserData();
                            saveTrackData();
                            saveReferencesData();
                        }
                    }
                    // As on the favourites path, the online list replaces the saved one and is
                    // queued after stale entries are deleted.
                    mCurrentUser.setTopTracksOffline( pTopTracks );
                    mCurrentUser.addContentToDownloadingQueue( pTopTracks );
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();
                    synchronizeDownloadingQueue();
                } else {
                    SWLog.e( pError.toString() );
                }
            }
        }, REQUEST_TAG );
        return true;
    }

    /**
     * delete album in offline.
     * 
     * @param pAlbumID
     *            : id of the album
     * @return boolean : if the request is done
     */
    public boolean deleteAlbumFromOffline( long pAlbumID ) {
        if (!isAuthenticated() ) {
            return false;
        }
        if ( mCurrentUser.getAlbumsOffline() != null ) {
            // The queue is driven before the lookup, so a waiting head may start before the
            // removal.
            synchronizeDownloadingQueue();
            int idx = 0;
            for ( SWAlbum localAlbum : mCurrentUser.getAlbumsOffline() ) {
                // The Long album_id is unboxed for the comparison with the primitive id.
                if ( localAlbum.album_id == pAlbumID ) {
                    SWAlbum localAlbumToDelete = mCurrentUser.getAlbumsOffline().get( idx );
                    fireRemoveEvent( localAlbumToDelete, REMOVE_STATUS.REMOVE_STARTED );
                    fireReactDownloadEvent("REMOVE_CONTENT", "REMOVE_CONTENT_STARTED", localAlbumToDelete );

                    if ( !isDownloadingQueueEmpty() ) {
                        Log.d( "Jordan", "DownloadingQueue is not empty" );
                        // Stops the running download only when this album is the head of the
                        // queue.
                        if ( mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWAlbum ) {
                            if ( localAlbumToDelete.equals( mCurrentUser.getDownloadingQueue().peekFirst() ) ) {
                                stopDownload( false );
                            }
                        }
                    }

                    // true also deletes the album's tracks, keeping files still referenced by
                    // other content.
                    deleteFromDownloadingQueue( localAlbumToDelete, true );
                    // The method returns right after this removal, so the for-each loop never
                    // advances past the modification.
                    mCurrentUser.getAlbumsOffline().remove( idx );

                    if ( mCurrentDownloadTrack != null ) {
                        // When the downloading track belongs to this album, its deletion and this
                        // album's REMOVE_FINISHED wait until the download thread ends that track.
                        if ( localAlbumToDelete.getTracks().contains( mCurrentDownloadTrack ) ) {
                            Log.d( "Jordan", "mCurrentDownloadTrack belongs to track to delete" );
                            mCurrentTrackHasToBeRemoved = true;
                            contentDownloadHasBeenCanceled = true;
                            mCurrentAlbumToBeRemoved = localAlbumToDelete;
                        }
                    }
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();
                    // Otherwise the removal is reported complete at once.
                    if (!( contentDownloadHasBeenCanceled )) {
                        fireRemoveEvent( localAlbumToDelete, REMOVE_STATUS.REMOVE_FINISHED);
                        fireReactDownloadEvent("REMOVE_CONTENT", "REMOVE_CONTENT_FINISHED", localAlbumToDelete );
                    }
                    return true;
                }
                idx++;
            }
        }
        return false;
    }

    /**
     * delete tracklist in offline.
     * 
     * @param pTracklistID
     *            : the tracklist ID
     * @return boolean : if the request is done
     */
    public boolean deleteTracklistFromOffline( long pTracklistID ) {
        if (!isAuthenticated() ) {
            return false;
        }
        if ( mCurrentUser.getTracklistsOffline() != null ) {
            int idx = 0;
            for ( SWTrackList localTracklist : mCurrentUser.getTracklistsOffline() ) {
                if ( localTracklist.tracklist_id == pTracklistID ) {
                    SWTrackList localTracklistToDelete = mCurrentUser.getTracklistsOffline().get( idx );
                    fireRemoveEvent( localTracklistToDelete, REMOVE_STATUS.REMOVE_STARTED );
                    fireReactDownloadEvent("REMOVE_CONTENT", "REMOVE_CONTENT_STARTED", localTracklistToDelete );

                    // Si un content est en cours de download et qu'on efface ce meme
                    // content
                    if ( !isDownloadingQueueEmpty() ) {
                        // Stops the running download only when this tracklist is the head of the
                        // queue.
                        if ( mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWTrackList ) {
                            if ( localTracklistToDelete.equals( mCurrentUser.getDownloadingQueue().peekFirst() ) ) {
                                stopDownload( false );
                            }
                        }
                    }

                    deleteFromDownloadingQueue( localTracklistToDelete, true );

                    // enlever les track du contenu qu'on vient
                    // d'effacer des trackLstes a downloader
                    if ( !isDownloadingTracksQueueEmpty() ) {
                        // Removes the tracklist's tracks still waiting in the running thread's
                        // queue, so none of them is fetched.
                        mTracksToDownloadQueue.removeAll( localTracklistToDelete.getTracks() );
                    }

                    if ( mCurrentDownloadTrack != null ) {
                        // Same deferral as for albums: deleteOfflineTrack later sends
                        // REMOVE_FINISHED for this tracklist.
                        if ( localTracklistToDelete.getTracks().contains( mCurrentDownloadTrack ) ) {
                            Log.d( "Jordan", "mCurrentDownloadTrack belongs to track to delete" );
                            mCurrentTrackHasToBeRemoved = true;
                            contentDownloadHasBeenCanceled = true;
                            mCurrentTracklistToBeRemoved = localTracklistToDelete;
                        }
                    }
                    Log.d( "Jordan", "Delete tracklist: " + mCurrentUser.getTracklistsOffline().get( idx ) );
                    // The guard protects the index removal when the list is empty.
                    if ( mCurrentUser.getTracklistsOffline().size() > 0 ) {
                        mCurrentUser.getTracklistsOffline().remove( idx );
                    }
                    // Tracklist covers are stored under the tracklist id and SWTrackList type.
                    removeOfflineCover( pTracklistID, SWTrackList.class );
                    saveCoversData();

                    if (!( contentDownloadHasBeenCanceled )) {
                        fireRemoveEvent( localTracklistToDelete, REMOVE_STATUS.REMOVE_FINISHED);
                        fireReactDownloadEvent("REMOVE_CONTENT",
                                "REMOVE_CONTENT_FINISHED",
                                localTracklistToDelete );
                    }

                    saveUserData();
                    saveTrackData();
                    saveReferencesData();

                    return true;
                }
                idx++;
            }
        }
        return false;
    }

    /**
     * delete favorite tracks from offline.
     * 
     * @param pTrackID
     *            : the track ID
     * @return boolean : if the request is done
     */
    public boolean deleteFavoriteTracksFromOffline( int pTrackID ) {
        if (!isAuthenticated() ) {
            return false;
        }
        if ( userHasFavoriteTracksOffline() ) {
            SWFavoriteTracks localFavoriteTracks = mCurrentUser.getFavoriteTracksOffline();
            if ( localFavoriteTracks != null ) {
                if ( localFavoriteTracks.getTracks() != null ) {

                    SWTrack toDeletedSWTrack = null;
                    try {
                        for ( SWTrack localSWTrack : localFavoriteTracks.getTracks() ) {
                            // When several saved tracks match, the last one wins.
                            if ( localSWTrack.getId() == pTrackID ) {
                                toDeletedSWTrack = localSWTrack;
                            }
                        }
                    } catch ( NullPointerException e ) {
                        // keep the track found so far
                    }

                    // Returns false when no saved favourite has this id.
                    if ( toDeletedSWTrack == null ) {
                        return false;
                    }

                    // If download of fav is in progress, stop it
                    if ( !isDownloadingQueueEmpty() ) {
                        // Stops the download when the queued favourites at the head start with
                        // this track.
                        if ( mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWFavoriteTracks ) {
                            SWFavoriteTracks tmpFavoriteTracks = (SWFavoriteTracks) mCurrentUser.getDownloadingQueue().peekFirst();
                            if (!( tmpFavoriteTracks.getTracks().isEmpty() )) {
                                SWTrack currentDownloadTrack = tmpFavoriteTracks.getTracks().get( 0 );
                                if ( toDeletedSWTrack.getId().equals( currentDownloadTrack.getId() ) ) {
                                    Log.d( "DelFavTrack", "Stop downloading" );
                                    stopDownload( false );
                                }
                            }
                        }
                    }

                    try {
                        ArrayList<SWTrack> list = new ArrayList<>();
                        list.add( toDeletedSWTrack );
                        // A single-track wrapper removes the matching queue entry and deletes this
                        // track's reference and, if last, its file.
                        deleteFromDownloadingQueue( new SWFavoriteTracks( list ), true );
                        // The track also leaves the stored favourites list.
                        localFavoriteTracks.getTracks().remove( toDeletedSWTrack );
                        mCurrentUser.setFavoriteTracksOffline(localFavoriteTracks);
                    } catch ( Exception e ){
                        e.printStackTrace();
                    }
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();
                    return true;
                }
            }
        }
        return false;
    }

    public boolean deleteCachedContentFromOffline( SWCachedContent pCachedContent ) {
        if ( SWSdk.DEBUG ) {
            SWLog.v( "deleteCachedContentFromOffline " + pCachedContent );
        }
        if (!isAuthenticated() ) {
            return false;
        }
        if ( mCurrentUser.getCachedContentsOffline() == null ) {
            return false;
        }

        int idx = 0;
        for ( SWCachedContent localCachedContent : mCurrentUser.getCachedContentsOffline() ) {
            // Only temporary cached contents are removed here; permanent ones have their own
            // method.
            if ( localCachedContent.equals( pCachedContent ) && localCachedContent.isTemporaryCached ) {
                SWCachedContent localCachedContentToDelete = mCurrentUser.getCachedContentsOffline().get( idx );

                // Stops the download when this content is the head of the queue.
                if ( !isDownloadingQueueEmpty() ) {
                    if ( mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWCachedContent ) {
                        SWCachedContent currentDownloadCachedContent = (SWCachedContent) mCurrentUser.getDownloadingQueue().peekFirst();
                        if ( localCachedContentToDelete.equals( currentDownloadCachedContent ) ) {
                            stopDownload( false );
                        }
                    }
                }

                // deleteTracksFromContent only deletes files for temporary cached content.
                deleteFromDownloadingQueue( localCachedContentToDelete, true );

                if ( mCurrentUser.getCachedContentsOffline().size() > 0 ) {
                    mCurrentUser.getCachedContentsOffline().remove( idx );
                }
                saveUserData();
                saveTrackData();
                saveReferencesData();
                return true;
            }
            idx++;
        }
        return false;
    }

    public boolean deletePermanentCachedContentFromOffline( SWCachedContent pCachedContent ) {
        if ( SWSdk.DEBUG ) {
            SWLog.v( "deletePermanentCachedContentFromOffline " + pCachedContent );
        }
        if (!isAuthenticated() ) {
            return false;
        }
        if ( mCurrentUser.getPermanentCachedContentOffline() == null ) {
            return false;
        }

        int idx = 0;
        for ( SWCachedContent localPermanentCachedContent : mCurrentUser.getPermanentCachedContentOffline() ) {
            // Matched by equals alone, unlike the temporary variant.
            if ( localPermanentCachedContent.equals( pCachedContent ) ) {
                SWCachedContent localCachedContentToDelete = mCurrentUser.getPermanentCachedContentOffline().get( idx );

                if ( !isDownloadingQueueEmpty() ) {
                    if ( mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWCachedContent ) {
                        SWCachedContent currentDownloadCachedContent = (SWCachedContent) mCurrentUser.getDownloadingQueue().peekFirst();
                        if ( localCachedContentToDelete.equals( currentDownloadCachedContent ) ) {
                            stopDownload( false );
                        }
                    }
                }

                // The track clean-up looks in the temporary cache only, so files of a permanent
                // content stay on disk and only the entry goes.
                deleteFromDownloadingQueue( localCachedContentToDelete, true );

                if ( mCurrentUser.getPermanentCachedContentOffline().size() > 0 ) {
                    mCurrentUser.getPermanentCachedContentOffline().remove( idx );
                }
                saveUserData();
                saveTrackData();
                saveReferencesData();
                return true;
            }
            idx++;
        }
        return false;
    }

    public synchronized void purgeAll() {
        Handler handler = new Handler();

        // The purge runs off the calling thread; events are sent from this background thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    firePurgeEvent(PURGE_STATUS.PURGE_STARTED);
                    fireReactDownloadEvent("PURGE_ALL", "PURGE_STARTED", "");

                    final long startPurgeTime = System.currentTimeMillis();

                    // si c'était entrain de télécharger, arrêt
                    if(mDownloading){
                        // Cancels the running content before anything is deleted.
                        cancelCurrentContentDownload();
                    }

                    // on vide la queue de téléchargement
                    mCurrentUser.getDownloadingQueue().clear();

                    // on parcourt les albums si y en a pour delete les fichiers, image et données
                    if (mCurrentUser.getAlbumsOffline() != null && mCurrentUser.getAlbumsOffline().size() > 0) {
                        for (SWAlbum album : mCurrentUser.getAlbumsOffline()) {
                            // Each album loses its references, and files no other content holds,
                            // followed by its cover.
                            deleteTracksFromContent(album);

                            removeOfflineCover(album.album_id, SWAlbum.class);
                            saveCoversData();
                        }

                        // si y a des albums, on vide la liste d'albums du user
                        mCurrentUser.getAlbumsOffline().clear();
                    }

                    // on parcourt les playlists si y en a pour delete les fichiers, image et données
                    if (mCurrentUser.getTracklistsOffline() != null && mCurrentUser.getTracklistsOffline().size() > 0) {
                        for (SWTrackList playlist : mCurrentUser.getTracklistsOffline()) {
                            deleteTracksFromContent(playlist);

                            removeOfflineCover(playlist.tracklist_id, SWTrackList.class);
                            saveCoversData();
                        }

                        // on vide la liste de playlists du user
                        mCurrentUser.getTracklistsOffline().clear();
                    }

                    // tracks
                    if (userHasFavoriteTracksOffline()) {
                        SWFavoriteTracks favorite = mCurrentUser.getFavoriteTracksOffline();
                        // The favourites are detached before deletion, which works on the detached
                        // object.
                        mCurrentUser.setFavoriteTracksOffline(null);
                        deleteTracksFromContent(favorite);
                    }
                    // Top tracks are deleted while still attached, then detached.
                    if (mCurrentUser.getTopTracksOffline() != null) {
                        deleteTracksFromContent(mCurrentUser.getTopTracksOffline());
                        mCurrentUser.setTopTracksOffline(null);
                    }

                    // cached content
                    if (userHasCachedContentsOffline()) {
                        // Only temporary cached contents lose files in deleteTracksFromContent;
                        // permanent cached contents are not touched by the purge.
                        for (SWCachedContent cachedContent : mCurrentUser.getCachedContentsOffline()) {
                            deleteTracksFromContent(cachedContent);
                        }

                        mCurrentUser.getCachedContentsOffline().clear();
                    }

                    // on save les data du user avec tous ces changements
                    saveUserData();

                    SWLog.d("TIME PURGE ALL EXECUTION : " + (System.currentTimeMillis() - startPurgeTime) + " ms");

                    firePurgeEvent(PURGE_STATUS.PURGE_FINISHED);
                    fireReactDownloadEvent("PURGE_ALL", "PURGE_FINISHED", "");
                }catch(Exception e){
                    firePurgeEvent(PURGE_STATUS.PURGE_FAILED);

                    fireReactDownloadEvent("PURGE_ALL", "PURGE_FAILED", "");
                }
            }
        });

        // The purge thread runs at the highest thread priority.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.setName("purgeAllThread");
        thread.start();
    }

    // region getter for offline data

    public boolean isOfflineWithContent(Object obj){
        if (!isAuthenticated())
            return false;

        // Each content type is compared with equals against the user's matching offline list.
        if (obj instanceof SWAlbum) {
            // on vérifie si l'album est bien en offline ou pas
            if (mCurrentUser.getAlbumsOffline() != null)
                for (SWAlbum album : mCurrentUser.getAlbumsOffline()) {
                    if(album.equals(obj)){
                        return true;
                    }
                }
        } else if (obj instanceof SWTrackList) {
            // on vérifie si la playlist est bien en offline ou pas
            if (mCurrentUser.getTracklistsOffline() != null) {
                for (SWTrackList playlist : mCurrentUser.getTracklistsOffline()) {
                    if(playlist.equals(obj)){
                        return true;
                    }
                }
            }
        } else if (obj instanceof SWFavoriteTracks) {
            // on vérifie si c'est bien les fav tracks en offline ou pas
            if (userHasFavoriteTracksOffline()) {
                if (mCurrentUser.getFavoriteTracksOffline().equals(obj)) {
                    return true;
                }
            }
        } else if (obj instanceof SWCachedContent) {
            // on vérifie si le contenu en cache est bien en offline ou pas
            if (userHasCachedContentsOffline()) {
                for (SWCachedContent cachedContent : mCurrentUser.getCachedContentsOffline()) {
                    if (cachedContent.equals(obj)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean isOfflineAlbum(long albumId){
        if (!isAuthenticated())
            return false;

        // on vérifie si l'album est bien en offline ou pas
        if (mCurrentUser.getAlbumsOffline() != null)
            for (SWAlbum album : mCurrentUser.getAlbumsOffline()) {
                // Matched by id, not equals, unlike isOfflineWithContent.
                if (album.album_id == albumId)
                    return true;
            }

        return false;
    }

    public boolean isOfflineTracklist(long tracklistId){
        if (!isAuthenticated())
            return false;


        if (mCurrentUser.getTracklistsOffline() != null) {
            for (SWTrackList playlist : mCurrentUser.getTracklistsOffline()) {
                if (playlist.tracklist_id == tracklistId)
                    return true;
            }
        }

        return false;
    }

    public boolean isOfflineFavoriteTracks(){
        if (!isAuthenticated())
            return false;

        return userHasFavoriteTracksOffline();
    }

    public boolean isTrackOffline(long trackId) {
        // Checks the global map only, whatever user downloaded the track.
        if (mOfflineTracksList == null)
            return false;

        return mOfflineTracksList.get(trackId) != null;
    }

    /**
     *
     * Check if track is offline
     */
    public boolean isTrackOfflineWithUser(long trackId, String userSenderId, long contentId) {
        // "0" is the guest id passed by isTracksOffline, and a guest never has offline tracks.
        if (userSenderId.equals("0"))
            return false;

        if (mOfflineTracksList == null) {

            if (SWSdk.DEBUG) {
                SWLog.d("Tracklist null");
            }

            return false;
        }

        if (mOfflineTrackReferencesList == null || mOfflineTrackReferencesList.size() == 0) {
            SWLog.d("Tracklist ref null");
            return false;
        }

        // pour chaque track en localStorage on regarde si celle-ci correspond a la track recherchée
        for (int i = 0; i < mOfflineTrackReferencesList.size(); i++) {
            SWOfflineTrackReference reference = mOfflineTrackReferencesList.get(i);

            if (SWSdk.DEBUG) {
                SWLog.d("track id: " + trackId);
                SWLog.d("content id: " + contentId);
                SWLog.d("track id ref: " + reference.trackId);
                SWLog.d("Ref" + reference.toString());
            }

            // A null entry ends the scan with false even if a later entry would match.
            if (reference == null) {
                return false;
            }

            if (reference.trackId == trackId && reference.userId.equals(userSenderId)) {
                return true;
            }
        }

        return false;
    }

    public WritableArray isTracksOffline(ReadableArray tracksId) {
        // Null or empty input returns null rather than an empty array.
        if (tracksId == null || tracksId.size() == 0)
            return null;

        WritableArray trackIdToRemoveList = new WritableNativeArray();
        int sizeTrackReactList = tracksId.size();

        for (int i = 0; i < sizeTrackReactList; i++) {
            // Track ids are read and written back as int.
            long trackId = tracksId.getInt(i);
            // Guests are checked as user "0", which always gives false.
            String userSenderId = isAuthenticated() ? mCurrentUser.user_id : "0";

            if (isTrackOfflineWithUser(trackId, userSenderId, 0)) {
                trackIdToRemoveList.pushInt(tracksId.getInt(i));
            }
        }


        return trackIdToRemoveList;
    }

    public SWTrack getTrackOfflineWithTrackIdAndUserId(long trackId, String userId, long contentId){
        Map<Long, SWTrack> mapTracks = getListOfflineTracks();

        // An empty map returns null before the reference check.
        if(mapTracks == null || mapTracks.isEmpty())
            return null;

        if(!isTrackOfflineWithUser(trackId, userId, contentId))
            return null;

        return mapTracks.get(trackId);
    }

    public void setOfflineFormat(String format) {
        // Accepted in any letter case and stored as given, for example "HIGH"; anything else
        // becomes low.
        if (format.equalsIgnoreCase(OFFLINE_FORMAT_LOW) || format.equalsIgnoreCase(OFFLINE_FORMAT_MEDIUM) || format.equalsIgnoreCase(OFFLINE_FORMAT_HIGH)) {
            mCurrentUser.setOfflineFormat(format);
        } else {
            mCurrentUser.setOfflineFormat(OFFLINE_FORMAT_LOW);
        }

        // Needs a current user, since the format is set on it before saving.
        saveUserData();
    }

    public String getOfflineFormat() {
        if (mCurrentUser != null && mCurrentUser.getOfflineFormat() != null) {
            return mCurrentUser.getOfflineFormat();
        }

        // Without a user or a stored format, low is used.
        return OFFLINE_FORMAT_LOW;
    }

    public void setSynchronizationWithWIFI(boolean synchronizationWithWIFI) {
        if (mCurrentUser == null)
            return;

        mCurrentUser.setSynchronizationWithWIFI(synchronizationWithWIFI);
        saveUserData();
    }

    public boolean getSynchronizationWithWIFI() {
        if (mCurrentUser != null) {
            return mCurrentUser.getSynchronizationWithWIFI();
        }

        // Without a user, WIFI-only is assumed.
        return true;
    }

    public void setForceOffline(boolean forceOffline) {
        if (isAuthenticated() == false)
            return;

        mCurrentUser.setForceOffline(forceOffline);
        saveUserData();
    }

    public boolean getForceOffline() {
        if (isAuthenticated()) {
            return mCurrentUser.getForceOffline();
        }

        // Guests are never in forced offline mode.
        return false;
    }

    /**
     *
     * Get offline album by album id
     */
    public SWAlbum getOfflineAlbum(long albumId) {
        // Matched by id among the user's offline albums; a guest gets null.
        if (!isAuthenticated())
            return null;

        // on vérifie si l'album est bien en offline ou pas
        if (mCurrentUser.getAlbumsOffline() != null && mCurrentUser.getAlbumsOffline().size() > 0)
            for (SWAlbum album : mCurrentUser.getAlbumsOffline()) {
                if (album.album_id == albumId)
                    return album;
            }

        return null;
    }

    public List<SWAlbum> getAlbumsOffline() {
        if (!isAuthenticated())
            return null;

        // Returns the user's own list, not a copy.
        return mCurrentUser.getAlbumsOffline();
    }

    public SWTrackList getOfflineTracklist(long tracklistId) {
        if (!isAuthenticated())
            return null;

        if (mCurrentUser.getTracklistsOffline() != null && mCurrentUser.getTracklistsOffline().size() > 0) {
            for (SWTrackList playlist : mCurrentUser.getTracklistsOffline()) {
                if (playlist.tracklist_id == tracklistId) {
                    return playlist;
                }
            }
        }

        return null;
    }

    public List<SWTrackList> getTracklistsOffline() {
        if (!isAuthenticated())
            return null;

        return mCurrentUser.getTracklistsOffline();
    }

    public SWFavoriteTracks getOfflineFavoriteTracks() {
        if (!isAuthenticated())
            return null;

        return mCurrentUser.getFavoriteTracksOffline();
    }

    public @Nullable
    SWCachedContent getOfflineCachedContent(long contentId, @NonNull SWCachedContentCallType contentCallType, @Nullable Boolean isTemporary) {
        if (!isAuthenticated())
            return null;

        List<SWCachedContent> cachedContentsOffline = new CopyOnWriteArrayList<>();

        // null searches permanent then temporary entries; true and false pick one of the user's
        // lists.
        if (isTemporary == null) {   // null = get ALL
            cachedContentsOffline.addAll(mCurrentUser.getPermanentCachedContentOffline());
            cachedContentsOffline.addAll(mCurrentUser.getCachedContentsOffline());
        } else if (isTemporary) {    // TRUE = get Temporary Cache
            cachedContentsOffline = mCurrentUser.getCachedContentsOffline();
        } else {                    // FALSE = get Permanent Cache
            cachedContentsOffline = mCurrentUser.getPermanentCachedContentOffline();
        }

        // A probe built from the id and call type, matched with equals.
        SWCachedContent cachedContentToLookFor = new SWCachedContent(contentId, contentCallType);

        if (SWSdk.DEBUG) {
            SWLog.e("cachedContentToLookFor : " + contentId + " " + contentCallType);
            SWLog.e("user's cachedContentsOffline : " + cachedContentsOffline);
        }

        // An empty list gives null before the scan.
        if (cachedContentsOffline.size() <= 0) {return null;}

        for (SWCachedContent cachedContent : cachedContentsOffline) {
            if (SWSdk.DEBUG) {
                SWLog.e("cacheContent : " + cachedContent.getServiceId() + " " + cachedContent.getCallType() + " : result : " + cachedContent.equals(cachedContentToLookFor));
            }

            if (cachedContent.equals(cachedContentToLookFor))
                return cachedContent;
        }

        return null;
    }

    public @Nullable
    List<SWCachedContent> getOfflineCachedContents(@Nullable Boolean isTemporary) {
        if (!isAuthenticated())
            return null;

        if (SWSdk.DEBUG) {
            SWLog.e("getOfflineCachedContents");
        }

        List<SWCachedContent> offlineContent = new CopyOnWriteArrayList<>();

        // Only the null case builds a new combined list, permanent entries first.
        if (isTemporary == null) {   // null = get ALL
            if (SWSdk.DEBUG) {
                SWLog.e("Getting offline Content from Permanent and Temporary Cache");
            }
            offlineContent.addAll(mCurrentUser.getPermanentCachedContentOffline());
            offlineContent.addAll(mCurrentUser.getCachedContentsOffline());
        } else if (isTemporary) {    // TRUE = get Temporary Cache
            if (SWSdk.DEBUG) {
                SWLog.e("Getting offline Content from Temporary Cache");
            }
            // Returns the user's own list, so changes by the caller alter the user's data.
            offlineContent = mCurrentUser.getCachedContentsOffline();
        } else {                    // FALSE = get Permanent Cache
            if (SWSdk.DEBUG) {
                SWLog.e("Getting offline Content from Permanent Cache");
            }
            offlineContent = mCurrentUser.getPermanentCachedContentOffline();
        }

        if (SWSdk.DEBUG) {
            SWLog.e("Offline content : " + offlineContent);
        }

        return offlineContent;
    }

    public String getCoverOfflinePath(Long imageId, Class coverOfObjClass) {
        String path = null;

        SWOfflineCoverReference coverReference = getOfflineCoverReference(imageId, coverOfObjClass);

        Log.d("Marlo", "Trying to retrieve coverOffline " + coverReference);

        // An empty stored path counts as no cover.
        if (coverReference != null && !SWUtils.isStringEmpty(coverReference.coverFilePath)) {
            path = coverReference.coverFilePath;
        }

        return path;
    }

    /**
     *
     * Get track offline disk space
     * @return value in bytes
     */
    public long getTotalCacheDiskSpace() {
        long sizeTotal = 0;

        // Guests, marked by user id "0", have no cache size.
        if(mCurrentUser != null && !mCurrentUser.user_id.equals("0")) {
            if (mOfflineTrackReferencesList != null && mOfflineTrackReferencesList.size() > 0) {
                // Every reference of the current user adds its file size, so a track held by two
                // contents is counted twice.
                for (SWOfflineTrackReference tr : mOfflineTrackReferencesList) {
                    if (mCurrentUser.user_id.equals(tr.userId)) {
                        SWTrack t = getTrackOfflineWithTrackIdAndUserId(tr.trackId, tr.userId, tr.contentId);

                        // check t pas null au cas ou ...
                        if (t != null) {
                            // The file size is converted through its decimal string back to an int
                            // before being added.
                            sizeTotal += Integer.parseInt(String.valueOf((new File(t.localFilePath)).length()));
                        }
                    }
                }
            }
        }

        return sizeTotal;
    }

    public long getTotalCacheDiskSpaceWithMB() {
        // Integer division truncates: 3,500,000 bytes gives 3.
        return getTotalCacheDiskSpace() / (1024 * 1024);
    }

    public boolean isCoverOffline(Long coverId, Class coverOfObjClass) {
        // No cover map means no cover, without a lookup.
        if (mOfflineCoversList == null)
            return false;

        String coverPath = getCoverOfflinePath(coverId, coverOfObjClass);

        return (coverPath != null);
    }

    // endregion

    public String encryptString(String stringValue) throws Exception{
        // Uses the AESCrypter singleton directly, not the instance cached by init.
        return AESCrypter.getDefault().encrypt(stringValue);
    }

    public String decryptString(String stringValue) throws Exception{
        return AESCrypter.getDefault().decrypt(stringValue);
    }

    // region LOG

    public void logOfflineData() {
        // Prints only in debug builds and changes no state.
        if (SWSdk.DEBUG) {
            // on va print les data du user connecté
            if (mCurrentUser != null) {
                SWLog.d("\nUSER CONNECTED : \n" +
                        "================================================================================================================\n" +
                        "-> " + mCurrentUser.toString()
                );

                if (mCurrentUser.getAlbumsOffline() != null && mCurrentUser.getAlbumsOffline().size() > 0) {
                    SWLog.d("\n \n" +
                            "ALBUMS OFFLINE (" + mCurrentUser.getAlbumsOffline().size() + ") : \n" +
                            "================================================================================================================"
                    );

                    for (SWAlbum album : mCurrentUser.getAlbumsOffline()) {
                        SWLog.v("-> " + album.toString());
                    }
                } else {
                    SWLog.d("\n \n " +
                            "ALBUMS OFFLINE (0) : \n" +
                            "================================================================================================================\n" +
                            "-> EMPTY"
                    );
                }

                if (mCurrentUser.getTracklistsOffline() != null && mCurrentUser.getTracklistsOffline().size() > 0) {
                    SWLog.d("\n \n" +
                            "TRACKLISTS OFFLINE (" + mCurrentUser.getTracklistsOffline().size() + ") : \n" +
                            "================================================================================================================"
                    );

                    for (SWTrackList playlist : mCurrentUser.getTracklistsOffline()) {
                        SWLog.v("-> " + playlist.toString());

                        if (playlist.getTracks() == null) {
                            continue;
                        }

                        for (SWTrack t : playlist.getTracks()) {
                            SWLog.v("\t-> " + t.toString());
                        }
                    }
                } else {
                    SWLog.d("\n \n" +
                            "TRACKLISTS OFFLINE (0) : \n" +
                            "================================================================================================================\n" +
                            "-> EMPTY"
                    );
                }

                if (userHasFavoriteTracksOffline()) {
                    SWLog.d("\n \n" +
                            "FAVORITE TRACKS OFFLINE : \n" +
                            "================================================================================================================"
                    );

                    if (mCurrentUser.getFavoriteTracksOffline().getTracks() != null)
                        for (SWTrack t : mCurrentUser.getFavoriteTracksOffline().getTracks()) {
                            SWLog.v("\t-> " + t.toString());
                        }
                } else {
                    SWLog.d("\n \n" +
                            "FAVORITE TRACKS OFFLINE (0) : \n" +
                            "================================================================================================================\n" +
                            "-> EMPTY"
                    );
                }

                if (getListOfflineTracks() != null && getListOfflineTracks().size() > 0) {
                    SWLog.d("\n \n" +
                            "TRACKS OFFLINE (" + getListOfflineTracks().size() + ") : \n" +
                            "================================================================================================================"
                    );

                    for (Iterator<Map.Entry<Long, SWTrack>> it = getListOfflineTracks().entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<Long, SWTrack> entry = it.next();
                        SWLog.v("-> " + entry.getValue());
                    }
                } else {
                    SWLog.d("\n \n" +
                            "TRACKS OFFLINE (0) : \n" +
                            "================================================================================================================\n" +
                            "-> EMPTY"
                    );
                }

                if (mOfflineTrackReferencesList != null && mOfflineTrackReferencesList.size() > 0) {
                    SWLog.d("\n \n" +
                            "REF TRACKS (" + mOfflineTrackReferencesList.size() + ") : \n" +
                            "================================================================================================================"
                    );

                    for (int i = 0; i < mOfflineTrackReferencesList.size(); i++) {
                        SWLog.v("-> " + mOfflineTrackReferencesList.get(i).toString());
                    }
                } else {
                    SWLog.d("\n \n" +
                            "REF TRACKS (0) : \n" +
                            "================================================================================================================\n" +
                            "-> EMPTY"
                    );
                }

                if (mCurrentUser.getDownloadingQueue() != null && mCurrentUser.getDownloadingQueue().size() > 0) {
                    SWLog.d("\n \n" +
                            "QUEUE CONTENT (" + mCurrentUser.getDownloadingQueue().size() + ") : \n" +
                            "================================================================================================================"
                    );

                    for (Object obj : mCurrentUser.getDownloadingQueue()) {
                        SWLog.v("-> " + obj.toString());
                    }
                } else {
                    SWLog.d("\n \n" +
                            "QUEUE CONTENT (0) : \n" +
                            "================================================================================================================\n" +
                            "-> EMPTY"
                    );
                }

                if (!isDownloadingQueueEmpty()) {
                    SWLog.d("\n \n" +
                            "TRACK FROM EACH CONTENT IN QUEUE : \n" +
                            "================================================================================================================\n"
                    );

                    for (Object contentToDownload : mCurrentUser.getDownloadingQueue()) {
                        if (contentToDownload instanceof SWAlbum) {

                            for (SWTrack t : ((SWAlbum) contentToDownload).getTracks()) {
                                SWLog.v("-> Album n 0 :: Track title -> " + t.title);
                            }
                            SWLog.v(
                                    "----------------------------------------------------------------------------------------------------------------"
                            );
                        } else if (contentToDownload instanceof SWTrackList) {

                            for (SWTrack t : ((SWTrackList) contentToDownload).getTracks()) {
                                SWLog.v("-> Tracklist n 0 :: Track title -> " + t.title);
                            }
                            SWLog.v(
                                    "----------------------------------------------------------------------------------------------------------------"
                            );
                        } else if (contentToDownload instanceof SWFavoriteTracks) {

                            for (SWTrack t : ((SWFavoriteTracks) contentToDownload).getTracks()) {
                                SWLog.v("-> Favorite tracks n 0 :: Track title -> " + t.title);
                            }
                            SWLog.v(
                                    "----------------------------------------------------------------------------------------------------------------"
                            );
                        } else if (contentToDownload instanceof SWCachedContent) {

                            for (SWTrack t : ((SWCachedContent) contentToDownload).getTracks()) {
                                SWLog.v("-> CachedContent n 0 :: Track title -> " + t.title);
                            }
                            SWLog.v(
                                    "----------------------------------------------------------------------------------------------------------------"
                            );
                        }
                    }
                }

                if (mOfflineCoversList != null && mOfflineCoversList.size() > 0) {
                    SWLog.d("\n \n" +
                            "COVERS OFFLINE (" + mOfflineCoversList.size() + ") : \n" +
                            "================================================================================================================"
                    );

                    for (Iterator<Map.Entry<Long, SWOfflineCoverReference>> it = mOfflineCoversList.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<Long, SWOfflineCoverReference> entry = it.next();

                        SWLog.v("-> " + entry.getValue());
                    }
                } else {
                    SWLog.d("\n \n" +
                            "COVERS OFFLINE (0) : \n" +
                            "================================================================================================================\n" +
                            "-> EMPTY\n \n"
                    );
                }
            }
        }
    }

    // endregion

    public void freezeTrackListById(long trackListId)
    {
        // Needs a current user; the change is saved at once.
        mCurrentUser.freezeTracklistById(trackListId);
        saveUserData();
    }

    public void unFreezeTrackListById(long trackListId)
    {
        mCurrentUser.unFreezeTrackListById(trackListId);
        saveUserData();
    }

    public int getCountAvailableTracksForContent(SWCachedContent contentData)
    {
        int result = 0;
        // Without references the count is 0.
        if (mOfflineTrackReferencesList != null && mOfflineTrackReferencesList.size() > 0)
        {
            List<Long> trackIdTempList = new CopyOnWriteArrayList<>();
            for (SWTrack track : contentData.getTracks())
            {
                trackIdTempList.add(track.track_id);
            }
            if (!trackIdTempList.isEmpty())
            {
                for (SWOfflineTrackReference offlineTrackReferences : mOfflineTrackReferencesList)
                {
                    // A reference counts when its content id equals the service id, its track
                    // belongs to the content and the track is in the map. Example: 5 tracks with 3
                    // such references gives 3. The reference type is not checked.
                    if (offlineTrackReferences.contentId == contentData.getServiceId() && trackIdTempList.contains(( offlineTrackReferences.trackId )))
                    {
                        if (mOfflineTracksList != null && mOfflineTracksList.size() > 0 && mOfflineTracksList.containsKey(offlineTrackReferences.trackId))
                            result++;
                    }
                }
                if (SWSdk.DEBUG) SWLog.i("Number of offline tracks:  " + result);
            }
        }
        return result;
    }

    // -----------------------------------------------------------------------------------------------------
    //                                         Interface for React download event
    // -----------------------------------------------------------------------------------------------------

    public synchronized void registerReactDownloadEvent(ReactDownloadEvent callback)
    {
        Log.d("Dana", "Registering registerReactDownloadEvent");
        if (callback == null)
            return;
        // Pruning first keeps the duplicate check below from comparing with collected callbacks.
        cleanReactDownloadEvent();
        boolean isRef = false;
        for (WeakReference<ReactDownloadEvent> ref : mDownloadReactEventCallbacks)
        {
            // Identity comparison, so each callback object is registered once.
            if (ref.get() == callback)
                isRef = true;
        }
        if (!isRef) {
            Log.d("Dana", "Registering ReactDownloadEvent");
            mDownloadReactEventCallbacks.add(new WeakReference<>(callback));
        }
    }

    public synchronized void unregisterReactDownloadEvent(ReactDownloadEvent callback)
    {
        if (callback == null)
            return;
        try
        {
            List<WeakReference<ReactDownloadEvent>> temp = new CopyOnWriteArrayList<>();

            for (WeakReference<ReactDownloadEvent> ref : mDownloadReactEventCallbacks)
            {
                // Every reference holding this exact callback is removed.
                if (ref.get() == callback)
                    temp.add(ref);
            }
            mDownloadReactEventCallbacks.removeAll(temp);
        }
        catch (Exception e)
        {
            if (SWSdk.DEBUG)
                SWLog.e("Catch error in unregisterPlayerEvent: " + e.toString());
        }
    }

    private synchronized void cleanReactDownloadEvent()
    {
        try
        {
            List<WeakReference<ReactDownloadEvent>> temp = new CopyOnWriteArrayList<>();

            for (WeakReference<ReactDownloadEvent> ref : mDownloadReactEventCallbacks)
            {
                // Dead or null references are collected and removed in one step.
                if (ref == null || ref.get() == null)
                    temp.add(ref);
            }
            mDownloadReactEventCallbacks.removeAll(temp);
        }
        catch (Exception e)
        {
            SWLog.e("Catch error in unregisterDownloadEvent: " + e.toString());
        }
    }

    private void fireReactDownloadEvent(String event, String state, Object content)
    {
        Log.d("Dana", "Fire ReactDownloadEvent: " + event + "state :" + state + " content:" + content);
        // Dead callbacks are pruned before each dispatch.
        cleanReactDownloadEvent();
        if (mDownloadReactEventCallbacks == null || mDownloadReactEventCallbacks.size() == 0)
            return;
        // A null content sends nothing; the purge passes an empty string so its events still go
        // out.
        if (content == null)
            return;
        for (WeakReference<ReactDownloadEvent> ref : mDownloadReactEventCallbacks)
        {
            if (ref.get() == null)
            {
                if (SWSdk.DEBUG)
                    SWLog.w("The reference for listener download state is null");
                continue;
            }
            // Media objects are sent in their light event form, and anything else as given.
            if(content instanceof SWMedia)
            {
                ref.get().onDownloadEvent(event, state, ((SWMedia) content).getLightObjectForEvent());
            }
            else
            {
                ref.get().onDownloadEvent(event, state, content);
            }

        }
    }

    // -----------------------------------------------------------------------------------------------------
    //                                                   Stats
    // -----------------------------------------------------------------------------------------------------

    void addOfflineStats(JSONObject statsData)
    {
        // Created on the first stat when nothing was loaded from disk.
        if (mOfflineStatsList == null)
        {
            mOfflineStatsList = new ConcurrentHashMap<>();
        }

        // Needs a current user; stats are filed under its user_id.
        if (!mOfflineStatsList.containsKey(SWOfflineManager.getDefault().getCurrentUser().user_id))
        {
            mOfflineStatsList.put(SWOfflineManager.getDefault().getCurrentUser().user_id, new CopyOnWriteArrayList<String>());
        }

        try
        {
            mOfflineStatsList.get(SWOfflineManager.getDefault().getCurrentUser().user_id).add(statsData.toString());
        }
        catch (Exception e)
        {
            SWLog.e("addOfflineStats error : " + e.toString());
        }

        // Every single stat is written to disk right away.
        saveOfflineStatsData();
    }

    private synchronized void saveOfflineStatsData()
    {
        if (mOfflineStatsList == null)
            return;

        try
        {
            FileOutputStream fos = mContext.openFileOutput(FILE_OFFLINE_STATS, Context.MODE_PRIVATE);

            ObjectOutputStream of = new ObjectOutputStream(fos);

            // Protection against thread conflict ...
            ConcurrentHashMap<String, List<String>> saveList = new ConcurrentHashMap<>(mOfflineStatsList);
            of.writeObject(saveList);

            of.close();
            SWLog.d("addOfflineStats done : " + saveList.toString() + " " + FILE_OFFLINE_STATS);
        }
        catch (ConcurrentModificationException e)
        {
            SWLog.e(e.toString());
        }
        catch (Exception e)
        {
            SWLog.e("saveOfflineStatsData : " + e.toString());
        }
    }

    public void getAndSendOfflineStats()
    {
        // info : get and send stats are called only if we are not in offline mode.

        if (getNetworkState() == SWDownload.NETWORK_NO_CONNECTION)
            return;

        if (!isAuthenticated())
            return;

        if (mOfflineStatsList == null || mOfflineStatsList.size() == 0 || !mOfflineStatsList.containsKey(mCurrentUser.user_id))
            return;

        // Protection against thread conflict ...
        ConcurrentHashMap<String, List<String>> tempStatsList = new ConcurrentHashMap<>(mOfflineStatsList);

        final List<String> userStatsOffline;

        int nbInitialStats = tempStatsList.get(mCurrentUser.user_id).size();

        if (nbInitialStats == 0)
            return;

        // At most 100 stats are sent per request.
        if (nbInitialStats >= MAX_NUMBER_OF_OFFLINE_STATS_ITEMS_TO_SEND)
        {
            userStatsOffline = new ArrayList<>(tempStatsList.get(mCurrentUser.user_id).subList(0, MAX_NUMBER_OF_OFFLINE_STATS_ITEMS_TO_SEND));
        }
        else
        {
            userStatsOffline = new ArrayList<>(tempStatsList.get(mCurrentUser.user_id).subList(0, nbInitialStats));
        }

        if (userStatsOffline.size() == 0)
            return;

        JSONArray stats = new JSONArray();

        for (String stat : userStatsOffline)
        {
            if (SWSdk.DEBUG)
                SWLog.d("Stat parsed: " + stat);
            try
            {
                // A stored string that is not valid JSON is skipped, and it stays in the backlog.
                stats.put(new JSONObject(stat));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Nothing is sent when every string failed to parse.
        if (stats.length() == 0)
            return;

        if (SWSdk.DEBUG)
        {
            SWLog.d("=============================================================================================");
            SWLog.d("Nb stats to send: " + stats.length());
        }
        SWRequestFactory.stats(stats, new SWWebServiceResult<Boolean>()
        {
            @Override
            public void onResponse(Boolean isSuccess, String message, SWError error, Object otherValue)
            {
                if (error != null)
                {
                    SWLog.e("=============================================================================================");
                    SWLog.e("!!!!!!!!!!!!!!!!!!!!! stats error");
                    SWLog.e("=============================================================================================");
                }
                else
                {
                    // If the stats was successfully received, remove the list of the offline stats
                    if (isSuccess)
                    {
                        // On confirmed success the sent strings are removed and the next batch is
                        // sent.
                        SWOfflineManager.this.removeOfflineStats(userStatsOffline);
                    }
                }
            }
        }, REQUEST_TAG);
    }

    private void removeOfflineStats(List<String> userStatsOffline)
    {
        if (!isAuthenticated())
            return;

        if (mOfflineStatsList == null || mOfflineStatsList.size() == 0 || !mOfflineStatsList.containsKey(mCurrentUser.user_id))
            return;

        if (userStatsOffline == null || userStatsOffline.size() == 0)
            return;

        // removeAll drops every equal string, including duplicates of a sent stat that were not in
        // the batch.
        mOfflineStatsList.get(mCurrentUser.user_id).removeAll(userStatsOffline);

        // An emptied user entry is removed from the map.
        if (mOfflineStatsList.get(mCurrentUser.user_id).size() <= 0)
            mOfflineStatsList.remove(mCurrentUser.user_id);

        saveOfflineStatsData();

        // Calls back to send the next batch; the recursion stops when the backlog is empty.
        getAndSendOfflineStats();
    }

    /**
     * Constants of the download module (folder, content types, network and storage types)
     */
    public interface SWDownload {
        //Name of the folder that will contain the downloaded files
        String DOWNLOAD_FOLDER_NAME = "fr_selrarel_download_sdk";

        //Types of cached content
        String DOWNLOAD_REF_TRACKLIST = "TRACKLIST";
        /**
         * These match the content type strings used by addTrackOfflineReference.
         */
        String DOWNLOAD_REF_TOP_TRACKS = "TOP_TRACKS";
        String DOWNLOAD_REF_FAVORITE_TRACKS = "FAVORITE_TRACKS";
        String DOWNLOAD_REF_ALBUM = "ALBUM";
        String DOWNLOAD_REF_CACHED_CONTENT = "CACHED_CONTENT";

        /**
         * CURRENT_CONNECTION and getConnectivityStatus use these three values.
         */
        int NETWORK_NO_CONNECTION = 0;
        int NETWORK_WIFI_CONNECTION = 1;
        int NETWORK_MOBILE_CONNECTION = 2;

        /**
         * Returned by SWStorage checks; STORAGE_EXTERNAL is 0, the default of
         * mStoragePathToDownloadTrack.
         */
        int STORAGE_NOT_ENOUGH_SPACE = -1;
        int STORAGE_EXTERNAL = 0;
        int STORAGE_INTERNAL = 1;
    }

    /**
     * AsyncTask class used to download a track from its stream URL into a temp file,
     * which is then encrypted into the final file
     */
    private class SWTrackDownloadTask extends AsyncTask<String, Object, DOWNLOAD_STATUS> {

        @Override
        protected DOWNLOAD_STATUS doInBackground(String... param) {
            // A task cancelled before it started does nothing.
            if (isCancelled())
                return null;

            int count;
            String webStreamUrl = param[0];

            // Save the file content without encryption first
            if (!mHasBeenDestroyed) {
                if (canSynchronize()) {
                    try {
                        // Random generated name of the encrypted file
                        String tempCipherFileName = UUID.randomUUID().toString();

                        URL url = new URL(webStreamUrl);

                        // setFollowRedirects is static and applies to every HttpURLConnection in
                        // the process.
                        HttpURLConnection.setFollowRedirects(true);

                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        // Connect and read timeouts of 300,000 ms each.
                        conn.setConnectTimeout(5 * 60 * 1000); // 5 mins
                        conn.setReadTimeout(5 * 60 * 1000); // 5 mins

                        // getResponseCode opens the connection, so the content length below is
                        // known.
                        Log.d("Marlow", "conn responseCode:" + conn.getResponseCode());

                        // Get file size from the connection
                        mFileLength = conn.getContentLength();

                        // File folder
                        File folder = null;

                        // The plain temp file goes to external or internal storage; both use the
                        // same name, so each track overwrites the last one.
                        switch (SWStorage.canWriteInInternalStorage(mFileLength, false)) {
                            case SWDownload.STORAGE_EXTERNAL:

                                // Temp file in SDCard
                                mDecryptedFile = new File(SWSdk.getDefault().getContext().getExternalFilesDir(SWDownload.DOWNLOAD_FOLDER_NAME) + "/000ey7tn4fc");

                                break;
                            case SWDownload.STORAGE_INTERNAL:

                                //Create the temp directory
                                folder = SWSdk.getDefault().getContext().getFilesDir();

                                if (!folder.exists() || folder == null)
                                    folder.mkdir();

                                // Temp file in internal memory
                                mDecryptedFile = new File(folder, "000ey7tn4fc");

                                break;
                        }

                        // The temp file is opened and truncated before the storage check.
                        OutputStream output = new FileOutputStream(mDecryptedFile);

                        // This separate check also sets mStoragePathToDownloadTrack, which later
                        // decides where the encrypted file goes.
                        if (checkStorageAvailableBeforeDownload() == SWDownload.STORAGE_NOT_ENOUGH_SPACE) {
                            return DOWNLOAD_STATUS.DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE;
                        }

                        InputStream input = conn.getInputStream();

                        // Buffer used to download the file bytes by packets
                        byte data[] = new byte[4096];
                        long total = 0;

                        mHasDownloadedFileBeforeEncryption = false;

                        try {
                            while ((count = input.read(data, 0, 4096)) != -1) {

                                //Stop if the download has been canceled
                                if (mHasBeenDestroyed) {
                                    SWLog.e("The download track has been canceled !");
                                    output.close();

                                    mLastErrorDownloadTrack = new SWError(SWError.Errors.OFFLINE_DOWNLOAD_ERROR_CODE);

                                    return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                                }

                                // Download file bytes
                                output.write(data, 0, count);

                                total += count;

                                //Progress handling
                                if (mInitialSizeOfDownloadingQueue > 0) {
                                    mProgressTrack = (int) (total * 100 / mFileLength);

                                    int finishedTracks = mInitialSizeOfDownloadingQueue - mTracksToDownloadQueue.size();
                                    finishedTracks--;
                                    if (finishedTracks < 0) finishedTracks = 0;

                                    // Whole-content percent is finished tracks plus the current
                                    // track's share. With 4 tracks, 1 left in the queue and this
                                    // track at 50%, finishedTracks = 4 - 1 - 1 = 2, so
                                    // (2 * 100 + 50) / 4 = 62.
                                    mProgressContent = (finishedTracks * 100 + mProgressTrack) / mInitialSizeOfDownloadingQueue;

                                    //Dispatch Progress
                                    publishProgress(mCurrentDownloadTrack, mCurrentDownloadContent, mProgressTrack, mProgressContent);
                                }
                            }

                            output.close();
                            // From here sendDownloadError deletes the encrypted target on failure.
                            mHasDownloadedFileBeforeEncryption = true;

                            // Download the album cover if it is not available offline yet
                            if (mCurrentDownloadTrack != null && !isCoverOffline(mCurrentDownloadTrack.album.album_id, SWAlbum.class))
                                downloadCoverForMediaInOffline(mCurrentDownloadTrack);

                            // Prepare the file that will receive the encrypted bytes
                            switch (mStoragePathToDownloadTrack) {
                                case SWDownload.STORAGE_EXTERNAL:
                                    mEncryptedFile = new File(SWSdk.getDefault().getContext().getExternalFilesDir(SWDownload.DOWNLOAD_FOLDER_NAME) + "/" + tempCipherFileName);
                                    mEncryptedFileOutputStream = new FileOutputStream(mEncryptedFile);
                                    break;
                                case SWDownload.STORAGE_INTERNAL:
                                    File filesDir = SWSdk.getDefault().getContext().getFilesDir();

                                    if (!filesDir.exists() || filesDir == null)
                                        filesDir.mkdir();

                                    mEncryptedFile = new File(filesDir, tempCipherFileName);
                                    // openFileOutput only accepts a plain file name inside the files directory
                                    mEncryptedFileOutputStream = SWSdk.getDefault().getContext().openFileOutput(mEncryptedFile.getName(), Context.MODE_PRIVATE);
                                    break;
                            }
                        } catch (FileNotFoundException e) {
                            mLastErrorDownloadTrack = new SWError(e);
                            return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                        } catch (UnknownHostException e) {
                            mLastErrorDownloadTrack = new SWError(e);
                            return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                        } catch (SocketException e) {
                            // A socket failure is the only case reported as a lost network; it
                            // aborts the content.
                            return DOWNLOAD_STATUS.DOWNLOAD_NETWORK_LOST;
                        } catch (Exception e) {
                            // Every other failure is an IO error for this track, and the thread
                            // goes on to the next one.
                            mLastErrorDownloadTrack = new SWError(e);
                            return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                        }finally {
                            output.close();
                        }

                    } catch (FileNotFoundException e) {
                        mLastErrorDownloadTrack = new SWError(e);
                        return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                    } catch (UnknownHostException e) {
                        mLastErrorDownloadTrack = new SWError(e);
                        return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                    } catch (SocketException e) {
                        return DOWNLOAD_STATUS.DOWNLOAD_NETWORK_LOST;
                    } catch (Exception e) {
                        mLastErrorDownloadTrack = new SWError(e);
                        return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
                    }
                } else {
                    // Refused by canSynchronize, for example WIFI-only on mobile data; this aborts
                    // the content.
                    return DOWNLOAD_STATUS.DOWNLOAD_BAD_SYNCHRONIZATION;
                }

                // Success means the plain file is written; encryption happens in onPostExecute.
                if (!mHasBeenDestroyed) {
                    return DOWNLOAD_STATUS.DOWNLOAD_SUCCESS;
                } else {
                    SWLog.e("The download has been cancelled, so don't need to do encryption");

                    //The download has been cancelled, so delete the file
                    deleteTempFile(mDecryptedFile);

                    return DOWNLOAD_STATUS.DOWNLOAD_SUCCESS;
                }
            } else {
                SWLog.e("DL HAS BEEN CANCELED BEFORE DOWNLOADING FILE BYTES !!!!");
                // Cancelled before any byte was fetched.
                return DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //Initialize main looper handler
            if (mHandler == null)
                mHandler = new Handler(Looper.getMainLooper());
        }

        /**
         * Method that receives the progress update (sent by the "this.publishProgress(....)" calls)
         *
         * @param progressDownload the progress : [0] the current SWTrack to download, [1] the current SWContent related, [2] the percent progress of the current SWTrack to download, [3] the percent progress of the SWContent to download
         */
        @Override
        protected void onProgressUpdate(final Object... progressDownload) {
            // AsyncTask already delivers this on the main thread; it is posted once more through
            // mHandler.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int progressTrack = 0;
                        int progressContent = 0;
                        // Values come in publishProgress order: track, content, track percent,
                        // content percent.
                        if (progressDownload != null && progressDownload.length > 3) {
                            progressTrack = (int) progressDownload[2];
                            progressContent = (int) progressDownload[3];
                        }

                        // Logs only in debug, at 0, 25, 50, 75 and 100 %, once per value, and only
                        // for cached content.
                        if (SWSdk.DEBUG && mCurrentDownloadTrack != null && mLastTrackProgress != progressTrack && (progressTrack % 25 == 0)) {
                            mLastTrackProgress = progressTrack;

                            if (mCurrentDownloadContent != null && mCurrentDownloadContent instanceof SWCachedContent) {
                                String downloadType = "";
                                if (((SWCachedContent) mCurrentDownloadContent).isTemporaryCached)
                                    downloadType = "temporaire";
                                else if (!((SWCachedContent) mCurrentDownloadContent).isTemporaryCached)
                                    downloadType = "permanent";

                                SWLog.v("Download in progress : \"" + mCurrentDownloadTrack.title + "\" (content " + downloadType + " : " + ((SWCachedContent) mCurrentDownloadContent).getServiceId() + ") : " + progressTrack + "%");
                            }
                        }
                    }
                });
            }
        }

        @Override
        protected void onCancelled() {
            // A task cancelled by a newer downloadTrack call ends here instead of onPostExecute,
            // so its result never reaches the switch below.
            super.onCancelled();

            Log.d("Marlow", "ReactDownloadEvent TRACK CANCELLED");
        }

        @Override
        protected void onPostExecute(DOWNLOAD_STATUS result) {
            switch (result) {
                // A lost network marks the content as failed and aborts it; stopDownload raises
                // the cancel flag, which releases the waiting thread.
                case DOWNLOAD_NETWORK_LOST:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    //Abort current download content when the exception is raised (if current content is multi-tracks)
                    abortCurrentDownloadingContent(result);

                    break;
                // Only marks the content as failed.
                case DOWNLOAD_IDLE:
                case DOWNLOAD_WS_ERROR:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    break;
                // An IO error is reported to listeners and ends this track through
                // sendDownloadError; the thread goes on with the next track.
                case DOWNLOAD_IO_ERROR:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    sendDownloadError(mLastErrorDownloadTrack, DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR);

                    fireReactDownloadEvent("DOWNLOAD_TRACK", "DOWNLOAD_FAILED", mCurrentDownloadTrack);

                    break;
                // A refused synchronisation aborts the content like a lost network.
                case DOWNLOAD_BAD_SYNCHRONIZATION:
                    mCurrentContentDownloadFailed = true;
                    try {
                        mCurrentContentFailedReference = (SWMedia) mCurrentDownloadContent;
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }

                    abortCurrentDownloadingContent(result);

                    break;
                case DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE:
                    SWLog.e("ERROR DOWNLOAD CONTENT, NOT ENOUGH SPACE");
                    mCurrentContentDownloadFailed = true;
                    mCurrentContentFailedReference = mCurrentDownloadContent instanceof SWMedia ? (SWMedia) mCurrentDownloadContent : null;
                    final SWError storageError = new SWError(SWError.Errors.STORAGE_IS_FULL_CODE);
                    // The storage error event is posted to run after this callback returns.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            fireDownloadErrorEvent(storageError, mCurrentDownloadTrack, mCurrentDownloadContent, mLastDownloadStatus);
                        }
                    });

                    // Stops the current download; when one is running, the cancel flag ends the
                    // thread's wait.
                    stopDownload(false);
                    break;
                case DOWNLOAD_SUCCESS:
                    // The track-finished events go out before encryption, and are suppressed when
                    // the content was cancelled by removal.
                    if (!contentDownloadHasBeenCanceled) {
                        fireDownloadTrackEvent(mCurrentDownloadTrack, mCurrentDownloadContent, DOWNLOAD_STATUS.DOWNLOAD_FINISHED_WITH_SUCCESS);
                        fireReactDownloadEvent("DOWNLOAD_TRACK", "DOWNLOAD_FINISHED", mCurrentDownloadTrack);
                    }

                    if (SWSdk.DEBUG)
                        SWLog.i("SUCCESS DOWNLOAD FILE, NOW GO TO ENCRYPT");

                    // Encryption and saving run on their own thread, so the main thread is not
                    // blocked.
                    Thread encryptThread = new Thread(new Runnable() {

                        byte[] encryptionBuffer;

                        @Override
                        public void run() {
                            // Set by doInBackground on the success path before this thread starts.
                            final String fileName = mEncryptedFile.getAbsolutePath();

                            try {
                                mDecryptedFileInputStream = new FileInputStream(mDecryptedFile);

                                mStartTimeEncryption = System.currentTimeMillis();

                                //Buffer that stores the bytes to encrypt
                                encryptionBuffer = new byte[10000];

                                //Encryption execution
                                int cursor = 0;
                                while (true) {
                                    // A cancel during encryption marks the content as failed and
                                    // stops the loop.
                                    if (mHasBeenDestroyed) {
                                        mErrorWhileDownloadContent = true;
                                        SWLog.e("Encryption aborted !");
                                        break;
                                    }

                                    int bytesRead = mDecryptedFileInputStream.read(encryptionBuffer, 0, encryptionBuffer.length);

                                    if (bytesRead != -1) {
                                        //Encrypt the block in place
                                        mAESCrypter.encrypt(cursor, encryptionBuffer, 0, bytesRead);

                                        cursor++;

                                        mEncryptedFileOutputStream.write(encryptionBuffer, 0, bytesRead);
                                    }

                                    if (bytesRead == -1) {
                                        break;
                                    }
                                }

                                mEncryptedFileOutputStream.close();

                                if (SWSdk.DEBUG) {
                                    long encryptDiff = System.currentTimeMillis() - mStartTimeEncryption;
                                    SWLog.bench("TIME ENCRYPTION EXECUTION : " + encryptDiff + " ms");
                                }

                                // Log encrypted file for the track to download
                                if (SWSdk.DEBUG && mCurrentDownloadTrack != null)
                                    SWLog.i("==> DOWNLOAD TRACK RESULT (" + (mTracksToDownloadQueue.size() + 1) + "/" + mInitialSizeOfDownloadingQueue + ") : " + fileName + " for " + mCurrentDownloadTrack.toString());

                                if (fileName == null) {
                                    mErrorWhileDownloadContent = true;

                                    switch (mLastDownloadStatus) {
                                        case DOWNLOAD_NETWORK_LOST:
                                        case DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE:
                                        case DOWNLOAD_BAD_SYNCHRONIZATION:
                                            abortCurrentDownloadingContent(mLastDownloadStatus);
                                            return;
                                    }

                                } else {
                                    // After a cancel the partly written encrypted file is deleted.
                                    if (mHasBeenDestroyed) {
                                        //Delete if a file exist from the last track treated (mid-downloading file)
                                        File encryptionFile = new File(fileName);
                                        if (encryptionFile.exists()) {
                                            encryptionFile.delete();
                                            if (SWSdk.DEBUG)
                                                SWLog.i("!!!!!!!!!!!! The last track file written has been deleted !");
                                        }
                                    }
                                }

                                // Returns without marking the track finished; the cancel flag
                                // already ends the download thread's wait.
                                if (mHasBeenDestroyed)
                                    return;

                                if (SWUtils.isStringEmpty(fileName))
                                    return;


                                // Type and id of the current content form the reference stored
                                // with the track.
                                String contentType = SWModelUtils.getSWDownloadType(mCurrentDownloadContent);

                                long serviceId = SWModelUtils.getContentId(mCurrentDownloadContent);

                                //Save the downloaded track
                                if (mCurrentDownloadTrack != null)
                                    saveDownloadedTrack(String.valueOf(mCurrentDownloadTrack.track_id), fileName, mCurrentDownloadTrack, contentType, serviceId);

                                //Save the access on SD Card for user (in Android/data folder)
                                if (mStoragePathToDownloadTrack == SWDownload.STORAGE_EXTERNAL) {
                                    saveAccessToSdCardForUser();
                                }

                                if (mDecryptedFileInputStream != null) {
                                    try {
                                        mDecryptedFileInputStream.close();
                                    } catch (IOException e) {
                                        SWLog.e(e.toString());
                                    }
                                }

                                //Delete the unencrypted temp file
                                if (mDecryptedFile != null) {
                                    // The plain temp file is deleted once the encrypted copy is
                                    // saved.
                                    mDecryptedFile.delete();
                                }
                            } catch (IOException e) {
                                // The track ends with an IO error, so the next track can start.
                                if (SWSdk.DEBUG) {
                                    SWLog.e("Encrypt thread error : " + e);
                                    e.printStackTrace();
                                }
                                // sendDownloadError marks the track finished, so the download
                                // thread moves to the next track.
                                sendDownloadError(new SWError(e), DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR);
                                return;
                            }

                            if (mEncryptedFileOutputStream != null) {
                                try {
                                    mEncryptedFileOutputStream.close();
                                } catch (IOException e) {
                                    // Error closing the encrypted file stream
                                }
                            }

                            // Track download and encryption are finished. Set last, as the next
                            // track reuses the streams and the temp file cleaned up above.
                            mDownloadTrackFinished = true;
                        }
                    });

                    // The encrypt thread runs at the highest thread priority.
                    encryptThread.setPriority(Thread.MAX_PRIORITY);

                    encryptThread.setName("encryptThread");
                    encryptThread.start();
                    break;
            }
        }
    }
}
