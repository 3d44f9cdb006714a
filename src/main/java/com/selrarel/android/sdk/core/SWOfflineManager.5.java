package com.selrarel.android.sdk.core;

import android.support.annotation.NonNull;
import android.util.Log;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTopTracks;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.interfaces.SWDownloadEvent;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;
import com.selrarel.android.sdk.tools.SWLog;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Offline add, delete and synchronisation operations for albums, tracklists,
 * favourite tracks, top tracks and cached content.
 */
public class SWOfflineManager {

    /**
     * current connection detected.
     */
    private static int CURRENT_CONNECTION = 2;
    private SWAlbum mCurrentAlbumToBeRemoved;
    private SWTrack mCurrentDownloadTrack;
    private SWTrackList mCurrentTracklistToBeRemoved;
    private SWUser mCurrentUser;
    private List<WeakReference<SWDownloadEvent>> mDownloadEventCallbacks;
    /**
     * Set when deleting content whose track is currently downloading; it marks that track for
     * removal after the download stops.
     */
    private Boolean mCurrentTrackHasToBeRemoved;
    /**
     * Once true, deletes skip firing REMOVE_FINISHED.
     */
    private Boolean contentDownloadHasBeenCanceled;
    @NonNull
    private LinkedBlockingDeque<SWTrack> mTracksToDownloadQueue;

    /**
     * REMOVE_STARTED fires before any queue change; REMOVE_FINISHED fires after the delete unless
     * it was deferred.
     */
    public enum REMOVE_STATUS {
        REMOVE_STARTED, REMOVE_FINISHED
    }

    /**
     * Reads the static value, so every instance reports the same state.
     */
    public int getNetworkState() {
        return CURRENT_CONNECTION;
    }

    /**
     * Gate for every public add, delete and sync call: a missing user, or any exception while
     * reading the flag, counts as not authenticated.
     */
    boolean isAuthenticated() {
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
        // cleanDownloadEvent runs before the duplicate scan, so the scan works on the list after
        // that call.
        cleanDownloadEvent();
        for ( WeakReference<SWDownloadEvent> callback : mDownloadEventCallbacks ) {
            // Listeners are compared by identity, so a distinct but equal listener is still
            // registered.
            if ( callback.get() == pEvent ) {
                return;
            }
        }
        // A weak reference is stored, so registration does not keep the listener reachable.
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
            // Matches are collected first and removed after the scan, so the list is not changed
            // while the for-each loop iterates it.
            List<WeakReference<SWDownloadEvent>> toremove = new CopyOnWriteArrayList<>();

            for ( WeakReference<SWDownloadEvent> callback : mDownloadEventCallbacks ) {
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
        SWRequestFactory.getAlbumForOfflineSynchronization( pAlbumID, new SWWebServiceResult<SWAlbum>() {

            @Override
            public void onResponse(SWAlbum pContentResult, String pRawDatas, SWError pError, Object pResponse_metadatas) {
                if ( pError != null ) {
                    SWLog.e( pError.toString() );
                } else {
                    if ( pContentResult == null ) {
                        return;
                    }
                    // The album is recorded offline and queued, the user data saved, and only then
                    // is the queue synchronised, so the queue sees the new entry.
                    mCurrentUser.addContentInOffline( pContentResult );
                    mCurrentUser.addContentToDownloadingQueue( pContentResult );
                    saveUserData();
                    synchronizeDownloadingQueue();
                }
            }
        }, "SWOfflineManager" );
        // true means only that the request was issued; the album is added later in onResponse, and
        // errors there are just logged.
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
        // The single-argument form always asks for metadata.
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
                    // The tracklist path fires the in-queue event before the content is recorded,
                    // so listeners hear of it before the save.
                    fireReactDownloadEvent( "DOWNLOAD_CONTENT", "DOWNLOAD_CONTENT_INQUEUE", pContentResult );
                    mCurrentUser.addContentInOffline( pContentResult );
                    mCurrentUser.addContentToDownloadingQueue( pContentResult );
                    saveUserData();
                    synchronizeDownloadingQueue();
                }
            }
        }, "SWOfflineManager" );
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
                    // When the user has no offline favourites yet, addTrack on the null list
                    // throws and the catch installs the new one-track list instead, so the first
                    // favourite starts the list.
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
                    // The queued item holds only the new track. All three data sets are saved
                    // before the queue is synchronised.
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();
                    synchronizeDownloadingQueue();
                } else {
                    SWLog.e( pError.toString() );
                }
            }
        }, "SWOfflineManager" );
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
            mCurrentUser.addContentInOffline( pCachedContent );
            saveUserData();
            synchronizeDownloadingQueue();
            return true;
        }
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

            // Favourite sync is two steps: delete what disappeared online, then adopt and queue
            // the online list.
            @Override
            public void onResponse(SWFavoriteTracks pFavoriteTracks, String pRawDatas, SWError pError, Object pResponse_metadatas) {
                if ( pError != null ) {
                    SWLog.e( pError.toString() );
                } else {
                    if ( pFavoriteTracks != null ){
                        Log.d("SyncFavTracks", "Online : "+pFavoriteTracks.toString());
                    }

                    // Saved favourites are reconciled against the online list by id. With saved
                    // {1, 2, 3} and online {2, 3, 4}, track 1 is deleted, then {2, 3, 4} replaces
                    // the saved list and is queued.
                    SWFavoriteTracks savedFavoriteTracks = mCurrentUser.getFavoriteTracksOffline();

                    if ( savedFavoriteTracks != null ) {
                        // Suppression des favoris supprimes sur Online
                        if (savedFavoriteTracks.getTracks() != null ) {
                            for ( SWTrack savedFavoriteTrack : savedFavoriteTracks.getTracks() ) {
                                boolean isDeletedTrack = true;
                                // When the online list has no tracks, every saved favourite counts
                                // as deleted.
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
                                    SWFavoriteTracks tmpFavoriteTracks = new SWFavoriteTracks( list );
                                    // Each stale track is wrapped alone in a favourites list, so
                                    // deleteTracksFromContent receives one track at a time.
                                    deleteTracksFromContent( tmpFavoriteTracks );
                                }
                            }
                            saveUserData();
                            saveTrackData();
                            saveReferencesData();
                        }
                    }

                    // The online list replaces the saved one only after the stale tracks are
                    // deleted, since the loop above iterates the saved list.
                    mCurrentUser.setFavoriteTracksOffline(pFavoriteTracks);
                    mCurrentUser.addContentToDownloadingQueue(pFavoriteTracks);
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();
                    synchronizeDownloadingQueue();
                }
            }
        }, "SWOfflineManager" );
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
                                    deleteTracksFromContent( tmpTopTracks );
                                }
                            }
                            saveUserData();
                            saveTrackData();
                            saveReferencesData();
                        }
                    }
                    // Unlike the favourites path, the saved top tracks are not replaced with the
                    // online ones here; the online list is only queued after stale entries are
                    // deleted.
                    mCurrentUser.addContentToDownloadingQueue( pTopTracks );
                    saveUserData();
                    saveTrackData();
                    saveReferencesData();
                    synchronizeDownloadingQueue();
                } else {
                    SWLog.e( pError.toString() );
                }
            }
        }, "SWOfflineManager" );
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
            // The queue is synchronised before the album list is searched.
            synchronizeDownloadingQueue();
            int idx = 0;
            for ( SWAlbum localAlbum : mCurrentUser.getAlbumsOffline() ) {
                if ( localAlbum.album_id == pAlbumID ) {
                    SWAlbum localAlbumToDelete = mCurrentUser.getAlbumsOffline().get( idx );
                    fireRemoveEvent( localAlbumToDelete, REMOVE_STATUS.REMOVE_STARTED );
                    fireReactDownloadEvent("REMOVE_CONTENT", "REMOVE_CONTENT_STARTED", localAlbumToDelete );

                    if ( !isDownloadingQueueEmpty() ) {
                        Log.d( "Jordan", "DownloadingQueue is not empty" );
                        // The head of the user's downloading queue is treated as the content being
                        // downloaded, so the download is stopped only when that head is this
                        // album.
                        if ( mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWAlbum ) {
                            if ( localAlbumToDelete.equals( mCurrentUser.getDownloadingQueue().peekFirst() ) ) {
                                // The download is stopped before the album leaves the queue, so
                                // the running item is not removed while still in progress.
                                stopDownload( false );
                            }
                        }
                    }

                    deleteFromDownloadingQueue( localAlbumToDelete, true );
                    // Removal by index is followed by an immediate return, so the for-each loop
                    // never continues over the changed list.
                    mCurrentUser.getAlbumsOffline().remove( idx );

                    // If the track being downloaded belongs to this album, removal is deferred.
                    // The flags and mCurrentAlbumToBeRemoved record it, and REMOVE_FINISHED is not
                    // fired here.
                    if ( mCurrentDownloadTrack != null ) {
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
                    // REMOVE_FINISHED is fired only when the deletion did not cancel a running
                    // content download.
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
                        // The deleted tracklist's tracks are also dropped from the per-track
                        // queue, so none of them is fetched after the tracklist is gone.
                        mTracksToDownloadQueue.removeAll( localTracklistToDelete.getTracks() );
                    }

                    // Same deferral as for albums: a tracklist owning the track being downloaded
                    // is kept in mCurrentTracklistToBeRemoved and its REMOVE_FINISHED is held
                    // back.
                    if ( mCurrentDownloadTrack != null ) {
                        if ( localTracklistToDelete.getTracks().contains( mCurrentDownloadTrack ) ) {
                            Log.d( "Jordan", "mCurrentDownloadTrack belongs to track to delete" );
                            mCurrentTrackHasToBeRemoved = true;
                            contentDownloadHasBeenCanceled = true;
                            mCurrentTracklistToBeRemoved = localTracklistToDelete;
                        }
                    }
                    Log.d( "Jordan", "Delete tracklist: " + mCurrentUser.getTracklistsOffline().get( idx ) );
                    if ( mCurrentUser.getTracklistsOffline().size() > 0 ) {
                        mCurrentUser.getTracklistsOffline().remove( idx );
                    }
                    // Tracklists also lose their offline cover, and the covers data is saved right
                    // away.
                    removeOfflineCover( pTracklistID, SWTrackList.class );
                    saveCoversData();

                    // Here the finished events fire before the user, track and reference data are
                    // saved.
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
        // Returns false when the user has no offline favourites or the track id is not among them.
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
                            // getId() is unboxed for the comparison with the int id. The loop does
                            // not break, so the last matching track wins.
                            if ( localSWTrack.getId() == pTrackID ) {
                                toDeletedSWTrack = localSWTrack;
                            }
                        }
                    } catch ( NullPointerException e ) {
                        // keep the track found so far
                    }

                    if ( toDeletedSWTrack == null ) {
                        return false;
                    }

                    // If download of fav is in progress, stop it
                    if ( !isDownloadingQueueEmpty() ) {
                        if ( mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWFavoriteTracks ) {
                            SWFavoriteTracks tmpFavoriteTracks = (SWFavoriteTracks) mCurrentUser.getDownloadingQueue().peekFirst();
                            // For favourites, the head entry is matched by its first track, the
                            // one being downloaded, rather than by list equality.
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
                        // The one-track wrapper matches the way addFavoriteTracksInOffline queues
                        // a single favourite.
                        deleteFromDownloadingQueue( new SWFavoriteTracks( list ), true );
                        localFavoriteTracks.getTracks().remove( toDeletedSWTrack );
                        // Any failure while dequeuing or removing is only printed; the data is
                        // still saved and true returned.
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

    /**
     * Returns false when not authenticated, when there is no cached list, or when no temporary
     * entry matches.
     */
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
            // Only temporarily cached entries match here; permanent ones go through
            // deletePermanentCachedContentFromOffline, which matches on equality alone.
            if ( localCachedContent.equals( pCachedContent ) && localCachedContent.isTemporaryCached ) {
                SWCachedContent localCachedContentToDelete = mCurrentUser.getCachedContentsOffline().get( idx );

                // The cached content is stopped only when it is the head of the queue, that is,
                // the one being downloaded.
                if ( !isDownloadingQueueEmpty() ) {
                    if ( mCurrentUser.getDownloadingQueue().peekFirst() instanceof SWCachedContent ) {
                        SWCachedContent currentDownloadCachedContent = (SWCachedContent) mCurrentUser.getDownloadingQueue().peekFirst();
                        if ( localCachedContentToDelete.equals( currentDownloadCachedContent ) ) {
                            stopDownload( false );
                        }
                    }
                }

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

    /**
     * Same flow as the temporary case, but the entry is matched whether or not it is temporary.
     */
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

}
