package com.selrarel.android.sdk.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.SWUser;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTopTracks;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;
import com.selrarel.android.sdk.tools.SWLog;
import com.selrarel.android.sdk.tools.SWModelUtils;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SWOfflineManager {

	private List<SWOfflineTrackReference> mOfflineTrackReferencesList;
	private SWUser mCurrentUser;
	private Object mCurrentDownloadContent;
	private boolean mDownloading = false;
	/**
	 * Static, so every instance shares the same Context.
	 */
	public static Context mContext;
	SWWebServiceResult<SWAlbum> getAlbumForOfflineSynchronizationListener;
	SWWebServiceResult<SWTrackList> getTracklistForOfflineSynchronizationListener;
	SWWebServiceResult<SWFavoriteTracks> getFavoritesTracksForOfflineSynchronizationListener;

	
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
		
		// The result is computed before any removal, so it reports whether the content was queued
		// when the call began.
		boolean status = mCurrentUser.getDownloadingQueue().contains(pContent);

		
		// delete an album
		if (mCurrentUser != null){			
			if (pContent instanceof SWAlbum){
				
				CopyOnWriteArrayList<SWAlbum> albumsToDelete = null;
				
				for (Iterator<?> iterator = mCurrentUser.getDownloadingQueue().iterator(); iterator.hasNext();) {
					Object item = iterator.next();
					
					// The list is created only on the first item, so with an empty queue it stays
					// null and removeAll is skipped.
					if (albumsToDelete == null){
						albumsToDelete = new CopyOnWriteArrayList<SWAlbum>();
					}
					
					// Albums are matched by equals. Tracklists, below, are matched by tracklist_id
					// instead.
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
					
					// Queue items that are not tracklists throw ClassCastException on the cast.
					// That is caught so the scan goes on to the next item.
					try {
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
					// List.remove(Object) drops only the first equal entry. Duplicates of this
					// cached content would remain queued.
					if (mCurrentUser.getDownloadingQueue().remove(pContent)){
						if (SWSdk.DEBUG)SWLog.i("Content "+pContent.toString()+" has been deleted from downloading queue !");	
					}
				}
			}
			
		}
		
		
		// Track files are handled even when nothing was removed from the queue.
		if (mustAlsoDeleteOfflineTracks && pContent != null){
			deleteTracksFromContent(pContent);
		}
		

		// Saving and resynchronizing always run, even when the content was not in the queue.
		saveUserData();
		
		synchronizeDownloadingQueue();
		
		
		return status;
	}
	
	
	

	
	

	/**
	 * Removes every reference equal to the argument. Nothing is saved when the argument or the
	 * list is null.
	 */
	private void deleteTrackOfflineReference(SWOfflineTrackReference pOfflineTrackRef){
		
		Log.d("Jorik", "ReactDownloadEvent deleteTrackOfflineReference pOfflineTrackRef:" + pOfflineTrackRef);
		if (pOfflineTrackRef !=null && mOfflineTrackReferencesList != null){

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
	
	
	
	/**
	 * Returns the first reference for this track id whatever its content, or null if the track has
	 * none.
	 */
	private SWOfflineTrackReference findTrackOfflineReference(SWTrack pTrack){
		
		if (pTrack !=null && mOfflineTrackReferencesList != null){

			for (Iterator<SWOfflineTrackReference> iterator = mOfflineTrackReferencesList.iterator(); iterator.hasNext();) {
				SWOfflineTrackReference trackRef = iterator.next();

				if (pTrack.track_id == trackRef.trackId)
				{
					return trackRef;
				}
			}

		}
		
		return null;
	}
	
	
	/**
	 * Removes this content's references and deletes the files of tracks no other content
	 * references. An empty or null reference list skips straight to saving.
	 */
	private synchronized void deleteTracksFromContent(Object pContent){
		
		if (pContent == null)return;
		
		if (mOfflineTrackReferencesList != null && mOfflineTrackReferencesList.size() > 0){
							
			if (pContent instanceof SWAlbum){
				
				SWOfflineTrackReference trackRef;
				
				// The tracks come from the stored offline album looked up by id, not from the
				// argument.
				SWAlbum offlineAlbum = getOfflineAlbum(((SWAlbum) pContent).album_id);
				if (offlineAlbum == null) return;
				if (offlineAlbum.getTracks() == null)return;
				
				for (SWTrack track:offlineAlbum.getTracks()){
					
					if (isTrackOffline(track.track_id)){
						
						// Count every reference to this track across all offline contents before
						// this content's reference is removed. The file is shared, so it is
						// deleted only when this content held the last reference. For example, a
						// track kept by album A and tracklist B has 2 references: removing A drops
						// A's reference and keeps the file.
						int nbOfSameTrack = 0;
						
						SWOfflineTrackReference offlineTrackRef = new SWOfflineTrackReference(track.track_id, offlineAlbum.album_id, "ALBUM", mCurrentUser.user_id);

						trackRef = null;
						
						for (int j = 0; j<mOfflineTrackReferencesList.size(); j++){
							SWOfflineTrackReference trackRefToCheck = mOfflineTrackReferencesList.get(j);

							if (track.track_id == trackRefToCheck.trackId)nbOfSameTrack ++;

							if (offlineTrackRef.equals(trackRefToCheck)){
								trackRef = trackRefToCheck;
							}
						}
										
						if (trackRef != null)deleteTrackOfflineReference(trackRef);
						// The count was taken before the reference above was removed, so a value
						// of 1 means that reference was the only one. Counting after the removal
						// would need a test for 0.
						if (nbOfSameTrack == 1)deleteOfflineTrack(track);
					}
				}
				
			}
			else if (pContent instanceof SWTrackList){

				SWOfflineTrackReference trackRef;

				SWTrackList offlineTracklist = getOfflineTracklist(((SWTrackList) pContent).tracklist_id);
				if (offlineTracklist == null) return;
				if (offlineTracklist.getTracks() == null)return;
				
				for (SWTrack track:offlineTracklist.getTracks()){
					
					if (isTrackOffline(track.track_id)){
						
						int nbOfSameTrack = 0;
						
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

						SWOfflineTrackReference offlineTrackRef = new SWOfflineTrackReference(track.track_id, favoriteTracks.id_generated_from_uuid, "FAVORITE_TRACKS", mCurrentUser.user_id);

						trackRef = null;

						for (int j = 0; j<mOfflineTrackReferencesList.size(); j++){
							SWOfflineTrackReference trackRefToCheck = mOfflineTrackReferencesList.get(j);

							if (track.track_id == trackRefToCheck.trackId)nbOfSameTrack ++;

							// Favorites are matched on track id and content type only, not on the
							// content's generated id. Any favorite-type reference to this track
							// therefore matches.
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

						SWOfflineTrackReference offlineTrackRef = new SWOfflineTrackReference(track.track_id, topTracks.id_generated_from_uuid, "TOP_TRACKS", mCurrentUser.user_id);

						trackRef = null;

						for (int j = 0; j<mOfflineTrackReferencesList.size(); j++){
							SWOfflineTrackReference trackRefToCheck = mOfflineTrackReferencesList.get(j);

							if (track.track_id == trackRefToCheck.trackId)nbOfSameTrack ++;

							// Top tracks are matched the same way: track id and content type,
							// ignoring the generated id.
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
				// The stored offline version is looked up by service id and call type, and its
				// tracks are the ones processed.
				SWCachedContent offlineCachedContent = getOfflineCachedContent(cachedContent.getServiceId(), cachedContent.getCallType(), true);
				if (offlineCachedContent == null) return;
				if (offlineCachedContent.getTracks() == null)return;
				
				for (SWTrack track:offlineCachedContent.getTracks()){
					
					if (isTrackOffline(track.track_id)){
						
						int nbOfSameTrack = 0;
						
						SWOfflineTrackReference offlineTrackRef = new SWOfflineTrackReference(track.track_id, offlineCachedContent.getServiceId(), "TRACKLIST", mCurrentUser.user_id);

						trackRef = null;

	
						for (int j = 0; j<mOfflineTrackReferencesList.size(); j++){
							SWOfflineTrackReference trackRefToCheck = mOfflineTrackReferencesList.get(j);

							if (track.track_id == trackRefToCheck.trackId)nbOfSameTrack ++;

							if (offlineTrackRef.equals(trackRefToCheck)){
								trackRef = trackRefToCheck;
							}
						}
										
						// Cached content gives up its references and files only when it is
						// temporarily cached. Otherwise its tracks stay offline.
						if (trackRef != null && cachedContent.isTemporaryCached)deleteTrackOfflineReference(trackRef);
						if (nbOfSameTrack == 1 && cachedContent.isTemporaryCached)deleteOfflineTrack(track);
					}
				}	
			}
		}
		
		// Saving runs on every path that reaches here, including when the reference list is empty.
		saveUserData();
		saveTrackData();
		saveReferencesData();
		
	}
	
	
	/**
	 * Handles the tracks dropped from a content, then stores pContent as the new offline version
	 * in place of pContentOffline.
	 */
	private void deleteTracksFromList(List<SWTrack> pTracksToDelete, Object pContent, Object pContentOffline){
		
		
		if (pContent == null)return;	
		SWOfflineTrackReference trackRef;
		
			
		if (pContent instanceof SWAlbum){

			SWAlbum album = (SWAlbum) pContent;
			for (SWTrack track:pTracksToDelete){

				if (isTrackOffline(track.track_id)){
					
					int nbOfSameTrack = 0;
				
					SWOfflineTrackReference offlineTrackRef = new SWOfflineTrackReference(track.track_id, album.album_id, "ALBUM", mCurrentUser.user_id);

					trackRef = null;
					
					// Same last-reference rule as in deleteTracksFromContent: the count is taken
					// before this content's reference is removed.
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
			
			// The stored offline version is replaced with the new content only after its dropped
			// tracks are processed.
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
			
			replaceContentOffline(pContentOffline, pContent);
		}
		
		
		if (pContent instanceof SWCachedContent){


			SWCachedContent cachedContent = (SWCachedContent) pContent;
			for (SWTrack track:pTracksToDelete){

				if (isTrackOffline(track.track_id)){
					
					int nbOfSameTrack = 0;
				
					SWOfflineTrackReference offlineTrackRef = new SWOfflineTrackReference(track.track_id, cachedContent.getServiceId(), "ALBUM", mCurrentUser.user_id);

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

		
		saveUserData();
		saveTrackData();
		saveReferencesData();
		
	}
	
	
	/**
	 * Iterates over a snapshot copy, so changes to the reference list during the scan do not
	 * affect it.
	 */
	private boolean findReference(SWOfflineTrackReference pOfflineTrackRef){
		if (mOfflineTrackReferencesList == null || pOfflineTrackRef == null)return false;

		CopyOnWriteArrayList<SWOfflineTrackReference> tracksRefListToCheck = new CopyOnWriteArrayList<SWOfflineTrackReference>(this.mOfflineTrackReferencesList);

		for (SWOfflineTrackReference track : tracksRefListToCheck){
			if (track.equals(pOfflineTrackRef)){
				return true;
			}
		}
		return false;
	}
	


	/**
	 * Called when a content download ends. It advances the queue, resets the state once the queue
	 * is empty, and may restart synchronization.
	 */
	private synchronized void deQueue(DOWNLOAD_STATUS status){

		boolean mustContinueSync = false;
		
		// download success or io error => continue download
		if (status == DOWNLOAD_STATUS.DOWNLOAD_SUCCESS
				|| status == DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR)
		{
			if (!isDownloadingQueueEmpty()){
				mustContinueSync = true;	
			
				if(mCurrentDownloadContent != null){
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
		if (getNetworkState() != 0 && mustContinueSync == false){
			synchronizeDownloadingQueue();
		}
		

	}


	
	
	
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

	
	
	/**
	 * Stops current content download
	 */
	protected synchronized void cancelCurrentContentDownload(){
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

		boolean mustBeInWIFI = mCurrentUser.getSynchronizationWithWIFI();
		int connectionStatus = getConnectivityStatus(mContext);
		
		if (getForceOffline() == false){
			// 0 means no connection, 1 means WIFI
			if (connectionStatus != 0){
				if (mustBeInWIFI){
					if (connectionStatus == 1){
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
				
				for (Iterator<SWAlbum> iterator = mCurrentUser.getAlbumsOffline().iterator(); iterator.hasNext();) {
					SWAlbum offlineAlbum = iterator.next();
					
					if (offlineAlbum.album_id.longValue() == pAlbumId)matched = true;
					
				}
				
				// download from server
				if (matched){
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
		// The single-argument form always asks for the tracklist tracks to be updated.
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
			SWRequestFactory.getFavoritesTracksForOfflineSynchronization(getFavoritesTracksForOfflineSynchronizationListener, SWOfflineManager.class.getSimpleName());
		}
		else{
			if (SWSdk.DEBUG)SWLog.v("No need to synchronize this favorites tracks because it hasn't been downloaded");
		}		
		
		// Returns true whenever the user is authenticated, whether or not a request was sent.
		return true;
	}





	/**
	 * Synchronize a cached content (delete not useful offline content)
	 * @param pContent the up-to-date content to compare with its offline version
	 */
	public void deleteUnusedOfflineTracks(@NonNull Object pContent){
		
		
		Object offlineContent = mCurrentUser.getOfflineContentFromContent(pContent);			
		if (offlineContent == null) {
			return;
		}
		
		List<SWTrack> tracksOffline = SWModelUtils.getContentTracks(offlineContent);
		List<SWTrack> tracksNotUseful = new CopyOnWriteArrayList<SWTrack>();
		List<SWTrack> tracks = SWModelUtils.getContentTracks(pContent);
				
		// Collects the offline tracks missing from the new version, using SWTrack.equals. For
		// example, offline [1,2,3] and new [2,3,4] give [1].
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
		if (pContent instanceof SWCachedContent
				&& ((SWCachedContent) pContent).isTemporaryCached)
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

		if (isAuthenticated() == false){
			return true;
		}
		return mCurrentUser.getDownloadingQueue().size() == 0;
	}
	

}
