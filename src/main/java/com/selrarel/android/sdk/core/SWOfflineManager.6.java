package com.selrarel.android.sdk.core;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableNativeArray;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.core.cache.models.SWCachedContentCallType;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the current user's offline state: downloaded tracks keyed by track id, references tying
 * each track to the user who downloaded it, and offline covers. Lookups go through the user's
 * offline albums, tracklists, favorites and cached contents.
 */
public class SWOfflineManager {

    /**
     * Static, so the covers map is shared by every instance of this class.
     */
    public static ConcurrentHashMap<Long, SWOfflineCoverReference> mOfflineCoversList;
    private SWUser mCurrentUser;
    /**
     * One entry per downloaded track and user. The same track id can appear once for each user.
     */
    private List<SWOfflineTrackReference> mOfflineTrackReferencesList;
    /**
     * Keyed by track id, with no user, so a track held by several users is stored once.
     */
    private ConcurrentHashMap<Long, SWTrack> mOfflineTracksList;
    private boolean mDownloading = false;

    public enum PURGE_STATUS {
        PURGE_STARTED,
        PURGE_FINISHED,
        PURGE_FAILED
    }

    /**
     * The lock covers only creating and starting the worker thread, so the method returns before
     * the purge has run, and two calls can still start two purges that overlap. Progress is
     * reported only through the purge and React events.
     */
    public synchronized void purgeAll() {
        Handler handler = new Handler();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Each status is sent twice, to native purge listeners and to the React side,
                    // with the same status and an empty payload.
                    firePurgeEvent(PURGE_STATUS.PURGE_STARTED);
                    fireReactDownloadEvent("PURGE_ALL", "PURGE_STARTED", "");

                    final long startPurgeTime = System.currentTimeMillis();

                    // si c'était entrain de télécharger, arrêt
                    if(mDownloading){
                        cancelCurrentContentDownload();
                    }

                    // on vide la queue de téléchargement
                    mCurrentUser.getDownloadingQueue().clear();

                    // on parcourt les albums si y en a pour delete les fichiers, image et données
                    if (mCurrentUser.getAlbumsOffline() != null && mCurrentUser.getAlbumsOffline().size() > 0) {
                        for (SWAlbum album : mCurrentUser.getAlbumsOffline()) {
                            deleteTracksFromContent(album);

                            removeOfflineCover(album.album_id, SWTrackList.class);
                            // Cover data is saved after each item, so covers removed so far stay
                            // persisted even if a later item makes the purge fail.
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
                        // The user's reference is cleared before deleting, and the local variable
                        // keeps the object alive for deletion. After this line
                        // userHasFavoriteTracksOffline reports false even if deletion then throws.
                        mCurrentUser.setFavoriteTracksOffline(null);
                        deleteTracksFromContent(favorite);
                    }

                    // cached content
                    if (userHasCachedContentsOffline()) {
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

        // Set to maximum priority so the purge gets scheduling preference over other app threads
        // while it deletes files.
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.setName("purgeAllThread");
        thread.start();
    }

    // region getter for offline data

    public boolean isOfflineWithContent(Object obj){
        // Not signed in means nothing counts as offline. Each type is matched with its own equals,
        // and types other than the four listed always return false.
        if (!isAuthenticated())
            return false;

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

    /**
     * Looks only at the track map, with no user check. A track downloaded by another user on this
     * device still counts as offline.
     */
    public boolean isTrackOffline(long trackId) {
        if (mOfflineTracksList == null)
            return false;

        return mOfflineTracksList.get(trackId) != null;
    }

    /**
     *
     * Check if track is offline
     */
    public boolean isTrackOfflineWithUser(long trackId, String userSenderId, long contentId) {
        // A user id of "0" means no signed-in user, which is what isTracksOffline passes when not
        // authenticated. A null userSenderId throws here.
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
            SWOfflineTrackReference track = mOfflineTrackReferencesList.get(i);

            if (SWSdk.DEBUG) {
                SWLog.d("track id: " + trackId);
                SWLog.d("content id: " + contentId);
                SWLog.d("track id ref: " + track.trackId);
                SWLog.d("Ref" + track.toString());
            }

            if (track == null) {
                return false;
            }

            // Only the track id and the owning user are matched. contentId is used for logging
            // alone, so one reference matches the track whatever content it came from.
            if (track.trackId == trackId && track.userId.equals(userSenderId)) {
                return true;
            }
        }

        return false;
    }

    public WritableArray isTracksOffline(ReadableArray tracksId) {
        // Returns null for null or empty input, but an empty array when none of the given ids is
        // offline.
        if (tracksId == null || tracksId.size() == 0)
            return null;

        WritableArray trackIdToRemoveList = new WritableNativeArray();
        int sizeTrackReactList = tracksId.size();

        for (int i = 0; i < sizeTrackReactList; i++) {
            // Ids come from the bridge as int and are widened to long for the lookup. Matching ids
            // are pushed back as int.
            long trackId = tracksId.getInt(i);
            String userSenderId = isAuthenticated() ? mCurrentUser.user_id : "0";

            if (isTrackOfflineWithUser(trackId, userSenderId, 0)) {
                trackIdToRemoveList.pushInt(tracksId.getInt(i));
            }
        }


        return trackIdToRemoveList;
    }

    public SWTrack getTrackOfflineWithTrackIdAndUserId(long trackId, String userId, long contentId){
        Map<Long, SWTrack> mapTracks = getListOfflineTracks();

        if(mapTracks == null || mapTracks.isEmpty())
            return null;

        // A track must be both in the track map and referenced for this user. Either one alone
        // returns null.
        if(!isTrackOfflineWithUser(trackId, userId, contentId))
            return null;

        return mapTracks.get(trackId);
    }

    public void setOfflineFormat(String format) {
        // Case is ignored when checking, but the value is stored as passed, so "HIGH" is kept as
        // "HIGH". Anything else, including an empty string, falls back to "low". A null format or
        // no current user throws.
        if (format.equalsIgnoreCase("low") || format.equalsIgnoreCase("medium") || format.equalsIgnoreCase("high")) {
            mCurrentUser.setOfflineFormat(format);
        } else {
            mCurrentUser.setOfflineFormat("low");
        }

        saveUserData();
    }

    /**
     * "low" is the default when there is no user or no stored format, matching the fallback in
     * setOfflineFormat.
     */
    public String getOfflineFormat() {
        if (mCurrentUser != null && mCurrentUser.getOfflineFormat() != null) {
            return mCurrentUser.getOfflineFormat();
        }

        return "low";
    }

    /**
     * Needs only a user object, not authentication, unlike setForceOffline which also returns
     * early for an unauthenticated user.
     */
    public void setSynchronizationWithWIFI(boolean synchronizationWithWIFI) {
        if (mCurrentUser == null)
            return;

        mCurrentUser.setSynchronizationWithWIFI(synchronizationWithWIFI);
        saveUserData();
    }

    /**
     * Without a user this reports true, so Wi-Fi-only sync is assumed by default.
     */
    public boolean getSynchronizationWithWIFI() {
        if (mCurrentUser != null) {
            return mCurrentUser.getSynchronizationWithWIFI();
        }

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

        return false;
    }

    /**
     *
     * Get offline album by album id
     */
    public SWAlbum getOfflineAlbum(long albumId) {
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

        // isTemporary is three-state. null searches permanent and then temporary content in a new
        // combined list, so a permanent match wins. true or false searches only that one list.
        if (isTemporary == null) {   // null = get ALL
            cachedContentsOffline.addAll(mCurrentUser.getPermanentCachedContentOffline());
            cachedContentsOffline.addAll(mCurrentUser.getCachedContentsOffline());
        } else if (isTemporary) {    // TRUE = get Temporary Cache
            cachedContentsOffline = mCurrentUser.getCachedContentsOffline();
        } else {                    // FALSE = get Permanent Cache
            cachedContentsOffline = mCurrentUser.getPermanentCachedContentOffline();
        }

        // Matching uses SWCachedContent.equals against a probe built from the id and call type, so
        // equals must compare those two fields.
        SWCachedContent cachedContentToLookFor = new SWCachedContent(contentId, contentCallType);

        if (SWSdk.DEBUG) {
            SWLog.e("cachedContentToLookFor : " + contentId + " " + contentCallType);
            SWLog.e("user's cachedContentsOffline : " + cachedContentsOffline);
        }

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

        // Only the null case builds a new list. For true or false the caller gets whatever list
        // the user getter returns.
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

    /**
     * Returns null when there is no reference for this id and class, or when its stored path is
     * empty. Callers test for null, as isCoverOffline does.
     */
    public String getCoverOfflinePath(Long imageId, Class coverOfObjClass) {
        String path = null;

        SWOfflineCoverReference coverReference = getOfflineCoverReference(imageId, coverOfObjClass);

        Log.d("Marlo", "Trying to retrieve coverOffline " + coverReference);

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

        // The "0" id marks no signed-in user, and then the total stays 0.
        if(mCurrentUser != null && !mCurrentUser.user_id.equals("0")) {
            if (mOfflineTrackReferencesList != null && mOfflineTrackReferencesList.size() > 0) {
                for (SWOfflineTrackReference tr : mOfflineTrackReferencesList) {
                    if (mCurrentUser.user_id.equals(tr.userId)) {
                        SWTrack t = getTrackOfflineWithTrackIdAndUserId(tr.trackId, tr.userId, tr.contentId);

                        // check t pas null au cas ou ...
                        if (t != null) {
                            sizeTotal += Integer.parseInt(String.valueOf((new File(t.localFilePath)).length()));
                        }
                    }
                }
            }
        }

        return sizeTotal;
    }

    public long getTotalCacheDiskSpaceWithMB() {
        // Integer division truncates to whole MiB. For example, 5,767,168 bytes (5.5 MiB) gives 5.
        return getTotalCacheDiskSpace() / (1024 * 1024);
    }

    public boolean isCoverOffline(Long coverId, Class coverOfObjClass) {
        // Without a covers map there is nothing to look up, so no cover counts as offline.
        if (mOfflineCoversList == null)
            return false;

        String coverPath = getCoverOfflinePath(coverId, coverOfObjClass);

        return (coverPath != null);
    }

    // endregion

    public String encryptString(String stringValue) throws Exception{
        // Both directions use the same default crypter, so a string from encryptString reads back
        // through decryptString.
        return AESCrypter.getDefault().encrypt(stringValue);
    }

    public String decryptString(String stringValue) throws Exception{
        return AESCrypter.getDefault().decrypt(stringValue);
    }

    // region LOG

    public void logOfflineData() {
        // Logs only in debug builds and only when a user is set, so release builds skip the whole
        // dump.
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

}
