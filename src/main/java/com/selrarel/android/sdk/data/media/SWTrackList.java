/*
 * Models a tracklist built from a JSON string, keeping that raw string in json alongside the
 * fields read from it. The constructor reads the id, title, dates, count and type, and builds four
 * cover URLs from a configured endpoint and the web service host. It also builds tracks and nested
 * tracklists from the "items" arrays under "tracks" and "lists", recursing for the nested lists.
 * setTracks, setTitle and setCoverWithSize change a field and then re-serialise json so the raw
 * string follows the change. toWritableMap and getLightObjectForEvent hand data to the React
 * Native bridge, while equals and hashCode depend only on tracklist_id.
 */
package com.selrarel.android.sdk.data.media;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.selrarel.android.sdk.core.SWConfigManager;
import com.selrarel.android.sdk.core.SWRequestFactory;
import com.selrarel.android.sdk.data.SWCoverSize;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SWTrackList implements Serializable, SWMedia {

    private static final long serialVersionUID = -1887524345633121736L;

    /**
     * Read from the top-level "id"; it is the sole key for equals and hashCode, and it is
     * substituted into the cover endpoint.
     */
    public long tracklist_id;
    public boolean is_public;
    public String title;
    public String id_user;
    public String start_date;
    public String end_date;
    /**
     * Set from "nb_items" or "nb_tracks", the latter winning when both are present; it is not
     * recomputed from mTracks.
     */
    public int nb_tracks;
    /**
     * Nested tracklists, read from the "lists" items
     */
    public List<SWTrackList> lists;
    public String cover_small;
    public String cover_medium;
    public String cover_large;
    public String cover_extra_large;
    /**
     * Raw JSON this object was built from; the setters parse it, edit it and write it back, so it
     * must stay parseable for their edits to stick.
     */
    public String json;
    public int type_id;
    public String type_name;
    public String type_slug;
    public String item_type_name;
    public int item_type_id;
    /**
     * Stays null when the JSON has no non-empty "tracks.items" array; otherwise holds one SWTrack
     * per item in array order.
     */
    private CopyOnWriteArrayList<SWTrack> mTracks;

    public CopyOnWriteArrayList<SWTrack> getTracks() {
        return mTracks;
    }

    /**
     * Setter for tracks
     * /!\ Modifies the json attribute too
     *
     * @param tracks the tracks
     */
    public void setTracks(final CopyOnWriteArrayList<SWTrack> tracks) {
        // The field is assigned before the JSON update, so a parse failure below still leaves the
        // new list in place while json keeps the old items.
        mTracks = tracks;
        //Update json with new tracks
        try {
            final JSONObject jsonObject = new JSONObject(json);
            // The JSON is rewritten only when it already holds a "tracks" object; otherwise only
            // mTracks changes.
            if (jsonObject.has("tracks") && jsonObject.optJSONObject("tracks") != null) {
                final CopyOnWriteArrayList<Object> tracksJson = new CopyOnWriteArrayList<>();
                for (final SWTrack track : mTracks) {
                    // Each track's own json string is re-parsed, so the rewritten "items" array
                    // mirrors the tracks' raw data rather than their current fields.
                    tracksJson.add(new JSONObject(track.json));
                }
                jsonObject.getJSONObject("tracks").put("items", new JSONArray(tracksJson));
                json = String.valueOf(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public WritableMap getLightObjectForEvent() {
        final WritableMap tracklist = new WritableNativeMap();
        // Bridge maps carry numbers as doubles, so the long id is widened here, as it is in
        // toWritableMap.
        tracklist.putDouble("tracklist_id", tracklist_id);

        return tracklist;
    }

    @Override
    public String getCover() {
        return cover_medium;
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap writableMap = new WritableNativeMap();
        writableMap.putDouble("id",tracklist_id);
        // Always supplies an array, empty when mTracks is null, so the JavaScript side never
        // receives a missing "tracks" key.
        writableMap.putArray("tracks",tracksToWritableMap());

        return writableMap;
    }

    private WritableArray tracksToWritableMap() {
        WritableArray writableArray = new WritableNativeArray();

        if (getTracks() != null) {
            for (SWTrack track : getTracks()) {
                writableArray.pushMap(track.toWritableMap());
            }
        }
        return writableArray;
    }

    public SWTrackList(final String jsonTracklist) {
        String cover_url;
        try {
            //from this json we try to construct the trackList
            if (!SWUtils.isStringEmpty(jsonTracklist)) {
                // An empty input leaves json null; parsing it then throws a JSONException that is
                // swallowed at the end, so every field keeps its default.
                this.json = jsonTracklist;
            }
            final JSONObject originalTrackListJSONObject = new JSONObject(jsonTracklist);

            this.tracklist_id = originalTrackListJSONObject.optLong("id");
            if (originalTrackListJSONObject.has("metadata") && originalTrackListJSONObject.optJSONObject("metadata") != null) {
                // The title comes from the nested "metadata" object; without that object it
                // becomes an empty string rather than null.
                this.title = originalTrackListJSONObject.optJSONObject("metadata").optString(
                        "title");
            } else {
                this.title = "";
            }

            this.start_date = originalTrackListJSONObject.optString("start_date");
            this.is_public = originalTrackListJSONObject.optBoolean("public");

            if (originalTrackListJSONObject.has("nb_items"))
                this.nb_tracks = originalTrackListJSONObject.optInt("nb_items");
            // Checked after "nb_items" so that, for example, nb_items 10 with nb_tracks 12 yields
            // 12.
            if (originalTrackListJSONObject.has("nb_tracks"))
                this.nb_tracks = originalTrackListJSONObject.optInt("nb_tracks");

            // The endpoint is a format string filled with the tracklist id, then prefixed with the
            // scheme and web service host.
            cover_url = String.format(SWConfigManager.getInstance().getEndpoint("getTracklistCover"), this.tracklist_id);
            cover_url = "https://" + SWRequestFactory.getWsBaseURL() + cover_url;
            // The four sizes differ only by width; with a language of "fr" the medium URL ends in
            // "?width=400&lang=fr" once the block below has run.
            this.cover_extra_large = cover_url + "?width=800";
            this.cover_large = cover_url + "?width=600";
            this.cover_medium = cover_url + "?width=400";
            this.cover_small = cover_url + "?width=200";
            Log.d("Morgan", "COVER url generated cover_small " + cover_small);
            // The language is appended with "&" because each URL already carries a "?width="
            // query.
            if (SWRequestFactory.sLanguage != null) {
                this.cover_extra_large += "&lang=" + SWRequestFactory.sLanguage;
                this.cover_large += "&lang=" + SWRequestFactory.sLanguage;
                this.cover_medium += "&lang=" + SWRequestFactory.sLanguage;
                this.cover_small += "&lang=" + SWRequestFactory.sLanguage;
                Log.d("Morgan", "cover tracklist with language:" + this.cover_extra_large);
            }

            // putOpt replaces any existing "covers" and "default_covers" with fresh objects, which
            // are then filled with the same four URLs under the keys setCoverWithSize later
            // writes.
            originalTrackListJSONObject.putOpt("covers", new JSONObject());
            originalTrackListJSONObject.putOpt("default_covers", new JSONObject());
            originalTrackListJSONObject.getJSONObject("covers").put("small", this.cover_small);
            originalTrackListJSONObject.getJSONObject("covers").put("medium", this.cover_medium);
            originalTrackListJSONObject.getJSONObject("covers").put("large", this.cover_large);
            originalTrackListJSONObject.getJSONObject("covers").put("extralarge", this.cover_extra_large);
            originalTrackListJSONObject.getJSONObject("default_covers").put("small", this.cover_small);
            originalTrackListJSONObject.getJSONObject("default_covers").put("medium", this.cover_medium);
            originalTrackListJSONObject.getJSONObject("default_covers").put("large", this.cover_large);
            originalTrackListJSONObject.getJSONObject("default_covers").put("extralarge", this.cover_extra_large);

            if (originalTrackListJSONObject.has("type") && originalTrackListJSONObject.optJSONObject(
                    "type") != null) {
                this.type_id = originalTrackListJSONObject.optJSONObject("type").optInt("id");
                this.type_name = originalTrackListJSONObject.optJSONObject("type").optString("name");
                this.type_slug = originalTrackListJSONObject.optJSONObject("type").optString("slug");

                // item_type id and name are read only when the key exists; otherwise they stay 0
                // and null.
                if(originalTrackListJSONObject.optJSONObject("type").has("item_type")) {
                    this.item_type_id = originalTrackListJSONObject.optJSONObject("type").optJSONObject("item_type").optInt("id");
                    this.item_type_name = originalTrackListJSONObject.optJSONObject("type").optJSONObject("item_type").optString("name");
                }
            }

            if (originalTrackListJSONObject.has("tracks") && originalTrackListJSONObject.optJSONObject(
                    "tracks") != null) {
                final JSONArray tracksJson = originalTrackListJSONObject.optJSONObject(
                        "tracks").optJSONArray("items");
                // A missing "items" array is treated like an empty one.
                final int nbTracks = tracksJson != null ? tracksJson.length() : 0;
                // A missing or empty items array leaves mTracks null, so callers of getTracks must
                // handle null.
                if (nbTracks > 0) {
                    this.mTracks = new CopyOnWriteArrayList<>();
                    for (int i = 0; i < nbTracks; i++) {
                        // Each item is turned back into a string and parsed again by SWTrack; a
                        // null item becomes the text "null".
                        final SWTrack track =
                                new SWTrack(String.valueOf(tracksJson.optJSONObject(i)));
                        mTracks.add(track);
                    }
                }
            }

            if (originalTrackListJSONObject.has("lists") && originalTrackListJSONObject.optJSONObject("lists") != null) {
                final JSONArray listsJSONArray = originalTrackListJSONObject.optJSONObject("lists").optJSONArray("items");
                final int nbLists = listsJSONArray != null ? listsJSONArray.length() : 0;
                if (nbLists > 0) {
                    this.lists = new CopyOnWriteArrayList<>();
                    for (int i = 0; i < nbLists; i++) {
                        // Recursion: each nested list runs this same constructor, so its covers,
                        // tracks and own nested lists are built the same way.
                        final SWTrackList trackList =
                                new SWTrackList(String.valueOf(listsJSONArray.optJSONObject(i)));
                        lists.add(trackList);
                    }
                }
            }

            // optString returns an empty string, not null, when the key is absent, as it does for
            // the dates.
            this.id_user = originalTrackListJSONObject.optString("id_user");

            this.end_date = originalTrackListJSONObject.optString("end_date");
        } catch (final JSONException ignored) {

        }
    }

    @Override
    public String toString() {
        return "[" + this.getClass().getSimpleName() + " description" + " => tracklist_id:" + tracklist_id + ", title:" + title + ", is_public:" + is_public + ", id_user:" + id_user + "]";
    }

    @Override
    public boolean equals(final Object o) {
        // test for null value
        if (o == null) {
            return false;
        }
        // test for self
        if (this == o) {
            return true;
        }
        if (this.getClass() != o.getClass()) {
            return false;
        }

        // check attributes
        final SWTrackList list = (SWTrackList) o;

        // Two tracklists are equal when their ids match, whatever their titles, tracks or covers
        // hold.
        return !(list.tracklist_id != this.tracklist_id);

    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, as Long.hashCode does, so equal ids give equal
        // hashes; an id of 5 hashes to 5.
        return (int) (tracklist_id ^ (tracklist_id >>> 32));
    }

    /**
     * Set the title of the TrackList.
     *
     * @param title {@link String} New title name.
     */
    public void setTitle(final String title) {
        // An empty or null title is ignored, so neither the field nor json changes.
        if (SWUtils.isStringEmpty(title)) return;

        this.title = title;
        // modify also the title into the raw json attribute
        try {
            final JSONObject originalTrackListJSONObject = new JSONObject(json);
            // The title is written at the top level of the JSON, not under "metadata" where the
            // constructor reads it.
            originalTrackListJSONObject.put("title", title);
            json = String.valueOf(originalTrackListJSONObject);
        } catch (JSONException ignored) {
            //nothing to do really
        }

    }

    /**
     * Set the desired tracklist cover URL.
     *
     * @param coverUrl {@link String} Cover URL
     * @param size     {@link SWCoverSize} Cover size
     * @return the previous cover URL for this size, or null
     */
    @Nullable
    public String setCoverWithSize(final @NonNull String coverUrl,
                                    final @NonNull SWCoverSize size) {
        // Empty URLs and null sizes return null before anything changes, just as a size with no
        // previous cover would.
        if (SWUtils.isStringEmpty(coverUrl) || size == null) return null;

        String oldCover = null;

        //Modify the public attribute
        switch (size) {
            case SMALL:
                oldCover = cover_small;
                this.cover_small = coverUrl;
                break;

            case MEDIUM:
                oldCover = cover_medium;
                this.cover_medium = coverUrl;
                break;

            case LARGE:
                oldCover = cover_large;
                this.cover_large = coverUrl;
                break;

            case EXTRALARGE:
                oldCover = cover_extra_large;
                this.cover_extra_large = coverUrl;
                break;

            default:
                break;

        }

        //Modify also the json attribute
        try {
            // The "covers" object is preferred; "default_covers" is edited only when "covers" is
            // absent or not an object, and at most one of them changes.
            JSONObject jsonTrackList = new JSONObject(json);
            JSONObject jsonObject = null;
            if (jsonTrackList.has("covers"))
                jsonObject = jsonTrackList.optJSONObject("covers");
            if (jsonObject == null && jsonTrackList.has("default_covers"))
                jsonObject = jsonTrackList.optJSONObject("default_covers");

            if (jsonObject != null)
                jsonObject.put(size.toString().toLowerCase(), coverUrl);
            json = String.valueOf(jsonTrackList);
        } catch (JSONException ignored) {
            //nothing to do really
        }

        // Returns the URL this size held before the call, possibly null, so a caller can restore
        // it.
        return oldCover;
    }

    @Override
    public Long getId() {
        return  tracklist_id;
    }
}
