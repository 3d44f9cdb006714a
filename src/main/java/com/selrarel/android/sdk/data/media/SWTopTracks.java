/*
 * Holds a list of top tracks, built either from a JSON page or from an in-memory list, and tagged
 * with an id derived from the current user. The JSON constructor takes the count from "count_item"
 * and builds one SWTrack per entry of "items"; the list constructor copies the tracks it is given.
 * setTracks keeps nb_tracks in step with a replacement list. Equality compares only the
 * user-derived id, never the tracks.
 */
package com.selrarel.android.sdk.data.media;

import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.tools.SWModelUtils;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SWTopTracks implements Serializable {

	private CopyOnWriteArrayList<SWTrack> mTracks;

	private int nb_tracks;
	/**
	 * Stays 0 when no user is current, so all such instances compare equal.
	 */
	public long id_generated_from_uuid;

	public String json;

	public CopyOnWriteArrayList<SWTrack> getTracks() {
		return mTracks;
	}

	public void setTracks(CopyOnWriteArrayList<SWTrack> tracks) {
		mTracks = tracks;
		// tracks must be non-null, because its size is read at once.
		nb_tracks = mTracks.size();
	}

	public int getNb_tracks() {
		return nb_tracks;
	}

	public SWTopTracks(String json) {
		try {
			if (!SWUtils.isStringEmpty(json)) {
				this.json = json;
			}

			JSONObject jsonObject = new JSONObject(json);

			if (SWOfflineManager.getDefault().getCurrentUser() != null) {
				this.id_generated_from_uuid = SWModelUtils.generateUniqueId(SWOfflineManager.getDefault().getCurrentUser().user_id);
			}

			if (jsonObject.has("count_item")) {
				// count_item sets nb_tracks independently of how many items follow, so the two can
				// differ; without the key, nb_tracks stays 0.
				this.nb_tracks = jsonObject.optInt("count_item");
			}

			if (jsonObject.has("items")) {
				JSONArray tracksJson = jsonObject.optJSONArray("items");
				int count_track = tracksJson.length();

				// No items leaves mTracks null, which toString handles by printing 0.
				if (count_track > 0) {
					this.mTracks = new CopyOnWriteArrayList<SWTrack>();

					for (int i = 0; i < count_track; i++) {
						SWTrack item = new SWTrack(String.valueOf(tracksJson.optJSONObject(i)));

						this.mTracks.add(item);
					}
				}
			}

		} catch (JSONException e) {
		}
	}

	public SWTopTracks(@Nullable List<SWTrack> tracks) {
		if (SWOfflineManager.getDefault().getCurrentUser() != null) {
			this.id_generated_from_uuid = SWModelUtils.generateUniqueId(SWOfflineManager.getDefault().getCurrentUser().user_id);
		}

		if (tracks != null) {
			this.nb_tracks = tracks.size();
			// The caller's list is copied into a new CopyOnWriteArrayList, so later changes to it
			// do not reach this object.
			this.mTracks = new CopyOnWriteArrayList<>(tracks);
		} else {
			this.nb_tracks = 0;
			this.mTracks = new CopyOnWriteArrayList<>();
		}
	}

	@Override
	public String toString() {
		if (mTracks != null) {
			return "[" + this.getClass().getSimpleName() + " description => id_generated_from_uuid:" + this.id_generated_from_uuid + ", nb tracks:" + this.mTracks.size() + "]";
		} else {
			return "[" + this.getClass().getSimpleName() + " description => id_generated_from_uuid:" + this.id_generated_from_uuid + ", nb tracks:0]";
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (getClass() != obj.getClass())
			return false;
		final SWTopTracks other = (SWTopTracks) obj;
		if (other.id_generated_from_uuid == this.id_generated_from_uuid)
			return true;
		else
			return false;
	}
}
