package com.selrarel.android.sdk.data;

import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An artist model
 *
 * This class contains properties like name, pictures, albums, ...
 */

public class SWArtist implements Serializable {

    private static final long serialVersionUID = 5950216782139808907L;

    public long artist_id; //ID of the artist
    public String name; //Name of the artist
    public String picture_small; //Small cover of this artist
    public String picture_medium; //Medium cover of this artist
    public String picture_large; //Large cover of this artist
    public String picture_extra_large; //Extra large cover of this artist
    public String picture_mega; //Mega cover of this artist
    public String json; //JSON representation of this object
    public int nb_albums; //Number of albums for this artist
    public SWAlbum last_album; //Last album for this artist (null if not provided)
    public List<SWAlbum> albums; //List of albums for this artist

    public SWArtist(String stringJSON) {

        // A parse failure is swallowed, leaving every field that has not been set yet at its
        // default (0 or null).
        try {
            // The raw JSON is kept only when it is non-empty; otherwise json stays null.
            if (!SWUtils.isStringEmpty(stringJSON)) {
                json = stringJSON;
            }
            JSONObject object = new JSONObject(stringJSON);
            artist_id = object.optLong("id");
            name = object.optString("name");
            nb_albums = object.optInt("nb_albums");
            // The pictures object is read only when present and an object; otherwise all picture
            // fields stay null.
            if (object.has("pictures") && object.optJSONObject("pictures") != null) {
                picture_small = object.optJSONObject("pictures").optString("small");
                picture_medium = object.optJSONObject("pictures").optString("medium");
                picture_large = object.optJSONObject("pictures").optString("large");
                picture_extra_large = object.optJSONObject("pictures").optString("extralarge");
                picture_mega = object.optJSONObject("pictures").optString("mega");
            }
            if (object.has("albums")) {
                JSONArray albumJson = object.optJSONArray("albums");
                // A missing or non-array albums value counts as length 0.
                int lenght = albumJson != null ? albumJson.length() : 0;
                if (lenght > 0) {
                    // albums stays null, not empty, when the array is absent or has no entries.
                    albums = new CopyOnWriteArrayList<>();
                    for (int i = 0; i < lenght; i++) {
                        // A non-object entry becomes the string "null" before it reaches SWAlbum.
                        SWAlbum album = new SWAlbum(String.valueOf(albumJson.optJSONObject(i)));
                        albums.add(album);
                    }
                }
            }

            // A JSON null for last_album leaves the field null.
            if (object.has("last_album") && !object.isNull("last_album")) {
                last_album = new SWAlbum(String.valueOf(object.optJSONObject("last_album")));
            }
        } catch (JSONException ignored) {}
    }

    public String toString() {
        return "[" + this.getClass().getSimpleName() + " description" + " => artist_id:" + artist_id + ", name:" + name + ", nb_albums:" + nb_albums + "]";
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
        final SWArtist other = (SWArtist) obj;
        // Two artists are equal when artist_id matches; every other field is ignored.
        return other.artist_id == artist_id;
    }

    @Override
    public int hashCode() {
        return (int) (artist_id ^ (artist_id >>> 32));
    }
}
