/*
 * Maps content objects (albums, track lists, favorite and top tracks, cached content and, for
 * covers, single tracks) to their id, tracks, tag, download type, cover URL and stored JSON. Each
 * method tests the runtime type with an instanceof chain and falls back to a fixed default for any
 * type it does not know. Cached content is matched by its own methods, except for the cover URL,
 * which unwraps it one level to its inner content. generateUniqueId turns a UUID string into a
 * long.
 */
package com.selrarel.android.sdk.tools;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.selrarel.android.sdk.core.SWConfigManager;
import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTopTracks;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Contains all model utils methods.
 */
public class SWModelUtils {

    public static long getContentId(@NonNull Object obj)
    {
        // Unknown types give -1.
        long id = -1;

        if (obj instanceof SWAlbum)
        {
            id = ((SWAlbum) obj).album_id;
        }
        else if (obj instanceof SWTrackList)
        {
            id = ((SWTrackList) obj).tracklist_id;
        }
        else if (obj instanceof SWFavoriteTracks)
        {
            id = ((SWFavoriteTracks)obj).id_generated_from_uuid;
        }
        else if (obj instanceof SWTopTracks)
        {
            id = ((SWTopTracks)obj).id_generated_from_uuid;
        }
        else if (obj instanceof SWCachedContent)
        {
            id = ((SWCachedContent)obj).getServiceId();
        }

        return id;
    }

    /**
     * A malformed string makes UUID.fromString throw an IllegalArgumentException.
     */
    public static Long generateUniqueId(String uuidString) throws NumberFormatException
    {
        long val = -1;

        do {
            final UUID uuid = UUID.fromString(uuidString);
            // The buffer is big-endian, so the least significant UUID half fills bytes 0 to 7 and
            // the most significant half fills bytes 8 to 15.
            final ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
            buffer.putLong(uuid.getLeastSignificantBits()); // putLong 8 bytes
            buffer.putLong(uuid.getMostSignificantBits()); // 8 bytes

            // BigInteger reads the 16 bytes as a big-endian two's complement number, and longValue
            // keeps only its low 64 bits, the last eight bytes, so the added value equals
            // getMostSignificantBits. For example, most significant bits of 5 give -1 + 5 = 4, and
            // the loop ends at once.
            final BigInteger bigInt = new BigInteger(buffer.array());
            val += bigInt.longValue();
        } while(val<0);

        return val;
    }

    @NonNull
    public static List<SWTrack> getContentTracks(@NonNull Object obj)
    {
        // Unknown types get this empty list; matched types get the list their own getTracks
        // returns, which this method does not copy.
        List<SWTrack> list = new CopyOnWriteArrayList<>();

        if (obj instanceof SWAlbum)
        {
            list = ((SWAlbum) obj).getTracks();
        }
        else if (obj instanceof  SWTrackList)
        {
            list = ((SWTrackList) obj).getTracks();
        }
        else if (obj instanceof  SWFavoriteTracks)
        {
            list = ((SWFavoriteTracks)obj).getTracks();
        }
        else if (obj instanceof SWTopTracks)
        {
            list = ((SWTopTracks)obj).getTracks();
        }
        else if (obj instanceof SWCachedContent)
        {
            list = ((SWCachedContent)obj).getTracks();
        }

        return list;
    }

    @NonNull
    public static String getContentTag(@NonNull Object obj)
    {
        // Unknown types give an empty string, not null.
        String endpoint = "";

        if (obj instanceof SWAlbum)
        {
            endpoint = "album";
        }
        else if (obj instanceof  SWTrackList)
        {
            endpoint = "trackList";
        }
        else if (obj instanceof SWFavoriteTracks)
        {
            endpoint = "favorite_tracks";
        }
        else if (obj instanceof SWTopTracks)
        {
            endpoint = "top_tracks";
        }
        else if (obj instanceof  SWCachedContent)
        {
            endpoint = "cachedContent";
        }

        return endpoint;
    }

    @Nullable
    public static String getFormattedDownloadCoverURL(@NonNull Object obj)
    {
        // Calling equals on the literal handles a null cover size; any value other than
        // "extralarge", null included, selects the large cover.
        boolean isExtraLarge = "extralarge".equals(SWConfigManager.getInstance().getCoverSize());
        String url = null;
        if (obj instanceof SWAlbum)
        {
            SWAlbum albumInfo = (SWAlbum)obj;
            url = SWUtils.formatURL((isExtraLarge ? albumInfo.cover_extra_large : albumInfo.cover_large));
        }
        else if (obj instanceof  SWTrackList )
        {
            SWTrackList trackListInfo = (SWTrackList)obj;
            url = SWUtils.formatURL((isExtraLarge ? trackListInfo.cover_extra_large : trackListInfo.cover_large));
        }
        else if (obj instanceof SWCachedContent)
        {
            SWCachedContent cachedContent = (SWCachedContent)obj;
            Object content = cachedContent.getContent();

            // Cached content is unwrapped only one level: a null inner content or another
            // SWCachedContent gives null, so the recursion ends after one call.
            boolean isInvalidContent = content == null || content instanceof SWCachedContent;
            url = isInvalidContent ? null : getFormattedDownloadCoverURL(content);
        }
        else if (obj instanceof SWTrack) {
            SWTrack trackInfo = (SWTrack)obj;
            // A single track always uses its small cover, whatever the size setting, and skips
            // SWUtils.formatURL.
            url = trackInfo.cover_small;
        }

        // An empty result, as judged by SWUtils.isStringEmpty, becomes null, so callers test only
        // for null.
        return SWUtils.isStringEmpty(url) ? null : url;
    }

    public static @Nullable String getSWDownloadType(@NonNull Object object)
    {
        // Gives null for SWTrack and any other unmatched type, even though the cover URL method
        // accepts tracks.
        String type = null;
        if (object instanceof SWAlbum)
        {
            type = "ALBUM";
        }
        else if (object instanceof SWTrackList)
        {
            type = "TRACKLIST";
        }
        else if (object instanceof SWFavoriteTracks)
        {
            type = "FAVORITE_TRACKS";
        }
        else if (object instanceof SWTopTracks)
        {
            type = "TOP_TRACKS";
        }
        else if (object instanceof SWCachedContent)
        {
            type = "CACHED_CONTENT";
        }

        return type;
    }

    /**
     * Each target receives its own CopyOnWriteArrayList copy, so later changes to the passed list
     * don't reach it; a null list gives an empty one. SWCachedContent and other types are left
     * unchanged.
     */
    public static void setTracksForContent(@Nullable List<SWTrack> tracks, @NonNull Object obj)
    {
        CopyOnWriteArrayList<SWTrack> listTrack;
        if (tracks == null)
            tracks = new CopyOnWriteArrayList<>();

        if (obj instanceof SWAlbum)
        {
            listTrack = new CopyOnWriteArrayList<>(tracks);
            ((SWAlbum) obj).setTracks(listTrack);
        }
        else if (obj instanceof  SWTrackList)
        {
            listTrack = new CopyOnWriteArrayList<>(tracks);
            ((SWTrackList) obj).setTracks(listTrack);
        }
        else if (obj instanceof  SWFavoriteTracks)
        {
            listTrack = new CopyOnWriteArrayList<>(tracks);
            ((SWFavoriteTracks)obj).setTracks(listTrack);
        }
        else if (obj instanceof SWTopTracks)
        {
            listTrack = new CopyOnWriteArrayList<>(tracks);
            ((SWTopTracks)obj).setTracks(listTrack);
        }
    }

    @Nullable public static String getContentJson(@NonNull Object obj)
    {
        // Only the four media types have stored JSON; SWCachedContent and every other type give
        // null.
        String json = null;

        if (obj instanceof SWAlbum)
        {
            json = ((SWAlbum) obj).json;
        }
        else if (obj instanceof  SWTrackList)
        {
            json = ((SWTrackList) obj).json;
        }
        else if (obj instanceof  SWFavoriteTracks)
        {
            json = ((SWFavoriteTracks) obj).json;
        }
        else if (obj instanceof SWTopTracks)
        {
            json = ((SWTopTracks) obj).json;
        }

        return json;
    }
}
