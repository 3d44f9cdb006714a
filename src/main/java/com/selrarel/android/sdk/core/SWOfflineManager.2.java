package com.selrarel.android.sdk.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTopTracks;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWModelUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Keeps the signed-in user, the known users, downloaded tracks, their per-content references and
 * covers, each serialized with Java object streams into its own app-private file. Each file is
 * read back with a cast, so a save must write the same collection class the load expects.
 */
@SuppressWarnings("ConstantConditions")
public class SWOfflineManager {
    public static Context mContext;
    public static ConcurrentHashMap<Long, SWOfflineCoverReference> mOfflineCoversList;

    // Contenu multimédia sauvegardé sur le téléphone
    private List<SWUser> mUserList;
    private SWUser mCurrentUser;
    private ConcurrentHashMap<Long, SWTrack> mOfflineTracksList;
    private List<SWOfflineTrackReference> mOfflineTrackReferencesList;

    private Thread threadToDownload;

    // Statut pour suivre l'état de synchronisation
    private boolean mDownloading = false;
    private Boolean mCurrentTrackHasToBeRemoved;
    // Objets en cours de téléchargement
    private SWTrack mCurrentDownloadTrack;
    private Object mCurrentDownloadContent;
    private SWAlbum mCurrentAlbumToBeRemoved;
    private SWTrackList mCurrentTracklistToBeRemoved;

    /**
     * REMOVE_STARTED is fired before the file is touched. REMOVE_FINISHED is fired only when the
     * local file was actually deleted.
     */
    public enum REMOVE_STATUS {
        REMOVE_STARTED,
        REMOVE_FINISHED
    }

    public enum DOWNLOAD_STATUS {
        DOWNLOAD_STARTED, DOWNLOAD_IDLE, DOWNLOAD_SUCCESS, DOWNLOAD_NETWORK_LOST,
        DOWNLOAD_STOPPED_IN_PROGRESS, DOWNLOAD_STORAGE_NOT_ENOUGH_SPACE, DOWNLOAD_WS_ERROR, DOWNLOAD_IO_ERROR,
        DOWNLOAD_BAD_SYNCHRONIZATION, DOWNLOAD_DOWNLOADING, DOWNLOAD_FINISHED_WITH_SUCCESS, DOWNLOAD_FINISHED_WITH_ERRORS,
        DOWNLOAD_ALREADY_OFFLINE
    }

    /**
     * Reads the current user first and then the user list. Each read fails on its own: an error is
     * logged and that field is left as it was.
     */
    private void initialiseUserData() {
        Log.i("OfflineManager", "Init user data");
        ObjectInputStream useri = null;
        try {
            FileInputStream fIn;
            // Init user
            fIn = mContext.openFileInput("FILE_USER.sw");
            if (fIn != null) {
                useri = new ObjectInputStream(fIn);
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
            FileInputStream fIn = mContext.openFileInput("FILE_USERS.sw");
            if (fIn != null) {
                useri = new ObjectInputStream(fIn);
                // The cast checks the runtime class, so this file must hold a
                // CopyOnWriteArrayList, which is what addUser builds. Any other list class fails
                // the cast and is only logged.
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
            // A missing or unreadable file is logged and leaves mOfflineTracksList null.
            // saveDownloadedTrack creates the map lazily when it is needed.
            fIn = mContext.openFileInput("FILE_TRACKS_DOWNLOADED.sw");
            if (fIn != null) {
                is = new ObjectInputStream(fIn);
                mOfflineTracksList = ((ConcurrentHashMap<Long, SWTrack>) is.readObject());
                is.close();
            }
        } catch (Exception e) {
            SWLog.e(e.toString());
        }
    }

    private void initialiseReferencesData() {
        FileInputStream fIn;
        ObjectInputStream is = null;
        try {
            fIn = mContext.openFileInput("FILE_REFERENCES_DOWNLOADS.sw");
            if (fIn != null) {
                is = new ObjectInputStream(fIn);
                mOfflineTrackReferencesList = ((List<SWOfflineTrackReference>) is.readObject());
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
            fIn = mContext.openFileInput("FILE_COVERS_DOWNLOADED.sw");
            if (fIn != null) {
                is = new ObjectInputStream(fIn);
                // The static cover map is replaced as a whole by what was stored. saveCoversData
                // always writes a ConcurrentHashMap so that this cast holds.
                mOfflineCoversList = ((ConcurrentHashMap<Long, SWOfflineCoverReference>) is.readObject());
                is.close();
            }
        } catch (Exception e) {
            SWLog.e(e.toString());
        }
    }

    /**
     * With no current user, neither file is written, even when a user list exists.
     */
    private synchronized void saveUserData() {
        // Si pas d'utilisateur , pas de sauvegarde
        if (mCurrentUser == null) {
            return;
        }
        try {
            if (SWSdk.DEBUG) {
                SWLog.e("saveUserData currentUser");
            }
            FileOutputStream fileOut = mContext.openFileOutput("FILE_USER.sw", Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(mCurrentUser);
            out.close();
        } catch (Exception e) {
            SWLog.e("saveUserData error : " + e.toString());
        }
        // Si pas de liste d'utilisateurs, pas de sauvegarde
        if (mUserList == null) {
            return;
        }
        try {
            FileOutputStream fileOut = mContext.openFileOutput("FILE_USERS.sw", Context.MODE_PRIVATE);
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
            FileOutputStream fileOut = mContext.openFileOutput("FILE_TRACKS_DOWNLOADED.sw", Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            // Writes a snapshot copy rather than the live map. This keeps the stored class a
            // ConcurrentHashMap, matching the cast in initialiseOfflineTrackData.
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
            FileOutputStream fileOut = mContext.openFileOutput("FILE_REFERENCES_DOWNLOADS.sw", Context.MODE_PRIVATE);
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            // Copies into a CopyOnWriteArrayList whatever list type is live. The loader only needs
            // a List.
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
            FileOutputStream fileOut = mContext.openFileOutput("FILE_COVERS_DOWNLOADED.sw", Context.MODE_PRIVATE);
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
    private void saveDownloadedTrack(String contentId, String contentGodClass, SWTrack track, String contentType, long referenceContentId) {
        // A track that finishes after the download was stopped or cancelled is not recorded.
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
        // If the track is already stored offline, the existing entry is kept and reused, so its
        // local data is not rebuilt.
        SWTrack trackOffline = mOfflineTracksList.get(track.track_id);
        if (trackOffline == null) {
            trackOffline = new SWTrack(contentId, contentGodClass, track);
        }
        mOfflineTracksList.put(trackOffline.track_id, trackOffline);

        // Needs a current user. The reference is written to disk here, and the track map is saved
        // right after.
        addTrackOfflineReference(trackOffline.track_id, referenceContentId, contentType, mCurrentUser.user_id);
        saveTrackData();
    }

    /**
     * Only the flag in memory changes. It reaches the user file on the next saveUserData.
     */
    protected void setNotAuthenticatedMode() {
        if (mCurrentUser != null) {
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

        // Network state 0 is treated as having no connection.
        if (!isAuthenticated() || getDefault().getNetworkState() == 0) {
            return;
        }

        if (SWSdk.DEBUG) {
            SWLog.i("synchronizeDownloadingQueue " + mCurrentUser.getDownloadingQueue());
        }

        final LinkedBlockingDeque<Object> downloadingQueue = mCurrentUser.getDownloadingQueue();

        // If there are no other content to download
        if (downloadingQueue.size() == 0) {
            if (SWSdk.DEBUG) {
                SWLog.i("> No other content to download.");
            }
            // Update if there are as many auto download as we can in permanentCache
            if (getNetworkState() != 0) {
                // An empty queue gets a chance to be refilled from the user's waiting and
                // frozen-cache lists before the method gives up.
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
            // Only peeks at the head. The content leaves the queue through
            // deleteFromDownloadingQueue once it is handled.
            firstContentInDownloadingQueue = downloadingQueue.getFirst();
        }
        if (SWSdk.DEBUG) {
            SWLog.v("First content in downloading queue " + firstContentInDownloadingQueue);
        }

        // Skips the head when it equals the content already being downloaded, so that repeated
        // calls do not restart it.
        if (firstContentInDownloadingQueue != null &&
                (mCurrentDownloadContent == null || !mCurrentDownloadContent.equals(firstContentInDownloadingQueue))) {
            // Start Track caching for this content to download
            downloadCoverAndTracksForContent(firstContentInDownloadingQueue);
        }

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
            // Tracks already stored for another content are not downloaded again. They only get a
            // reference for this content and an ALREADY_OFFLINE event.
            if (isTrackOffline(track.track_id)) {
                if (SWSdk.DEBUG) {
                    SWLog.i("ReactDownloadEvent This track (" + track.track_id + " - " + track.title + " ) is already in offline, so no need to download it again");
                }
                addTrackOfflineReference(track.track_id, content, mCurrentUser.user_id);
                addDownloadHistory(track.track_id, SWModelUtils.getContentId(content), SWModelUtils.getContentTag(content), "This track is already in offline, so no need to download it again");
                // Fire download event for this track
                Log.d("Noemi", "DOWNLOAD FINISHED fireEvent !!!!!!");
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
            if (canSynchronize()) {
                // Set running to true
                if (!mDownloading || !threadToDownload.isAlive()) {
                    mDownloading = true;
                    if (content instanceof SWTrackList) {
                        // Track lists take their own cover path. Every other content type goes
                        // through downloadCoverInOffline.
                        downloadCoverForMediaInOffline((SWTrackList) content);
                    } else {
                        downloadCoverInOffline(content);
                    }
                    // Synchronize tracks to download for this content
                    downloadContentTracksInOffline(content, listTracksToDownload);
                } else {
                    // A download is already running, so this content becomes current and its
                    // tracks are handed to the running queue.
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
            // Every track was either already offline or lacked rights, so the content counts as
            // finished and leaves the queue.
            Log.d("downloadC&TForContent", "This content has been added in offline but no need to download any track");
            fireReactDownloadEvent("DOWNLOAD_CONTENT", "DOWNLOAD_CONTENT_FINISHED", content);

            // Remove this content from downloading queue
            deleteFromDownloadingQueue(content, false);
        }
    }

    private void addTrackOfflineReference(long trackId, long contentId,
                                          String contentType, String userId) {

        if (mOfflineTrackReferencesList == null) {
            mOfflineTrackReferencesList = new CopyOnWriteArrayList<>();
        }

        SWOfflineTrackReference reference = new SWOfflineTrackReference(trackId, contentId, contentType, userId);

        // References are deduplicated. The file is rewritten only when a new reference is actually
        // added.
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

        String contentGodClass = "";

        // Maps the content class to the type tag stored in the reference. Content of any other
        // class gets no reference at all.
        if (content instanceof SWAlbum) {
            contentGodClass = "ALBUM";
        } else if (content instanceof SWTrackList) {
            contentGodClass = "TRACKLIST";
        } else if (content instanceof SWFavoriteTracks) {
            contentGodClass = "FAVORITE_TRACKS";
        } else if (content instanceof SWTopTracks) {
            contentGodClass = "TOP_TRACKS";
        } else if (content instanceof SWCachedContent) {
            contentGodClass = "CACHED_CONTENT";
        } else {
            return;
        }

        addTrackOfflineReference(trackId, contentId, contentGodClass, userId);

    }


    /**
     * Add a specific User to the ManagerList
     */
    public void addUser(SWUser user) {
        if (user == null) {
            return;
        }

        // With no known users, the given user becomes both the only list entry and the current
        // user.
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
            int i = 0;
            // Iterating a CopyOnWriteArrayList uses a snapshot, so calling set(i, …) inside the
            // loop throws no ConcurrentModificationException. The index i is counted by hand for
            // that call.
            for (SWUser userItem : mUserList) {
                // Users are matched by a non-empty user_id. A stored entry with an empty id never
                // matches.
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
                    user.getDownloadingQueue().addAll(userItem.getDownloadingQueue());
                    user.setOfflineFormat(userItem.getOfflineFormat());
                    user.setSynchronizationWithWIFI(userItem.getSynchronizationWithWIFI());
                    user.setForceOffline(userItem.getForceOffline());

                    setCurrentUser(user);

                    existingUser = true;
                    // Replaces the stored entry with the new object, which now carries the old
                    // entry's offline state.
                    mUserList.set(i, user);
                    break;
                }
                i++;
            }
            // J'ajoute mon nouveau user
            if (!existingUser) {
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

        if (track != null && track.album != null) {
            // The album cover is removed and the covers file is saved before the null check. A
            // null track still fires REMOVE_STARTED.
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

        if (mOfflineTracksList != null) {
            trackOffline = mOfflineTracksList.get(track.track_id);
            if (trackOffline != null && mOfflineTracksList.size() > 0) {
                // A track missing from the map leaves trackOffline null. The file step below then
                // ends in the NullPointerException catch, so no REMOVE_FINISHED or reference
                // cleanup happens.
                mOfflineTracksList.remove(trackOffline.track_id);
            }
        }

        // Remove file
        try {
            File fTemp = new File(trackOffline.localFilePath);
            // REMOVE_FINISHED for the track is reported only when File.delete returns true.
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

                // Reference cleanup and the saves of the user, track and reference files happen
                // only while a track list or album removal is pending.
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
}
