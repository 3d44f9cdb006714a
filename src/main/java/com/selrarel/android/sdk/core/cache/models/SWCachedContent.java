/*
 * Wraps one album, track list or favorite-tracks object together with the service id and call type
 * that locate it, plus per-entry cache limits. Track reads and writes go through SWModelUtils
 * rather than the content's own fields, so the same code serves all three content types.
 * setContent and addTracks replace the stored track list, and addTracks also trims it to
 * maxCachedTracks. needToDownloadMoreTracks compares the current count with
 * minCachedTracksBeforeRefresh. getServicePath picks the endpoint for the call type, toJSON
 * snapshots settings and content, and equals treats entries as the same when id and call type
 * match.
 */
package com.selrarel.android.sdk.core.cache.models;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selrarel.android.sdk.core.SWConfigManager;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;
import com.selrarel.android.sdk.tools.SWModelUtils;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SWCachedContent is the model used for SWCachedContentManager to handle caching of albums / tracklist / ...
 */
public class SWCachedContent implements Serializable {

    /* ***********
        Public API
     ************* */

    public int maxCachedTracks = 10;
    /**
     * A refill is wanted once the track count falls to this value or below; see
     * needToDownloadMoreTracks.
     */
    public int minCachedTracksBeforeRefresh = 5;
    /**
     * Stays true until something marks the entry as permanent; toJSON and toString report it.
     */
    public boolean isTemporaryCached = true;

    /**
     * Holds an SWAlbum, SWTrackList or SWFavoriteTracks, or null before any content is attached;
     * the typed constructors and setContent store no other type.
     */
    @Nullable
    private Object mContent;
    /**
     * Album or track list id; 0 for favorite tracks, whose endpoint takes no id.
     */
    private long mServiceId;
    private SWCachedContentCallType mCallType;

    /**
     * SWCachedContent constructor
     *
     * @param serviceId The serviceId of the content (album, tracklist). Pass 0 if content is favorite tracks
     * @param callType  The contentType of the content
     */
    public SWCachedContent(long serviceId, @NonNull SWCachedContentCallType callType) {
        mServiceId = serviceId;
        mCallType = callType;
    }

    /**
     * Copy constructor
     *
     * @param cachedContent The object to copy from
     */
    public SWCachedContent(@NonNull SWCachedContent cachedContent) {
        mServiceId = cachedContent.getServiceId();
        mCallType = cachedContent.getCallType();
        maxCachedTracks = cachedContent.maxCachedTracks;
        minCachedTracksBeforeRefresh = cachedContent.minCachedTracksBeforeRefresh;
        isTemporaryCached = cachedContent.isTemporaryCached;
        // Copies the reference, so both objects share the same content object rather than a
        // duplicate.
        mContent = cachedContent.getContent();
    }

    public long getServiceId() {
        return mServiceId;
    }

    @NonNull
    public SWCachedContentCallType getCallType() {
        return mCallType;
    }

    @Nullable
    public Object getContent() {
        return mContent;
    }

    /**
     * Set cached content object
     *
     * @param content Cached SWAlbum or CachedTracklist or CachedFavoriteTracks
     */
    public void setContent(@Nullable Object content) {
        getTracks();

        // For any other type, including null, the reference is not replaced and mContent keeps its
        // previous value.
        if (content instanceof SWAlbum || content instanceof SWFavoriteTracks || content instanceof SWTrackList) {
            // Replace reference
            mContent = content;
        }

        if (content == null)
            return;

        // Replace tracks
        List<SWTrack> tracks = SWModelUtils.getContentTracks(content);
        // Content without tracks gets an empty list written back instead of null.
        if (tracks == null) {
            tracks = new CopyOnWriteArrayList<>();
        }

        // We need to make a copy of the tracks, to avoid iterations over tracks when sync-ing (add / remove tracks)
        List<SWTrack> tmpCpyTracks = new CopyOnWriteArrayList<>();
        tmpCpyTracks.addAll(tracks);
        SWModelUtils.setTracksForContent(tmpCpyTracks, content);
    }

    /**
     * Create a CachedContent object from an album
     *
     * @param album The album to cache
     */
    public SWCachedContent(@NonNull SWAlbum album) {
        // Uses album_id as the service id, so getServicePath and equals address this album.
        this(album.album_id,SWCachedContentCallType.Album);
        mContent = album;
    }

    /**
     * Create a CachedContent object from a Tracklist
     *
     * @param tracklist The tracklist to cache
     */
    public SWCachedContent(@NonNull SWTrackList tracklist) {
        this(tracklist.tracklist_id,SWCachedContentCallType.Tracklist);
        mContent = tracklist;
    }

    /**
     * Create a CachedContent object from a FavoriteTracks object
     *
     * @param favoriteTracks The favoriteTracks to cache
     */
    public SWCachedContent(@NonNull SWFavoriteTracks favoriteTracks) {
        this(0,SWCachedContentCallType.FavoriteTracks);
        mContent = favoriteTracks;
    }

    /**
     * Get service path
     *
     */
    @NonNull
    public String getServicePath() {

        // Example: for an Album with id 42 the cachedGetAlbum template is formatted with 42;
        // Tracklist falls through to the default branch, and FavoriteTracks uses its endpoint as
        // is.
        switch (mCallType) {
            case Album:
                return String.format(SWConfigManager.getInstance().getEndpoint("cachedGetAlbum"), mServiceId);

            case FavoriteTracks:
                return SWConfigManager.getInstance().getEndpoint("cachedGetFavoritetracks");

            default:
                return String.format(SWConfigManager.getInstance().getEndpoint("cachedGetTracklist"), mServiceId);
        }
    }

    @NonNull
    public List<SWTrack> getTracks() {
        if (mContent != null) {
            // Without content a fresh empty list is returned instead.
            return SWModelUtils.getContentTracks(mContent);
        }

        return new CopyOnWriteArrayList<>();
    }

    public void setTracks(@Nullable List<SWTrack> tracks) {
        // Without content there is nothing to write the tracks into, so the call is ignored.
        if (mContent == null)
            return;

        SWModelUtils.setTracksForContent(tracks, mContent);
    }

    public void addTracks(@NonNull List<SWTrack> tracks) {
        if (mContent == null)
            return;

        List<SWTrack> tmpTracks = this.getTracks();
        tmpTracks.addAll(tracks);

        // Trim example with maxCachedTracks 10 and 13 tracks: subList(9, 12) is cleared, removing
        // indexes 9 to 11 and leaving the first nine tracks plus the last one, ten in all.
        if (tmpTracks.size() > 0 && maxCachedTracks < tmpTracks.size()) {
            tmpTracks.subList(maxCachedTracks-1, tmpTracks.size()-1).clear();
        }

        setTracks(tmpTracks);
    }

    public boolean needToDownloadMoreTracks() {
        int nbTracksLeft = getTracks().size();
        // With the default threshold of 5, content holding 5 tracks needs a download and content
        // holding 6 does not; no content counts as 0 tracks.
        return (nbTracksLeft <= minCachedTracksBeforeRefresh);
    }

    @NonNull
    public JSONObject toJSON() {
        JSONObject selfJsObj = new JSONObject();

        try {
            selfJsObj.put("serviceId", mServiceId);
            selfJsObj.put("callType", mCallType);
            selfJsObj.put("maxCachedTracks", maxCachedTracks);
            selfJsObj.put("minCachedTracksBeforeRefresh", minCachedTracksBeforeRefresh);
            selfJsObj.put("isTemporaryCached", isTemporaryCached);

            // Missing content, or content SWModelUtils cannot turn into JSON, is written as an
            // empty object.
            JSONObject contentJsObj = new JSONObject();
            if (mContent != null) {
                String contentStr = SWModelUtils.getContentJson(mContent);
                if (contentStr != null) {
                    contentJsObj = new JSONObject(contentStr);
                }
            }
            selfJsObj.put("content", contentJsObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return selfJsObj;
    }

    @Override
    @NonNull
    public String toString() {

        String firstTrackName = null;
        String lastTrackName = null;

        List<SWTrack> tracks = getTracks();
        if (tracks != null && getTracks().size() > 0) {
            firstTrackName = getTracks().get(0).title;
            lastTrackName = getTracks().get(getTracks().size()-1).title;
        }

        // With no tracks both names stay null and appear as "null...null".
        return "[" + this.getClass().getSimpleName() + " description => servicePath:" + getServicePath() + ", isTemporary: " + isTemporaryCached + ", tracks:" + firstTrackName + "..." + lastTrackName + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        SWCachedContent objCast = ((SWCachedContent)obj);

        // Only id and call type count; content, limits and the temporary flag are ignored, so two
        // copies of the same album compare equal.
        return (objCast.getServiceId() == this.getServiceId() &&
                objCast.getCallType() == this.getCallType());
    }
}
