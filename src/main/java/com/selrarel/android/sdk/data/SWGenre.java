/*
 * Genre model parsed from a JSON string with id and title, keeping the raw text. Equality and
 * hashing rely on genre_id alone.
 */
package com.selrarel.android.sdk.data;

import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent a music genre
 */

public class SWGenre implements Serializable {
    private static final long serialVersionUID = 5700530038709666951L;

    public long genre_id; //ID of the genre
    public String title; //Name of the genre
    public String json; //JSON representation of this object

    public SWGenre(String stringJSON) {

        try {
            if (!SWUtils.isStringEmpty(stringJSON)) {
                json = stringJSON;
            }
            // Unparseable input is caught below, leaving genre_id at 0 and title null. A missing
            // id gives 0, and a missing title gives an empty string.
            JSONObject object = new JSONObject(stringJSON);
            genre_id = object.optLong("id");
            title = object.optString("title");
        } catch (JSONException ignored) {}
    }

    public String toString() {
        return "[" + this.getClass().getSimpleName() + " description" + " => genre_id:" + genre_id + ", title:" + title + "]";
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
        final SWGenre other = (SWGenre) obj;
        // Compares only the id, so two genres with the same id but different titles are equal.
        return other.genre_id == genre_id;
    }

    @Override
    public int hashCode() {
        return (int) (genre_id ^ (genre_id >>> 32));
    }
}
