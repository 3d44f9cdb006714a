/*
 * Fetches fresh content for a cached entry from the web service and hands it back through a
 * callback. The entry's call type selects one of three requests: albums and track lists use the
 * entry's service path, while favorite tracks use a request without it. Each response handler
 * forwards either the error or the received object, never both, and does nothing when no callback
 * was given.
 */
package com.selrarel.android.sdk.core.cache.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selrarel.android.sdk.core.SWRequestFactory;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;

/**
 * SWCachedContentTrackLoader is used to retrieve cached tracks from web service
 */
public class SWCachedContentTrackLoader {

    /**
     * Tag passed with every request made here, so they all share one tag.
     */
    private static final String REQUEST_TAG = "SWCachedContentTrackLoader";

    /**
     * @param content  The SWCachedContent
     * @param callback The callback
     */
    public static void getNewTracksFromService(@NonNull SWCachedContent content, @Nullable TrackLoaderCallback callback) {

        // No default branch is needed: each of the three SWCachedContentCallType values starts
        // exactly one request.
        switch (content.getCallType()) {

            case Album:
                getNewTracksFromAlbumService(content.getServicePath(), callback);
                break;

            case Tracklist:
                getNewTracksFromTracklistService(content.getServicePath(), callback);
                break;

            case FavoriteTracks:
                // Favorite tracks need no path, so only the callback is passed.
                getNewTracksFromFavoriteTracksService(callback);
                break;
        }
    }

    private static void getNewTracksFromTracklistService(@NonNull String servicePath, @Nullable final TrackLoaderCallback callback) {

        SWRequestFactory.getMyTracklist(servicePath, new SWWebServiceResult<SWTrackList>() {

            @Override
            public void onResponse(SWTrackList tracklist, String rawResponse, SWError error, Object tag) {
                // Without a callback the response, including any error, is dropped.
                if (callback == null) {
                    return;
                }
                // An error wins over any received object; content is delivered only when error is
                // null.
                if (error != null) {
                    callback.onError(error);
                    return;
                }
                callback.onNewContentReceived(tracklist);
            }

        }, REQUEST_TAG);
    }

    private static void getNewTracksFromAlbumService(@NonNull String servicePath, @Nullable final TrackLoaderCallback callback) {
        SWRequestFactory.getAlbum(servicePath, new SWWebServiceResult<SWAlbum>() {

            @Override
            public void onResponse(SWAlbum album, String rawResponse, SWError error, Object tag) {
                if (callback == null) {
                    return;
                }
                if (error != null) {
                    callback.onError(error);
                    return;
                }
                callback.onNewContentReceived(album);
            }

        }, REQUEST_TAG);
    }

    private static void getNewTracksFromFavoriteTracksService(@Nullable final TrackLoaderCallback callback) {

        SWRequestFactory.getMyFavoriteTracks(new SWWebServiceResult<SWFavoriteTracks>() {

            @Override
            public void onResponse(SWFavoriteTracks favoriteTracks, String rawResponse, SWError error, Object tag) {
                if (callback == null) {
                    return;
                }
                if (error != null) {
                    callback.onError(error);
                    return;
                }
                callback.onNewContentReceived(favoriteTracks);
            }

        }, REQUEST_TAG);
    }

    /**
     * Each response handler calls at most one of these, and only when a callback was passed.
     */
    public interface TrackLoaderCallback {
        void onNewContentReceived(@NonNull Object newContent);

        void onError(@NonNull SWError error);
    }

}
