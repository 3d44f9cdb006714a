/*
 * Holds a user's favorite tracks, together with a track count and an id derived from the current
 * user's id. It is built either from a JSON payload (count_item and items) or from an existing
 * track list. setTracks and addTrack reset nb_tracks to the list size. The JSON constructor
 * instead trusts count_item, so the two can differ. equals compares the id, the count and one-way
 * track containment, while hashCode uses the id alone.
 */
package com.selrarel.android.sdk.data;

import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.tools.SWModelUtils;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model representing user favorite list
 */

public class SWFavoriteTracks implements Serializable {
    private static final long serialVersionUID = 1178763882196611165L;

    /**
     * Initialized here so the JSON constructor, which replaces the list only when items is
     * non-empty, still leaves an empty list rather than null.
     */
    private CopyOnWriteArrayList<SWTrack> mTracks = new CopyOnWriteArrayList<>(); //List of favorite tracks
    public int nb_tracks; //Nb favorite tracks
    public String json;
    /**
     * Stays 0 when no current user exists at construction time, so all such instances share one id
     * and one hash.
     */
    public long id_generated_from_uuid;

    /**
     * Returns the live list rather than a copy; it is empty when the JSON constructor found no
     * items.
     */
    public CopyOnWriteArrayList<SWTrack> getTracks() {
        return mTracks;
    }

    /**
     * The list is stored without copying, and a null argument throws at size() after the field has
     * already been set to null.
     */
    public void setTracks(CopyOnWriteArrayList<SWTrack> mTracks) {
        this.mTracks = mTracks;
        this.nb_tracks = this.mTracks.size();
    }

    /**
     * Duplicates are accepted and counted: adding the same track twice raises nb_tracks by 2.
     */
    public void addTrack(SWTrack mTrack) {
        this.mTracks.add(mTrack);
        this.nb_tracks = this.mTracks.size();
    }

    public SWFavoriteTracks(String stringJSON) {

        try {
            if (!SWUtils.isStringEmpty(stringJSON)) {
                json = stringJSON;
            }
            // Malformed JSON throws here and is caught at the end, leaving the count at 0 and the
            // list empty. json keeps the raw input unless SWUtils.isStringEmpty rejects it.
            JSONObject object = new JSONObject(stringJSON);

            if (SWOfflineManager.getDefault().getCurrentUser() != null) {
                id_generated_from_uuid = SWModelUtils.generateUniqueId(SWOfflineManager.getDefault().getCurrentUser().user_id);
            }

            // The count is taken as sent, not derived from items. Example: count_item 5 with 3
            // items gives nb_tracks 5 but a list of 3.
            if (object.has("count_item")) {
                nb_tracks = object.optInt("count_item");
            }
            if (object.has("items")) {
                JSONArray itemJSON = object.optJSONArray("items");
                int lenght = itemJSON != null ? itemJSON.length() : 0;
                if (lenght > 0) {
                    // mTracks stays empty when items is absent, not an array, or empty.
                    mTracks = new CopyOnWriteArrayList<>();
                    for (int i = 0; i < lenght; i++) {
                        // A non-object entry makes optJSONObject return null, so SWTrack receives
                        // the string "null".
                        SWTrack track = new SWTrack(String.valueOf(itemJSON.optJSONObject(i)));
                        mTracks.add(track);
                    }
                }
            }
        } catch (JSONException ignored) {}
    }

    public SWFavoriteTracks(@Nullable List<SWTrack> mTracks) {

        if (SWOfflineManager.getDefault().getCurrentUser() != null) {
            id_generated_from_uuid = SWModelUtils.generateUniqueId(SWOfflineManager.getDefault().getCurrentUser().user_id);
        }
        if (mTracks != null) {
            nb_tracks = mTracks.size();
            // Copies the argument, so later changes to the caller's list do not reach this object.
            this.mTracks = new CopyOnWriteArrayList<>(mTracks);
        }
        else {
            nb_tracks = 0;
            this.mTracks = new CopyOnWriteArrayList<>();
        }
    }

    public String toString() {
        if (this.mTracks != null) {
            return "[" + this.getClass().getSimpleName() + " description" + " => id_generated_from_uuid:" + id_generated_from_uuid + ", nb tracks:" + this.mTracks.size() + "]" ;
        }
        else {
            return "[" + this.getClass().getSimpleName() + " description" + " => id_generated_from_uuid:" + id_generated_from_uuid + ", nb tracks:" + 0 + "]" ;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SWFavoriteTracks other = (SWFavoriteTracks) obj;
        // Equal when the ids and counts match and every track of other is contained in this list.
        if (other.id_generated_from_uuid == this.id_generated_from_uuid) {
            if (other.nb_tracks == this.nb_tracks) {
                for (SWTrack track : other.getTracks()) {
                    if (!this.getTracks().contains(track)) {
                        return false;
                    }
                }
            }
            else {
                return false;
            }
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Uses only the id, so objects that equals treats as equal always hash the same.
        return (int) (id_generated_from_uuid ^ (id_generated_from_uuid >>> 32));
    }
}
