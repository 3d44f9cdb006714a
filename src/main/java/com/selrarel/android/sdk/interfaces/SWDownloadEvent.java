package com.selrarel.android.sdk.interfaces;

import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;

/**
 * Offline callbacks in three groups. Download events report an SWOfflineManager.DOWNLOAD_STATUS,
 * purge events report a PURGE_STATUS and removal events report a REMOVE_STATUS. Every download
 * error callback passes the SWError together with the failing track and its container: an album, a
 * tracklist, a cached content or favorite tracks. Implementers must handle album and tracklist
 * progress at both the track level and the container level, since these are separate methods.
 */
public interface SWDownloadEvent {

    /*----------  DOWNLOAD  ----------*/

    /**
     * Triggered when a track from an album is in download process
     */
    void onSWDownloadTrackFromAlbum(SWTrack swTrack, SWAlbum swAlbum,
                                    SWOfflineManager.DOWNLOAD_STATUS status);

    /**
     * Triggered when a track from a tracklist is in download process
     */
    void onSWDownloadTrackFromTracklist(SWTrack track, SWTrackList tracklist, SWOfflineManager.DOWNLOAD_STATUS status);

    /**
     * Triggered when a track from an album has encountered some download errors
     */
    void onSWDownloadAlbumError(SWError swError, SWTrack swTrack, SWAlbum swAlbum,
                                SWOfflineManager.DOWNLOAD_STATUS status);

    /**
     * An Album status in download process
     */
    void onSWDownloadAlbum(SWAlbum swAlbum,
                           SWOfflineManager.DOWNLOAD_STATUS status);

    /**
     * A Tracklist status in download process
     */
    void onSWDownloadTracklist(SWTrackList swTracklist,
                               SWOfflineManager.DOWNLOAD_STATUS status);

    /**
     * A cached content has encountered some errors
     */
    void onSWDownloadCachedContentError(SWError error, SWTrack track,
                                        SWCachedContent cachedContent,
                                        SWOfflineManager.DOWNLOAD_STATUS status);

    /**
     * A FavoriteTracks has encountered some errors
     */
    void onSWDownloadFavoriteTracksError(SWError error, SWTrack track,
                                         SWFavoriteTracks favoriteTracks,
                                         SWOfflineManager.DOWNLOAD_STATUS status);

    /**
     * A Tracklist has encountered some errors
     */
    void onSWDownloadTracklistError(SWError error, SWTrack track, SWTrackList swTracklist,
                                    SWOfflineManager.DOWNLOAD_STATUS status);

    /*----------  PURGE  ----------*/

    /**
     * Get progress status during the purging process
     */
    void onPurge(SWOfflineManager.PURGE_STATUS status);

    /*----------  REMOVE  ----------*/

    /**
     * Get removing the tracklist process status
     */
    void onSWRemoveTracklist(SWTrackList swTracklist, SWOfflineManager.REMOVE_STATUS status);

    /**
     * Get removing the album process status
     */
    void onSWRemoveAlbum(SWAlbum swAlbum, SWOfflineManager.REMOVE_STATUS status);

    /**
     * Get removing the track process status
     */
    void onSWRemoveTrack(SWTrack swTrack, SWOfflineManager.REMOVE_STATUS status);

}
