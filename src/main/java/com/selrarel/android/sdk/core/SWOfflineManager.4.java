package com.selrarel.android.sdk.core;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.core.task.CoverDownloadTask;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWMedia;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWModelUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"ConstantConditions", "ForLoopReplaceableByForEach", "StatementWithEmptyBody", "WeakerAccess", "unused"})
public class SWOfflineManager {

    public static ConcurrentHashMap<Long, SWOfflineCoverReference> mOfflineCoversList;
    private Object mCurrentDownloadContent;
    private SWTrack mCurrentDownloadTrack;
    private SWUser mCurrentUser;
    private File mEncryptedFile;
    private DOWNLOAD_STATUS mLastDownloadStatus;
    private List<SWUser> mUserList;
    private boolean mMustDispatchError = false;
    private boolean mDownloading = false;
    private boolean mHasDownloadedFileBeforeEncryption = false;

    private CopyOnWriteArrayList<JSONObject> downloadHistoryList;
    private boolean mDownloadTrackFinished;
    public boolean mErrorWhileDownloadContent;
    private boolean mHasBeenDestroyed;
    private int mStoragePathToDownloadTrack;

    private Boolean mCurrentTrackHasToBeRemoved;
    private Boolean contentDownloadHasBeenCanceled;
    private Boolean mCurrentContentDownloadFailed;
    private SWMedia mCurrentContentFailedReference;
    private int mFileLength;
    private int mInitialSizeOfDownloadingQueue;
    @NonNull
    private LinkedBlockingDeque<SWTrack> mTracksToDownloadQueue;

    public enum DOWNLOAD_STATUS {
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

    // An unauthenticated user counts as having an empty queue.
    private boolean isDownloadingTracksQueueEmpty() {
        if (!isAuthenticated())
            return true;
        return mTracksToDownloadQueue.size() == 0;
    }

    private Handler mHandler;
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

        // Favorites count when the object is non-null, even if it holds no tracks.
        return mCurrentUser.getFavoriteTracksOffline() != null;
    }

    public void downloadCoverForMediaInOffline (@Nullable SWMedia mediaToDownload) {
        Log.d("Fanny", "Downloading cover for media:" + mediaToDownload.getId()+"("+mediaToDownload.getClass()+")");
        Log.d("Fanny", "mOfflineCoversList: " + mOfflineCoversList);
        // A track's cover is looked up as an album cover.
        Class<?> coverType = mediaToDownload.getClass();
        if (mediaToDownload instanceof SWTrack) {
            coverType = SWAlbum.class;

        }
        // A download starts only when no cover reference with this id and type is stored.
        if (mediaToDownload != null && getOfflineCoverReference(mediaToDownload.getId(), coverType) == null) {
            // Same rule for covers: a pending cover task is cancelled before a new one starts.
            if (coverDownloadTask != null && coverDownloadTask.isCancelled() == false) {
                coverDownloadTask.cancel(true);
            }
            coverDownloadTask = new CoverDownloadTask().execute(mediaToDownload);
        }
    }

    private void downloadCoverInOffline(@NonNull final Object contentToDownload) {
        SWModelUtils.getFormattedDownloadCoverURL(contentToDownload);
        if (contentToDownload instanceof SWMedia) {
            downloadCoverForMediaInOffline((SWMedia)contentToDownload);
        }
    }

    @Nullable
    protected SWOfflineCoverReference getOfflineCoverReference(@Nullable Long contentId, Class type) {
        Log.d("Fanny", "Looking for cover for contentId " + contentId + " and type " + type);
        // Returns null when the map is null, the id is null or no reference is stored.
        if ( mOfflineCoversList != null && contentId != null && mOfflineCoversList.values().isEmpty() == false) {
            Log.d("Fanny", "mOfflineCoversList=" + SWOfflineManager.mOfflineCoversList.values());
            for (SWOfflineCoverReference coverreference : SWOfflineManager.mOfflineCoversList.values()) {
                // Both the cover name and the type's canonical name must match; the first match is
                // returned.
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
        if (mOfflineCoversList != null && coverName != null) {
            SWOfflineCoverReference coverToRemove = null;
            for (SWOfflineCoverReference coverreference : mOfflineCoversList.values()) {
                if (coverreference.coverName.equals(coverName) && coverreference.type.getCanonicalName().equals(type.getCanonicalName())) {
                    coverToRemove = coverreference;
                    break;
                }
            }
            // The entry is removed only if its file exists. A reference whose file is missing
            // stays in the map and false is returned.
            if (coverToRemove != null) {
                File file = new File(coverToRemove.coverFilePath);
                if (file.exists()) {
                    Log.d("Fanny", "coverToRemove:" + coverToRemove);
                    // remove(key, value) drops the entry only if it is keyed by coverName and
                    // still maps to this reference. The file is deleted and true returned either
                    // way.
                    mOfflineCoversList.remove(coverToRemove.coverName, coverToRemove);
                    Log.d("Fanny", "mOfflineCoversList:" + mOfflineCoversList);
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
        // Only the first entry equal to contentOld is replaced, in place. Nothing is added when it
        // is absent. contentNew is cast to contentOld's type, so a different type throws
        // ClassCastException.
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
            // Favorite tracks are a single object, replaced only when equal to contentOld.
            if (userHasFavoriteTracksOffline() && (mCurrentUser.getFavoriteTracksOffline().equals(contentOld))) {
                // object exists we have to replace it
                SWFavoriteTracks replaceByContent = (SWFavoriteTracks)contentNew;
                mCurrentUser.setFavoriteTracksOffline(replaceByContent);
            }
        }
        else if (contentOld instanceof SWCachedContent) {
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
        // TextUtils.equals treats two null ids as equal, so a current user and a user to update
        // that both lack an id pass this check.
        if (mCurrentUser == null || !TextUtils.equals(mCurrentUser.user_id, usertoUpdate.user_id)) {
            //the usertoUpdate is different from the mCurrentUser, no need to update them!
            return;
        }
        // The fields are assigned before the JSON is parsed, so a JSONException leaves them
        // updated while json and the saved data keep the old values.
        mCurrentUser.access_token = usertoUpdate.access_token;
        mCurrentUser.refresh_token = usertoUpdate.refresh_token;
        mCurrentUser.token_type = usertoUpdate.token_type;
        mCurrentUser.expires_in = usertoUpdate.expires_in;
        mCurrentUser.subscription = usertoUpdate.subscription;
        mCurrentUser.socket_channel = usertoUpdate.socket_channel;
        JSONObject json;
        try {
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
            // The partly filled object is still added to the history.
            SWLog.e(e.toString());
        }
        downloadHistoryList.add(jsonObject);
    }

    private CopyOnWriteArrayList<JSONObject> getDownloadHistory() {
        return downloadHistoryList;
    }

    private void resetDownloadHistory() {
        // A new list is assigned rather than the old one cleared, so a list already returned by
        // getDownloadHistory keeps its entries.
        downloadHistoryList = new CopyOnWriteArrayList<JSONObject>();
    }

    // Cancels pending requests tagged "SWOfflineManager" and returns to idle. mDownloading, the
    // current user and the user list are left untouched.
    private void reset() {
        SWRequestFactory.cancelRequestWithTag("SWOfflineManager");
        mTracksToDownloadQueue = new LinkedBlockingDeque<SWTrack>();
        mCurrentDownloadContent = null;
        mCurrentDownloadTrack = null;
        mLastDownloadStatus = DOWNLOAD_STATUS.DOWNLOAD_IDLE;
        mHasBeenDestroyed = false;
        mHasDownloadedFileBeforeEncryption = false;
        mDownloadTrackFinished = true;
        mErrorWhileDownloadContent = false;
        mInitialSizeOfDownloadingQueue = 0;
    }

    /**
     * @param dispatchError true if need to inform user
     */
    private void stopDownload(boolean dispatchError) {
        // While a download runs, only the destroyed flag is raised and the worker loop leaves its
        // wait. Otherwise state is reset at once and user data saved. The queue is synchronized in
        // both cases.
        if (mDownloading) {
            mMustDispatchError = dispatchError;
            // Stop downloading thread if it is in progress
            mHasBeenDestroyed = true;
        } else {
            reset();
            saveUserData();
        }
        synchronizeDownloadingQueue();
    }

    public void setTracksToDownloadQueue(@NonNull List<SWTrack> tracks) {
        // The deque copies the list, so later changes to tracks do not reach the queue. A null
        // element makes the deque constructor throw NullPointerException. The initial size is kept
        // and polling does not change it, e.g. 5 tracks keeps 5 while the queue drains to 0.
        mTracksToDownloadQueue = new LinkedBlockingDeque<SWTrack>(tracks);
        mInitialSizeOfDownloadingQueue = mTracksToDownloadQueue.size();
    }

    private void downloadContentTracksInOffline(@NonNull final Object contentToDownload,
                                                @NonNull List<SWTrack> tracks) {
        if (contentToDownload == null) return;
        mCurrentDownloadContent = contentToDownload;
        setTracksToDownloadQueue(tracks);
        // With an empty track list no thread starts, no event is fired and operationFinished is
        // never called.
        if (mTracksToDownloadQueue.size() > 0) {
            threadToDownload = new Thread(new Runnable() {
                @Override
                public void run() {
                    fireDownloadEvent(contentToDownload, DOWNLOAD_STATUS.DOWNLOAD_STARTED);
                    fireReactDownloadEvent("DOWNLOAD_CONTENT", "DOWNLOAD_CONTENT_STARTED", mCurrentDownloadContent);
                    // The queue is read through the field on every pass, so a queue replaced by
                    // reset() or setTracksToDownloadQueue is picked up here.
                    while (mTracksToDownloadQueue.size() > 0) {
                        mCurrentDownloadTrack = mTracksToDownloadQueue.pollFirst();
                        if (contentToDownload instanceof SWTrackList) {
                            // Each track is stamped with the tracklist id and title before its
                            // download, so downloadTrack receives tracklist_id as the playlist id.
                            mCurrentDownloadTrack.setTracklist_id(((SWTrackList)contentToDownload).tracklist_id);
                            mCurrentDownloadTrack.setTracklist_title(((SWTrackList)contentToDownload).title);
                        }
                        mDownloadTrackFinished = false;
                        boolean trackDownloadStarted = false;
                        // Waits until the current track download is over, or stops on a blocking error
                        while (mDownloadTrackFinished == false
                                && mHasBeenDestroyed == false) {
                            synchronized (this) {
                                // The wait goes on only while not destroyed and either no error is
                                // recorded or the last status is none of network lost, not enough
                                // space or bad synchronization. A WS or IO error alone does not
                                // end it. Once a blocking status is recorded with the error flag,
                                // each remaining track is polled and skipped without a download.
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
                                    // The download is started once per track. Later passes only
                                    // spin until mDownloadTrackFinished is set, for example by
                                    // sendDownloadError.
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
                                    // continue re-checks the outer condition. Reaching the break
                                    // means destruction or a blocking error ended the wait.
                                    continue;
                                }
                            }
                            break;
                        }
                        if (SWSdk.DEBUG) {
                            SWLog.i("Track download is over. Finished:" + mDownloadTrackFinished + " Destroyed:" + mHasBeenDestroyed + " Track:" + mCurrentDownloadTrack);
                        }
                        // Cleared after each track so the wait for the next polled track is not
                        // cut short.
                        if (mHasBeenDestroyed) {
                            mHasBeenDestroyed = false;
                        }

                        if (mCurrentTrackHasToBeRemoved) {
                            deleteOfflineTrack(mCurrentDownloadTrack);
                            mCurrentTrackHasToBeRemoved = false;
                        }
                    }
                    if (SWSdk.DEBUG) {
                        SWLog.i("Thread over.");
                    }
                    // A failure is checked before a cancel and is always reported as
                    // DOWNLOAD_NETWORK_LOST. Both flags are cleared afterwards so the next content
                    // starts fresh.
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
                    // operationFinished runs on the handler's thread. With no handler, deQueue and
                    // the history reset are not reached for this content.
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
    private AsyncTask coverDownloadTask, SWTrackDownloadTask;
    private Thread threadToDownload;


    public void downloadTrack(long trackID, Long playlistID) {
        String endpoint = SWConfigManager.getInstance().getEndpoint("download");
        // The endpoint is a format string taking the track id, then the user's offline format.
        String url = String.format(endpoint, trackID, SWOfflineManager.getDefault().getCurrentUser().getOfflineFormat());
        String accessToken = SWOfflineManager.getDefault().getCurrentUser().access_token;
        // Parameters are appended with "&", so the formatted endpoint must already hold a query
        // string.
        url += "&" + "authorization=" + accessToken;
        if (playlistID != null) {
            url += "&" + "playlist_id=" +playlistID;
        }
        url = "https://" + SWRequestFactory.getWsBaseURL() + url;
        // The token is masked before logging.
        Log.d("Fanny", "downloadTrack url:" + url.replace("authorization=" + accessToken, "authorization=***"));
        // Only one track task runs at a time; an unfinished previous one is cancelled first.
        if (SWTrackDownloadTask != null && SWTrackDownloadTask.isCancelled() == false) {
            SWTrackDownloadTask.cancel(true);
        }
        SWTrackDownloadTask = new SWTrackDownloadTask().execute(url);
    }

    private void abortCurrentDownloadingContent(DOWNLOAD_STATUS status) {
        // The status is stored before stopDownload runs, since when no download is running
        // stopDownload resets it to DOWNLOAD_IDLE.
        mLastDownloadStatus = status;
        SWLog.e("\n \n<== DOWNLOAD ABORTED - This content couldn't be downloaded completely because an error has occurred while download (network lost or strorage full or bad synchro mode), so the content will be downloaded next time\n \n");
        stopDownload(true);
        deQueue(mLastDownloadStatus);
    }

    private void operationFinished() {
        // mErrorWhileDownloadContent is set by sendDownloadError, so the last status recorded
        // there is the one dequeued.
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
            deQueue(DOWNLOAD_STATUS.DOWNLOAD_SUCCESS);
        }
        // History is cleared after each content, whatever the outcome.
        resetDownloadHistory();
    }

    private void sendDownloadError(SWError error, DOWNLOAD_STATUS status) {
        SWLog.e("DOWNLOAD TRACK ERROR (Exception) : " + error);
        mLastDownloadStatus = status;
        // The temporary file is deleted only once a file was written before encryption.
        if (mHasDownloadedFileBeforeEncryption) {
            deleteTempFile(mEncryptedFile);
        }
        fireDownloadErrorEvent(error, mCurrentDownloadTrack, mCurrentDownloadContent, status);
        // Marking the track finished lets the worker loop leave its wait and poll the next track.
        mErrorWhileDownloadContent = true;
        mDownloadTrackFinished = true;
    }

    private int checkStorageAvailableBeforeDownload() {
        int remainingCapacity = SWStorage.checkStorage(mFileLength, true);
        // Only -1, 0 and 1 are stored as the storage path. Any other result leaves the previous
        // value but is still returned.
        switch (remainingCapacity) {
            case -1:
            case 0:
            case 1:
                mStoragePathToDownloadTrack = remainingCapacity;
                break;
            default:
        }
        return remainingCapacity;
    }

    private void deleteTempFile(File file) {
        if (file != null) {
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
        // The key is the prefix followed by the user id, and the value is the user id again.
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
}
