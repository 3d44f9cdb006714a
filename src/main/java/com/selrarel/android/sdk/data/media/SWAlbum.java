/*
 * Models an album parsed from a JSON response and turns it into React Native bridge maps. The JSON
 * constructor reads the scalar fields, the nested covers, rights and label, and builds SWTrack and
 * SWArtist lists from the "tracks.items" and "artists" arrays, keeping the raw string in json.
 * setTracks swaps the track list and rewrites the track items inside json so the stored string
 * matches the list. toWritableMap and getLightObjectForEvent both send the id, and the full map
 * also carries each track's own map. Equality and hashing rest on album_id alone.
 */
package com.selrarel.android.sdk.data.media;

import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.selrarel.android.sdk.data.SWArtist;
import com.selrarel.android.sdk.data.SWLabel;
import com.selrarel.android.sdk.tools.SWUtils;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SWAlbum implements Serializable, SWMedia {

	private static final long serialVersionUID = -7649703315041418752L;
	
	public Long album_id;
	public String title, cover_small, cover_medium, cover_large, cover_extra_large;
	public String subtitle;
	public String icpn;
	public String type;
	public int duration;
	public int nb_tracks;
	public boolean right_download, right_stream, right_offline;
	public SWLabel label;
	public CopyOnWriteArrayList<SWArtist> artists;

	/**
	 * Null until tracks come from a non-empty items array or through setTracks, so callers of
	 * getTracks must handle null.
	 */
	private CopyOnWriteArrayList<SWTrack> mTracks;

	
	public CopyOnWriteArrayList<SWTrack> getTracks() {
		return mTracks;
	}
	
	/**
	 * Replaces the list and, when possible, rewrites json so that its "tracks.items" holds each
	 * new track's own JSON.
	 */
	public void setTracks( CopyOnWriteArrayList<SWTrack> tracks ) {
		mTracks = tracks;
		try {
			JSONObject jsonObject = new JSONObject(json);
			// json is rewritten only when it already holds a "tracks" object; otherwise mTracks
			// changes while json keeps its old items.
			if ( jsonObject.has("tracks") && jsonObject.optJSONObject("tracks") != null ) {
				CopyOnWriteArrayList<JSONObject> tracksJson = new CopyOnWriteArrayList<JSONObject>();
				for (SWTrack track : mTracks) {
					tracksJson.add(new JSONObject(track.json));
				}
				// Each track's json becomes one element, in list order, replacing whatever items
				// the album JSON held.
				jsonObject.getJSONObject("tracks").put("items", new JSONArray(tracksJson));
				json = jsonObject.toString();
			}

		} catch (JSONException e) {
			// The new list is still in place, because the assignment comes before the try, but
			// json is left unchanged.
			e.printStackTrace();
		}		
	}
	
	/**
	 * Raw JSON the album was built from, later rewritten by setTracks; null after the id/title
	 * constructor or an empty input string.
	 */
	public String json;
	
	
	@Override
	public Long getId() {
		return album_id;
	}

	@Override
	public WritableMap getLightObjectForEvent() {
		WritableMap params = new WritableNativeMap();
		params.putDouble("album_id",
				this.album_id.longValue());
		return params;
	}

	@Override
	public WritableMap toWritableMap() {
		WritableMap params = new WritableNativeMap();
		params.putDouble("id",
				this.album_id.longValue());

		// mTracks stays null when the source JSON had no track items; the array is then empty.
		WritableArray tracks = tracksToWritableMap();
		params.putArray("tracks", tracks);

		return params;
	}

	private WritableArray tracksToWritableMap() {
		WritableArray tracksMapList = new WritableNativeArray();

		if (getTracks() != null) {
			for (SWTrack track : getTracks()) {
				tracksMapList.pushMap(track.toWritableMap());

			}
		}

		return tracksMapList;
	}

	/**
	 * Builds a bare album with no JSON, tracks or artists; SWTrack.create uses it to hold only an
	 * album id.
	 */
	public SWAlbum(Long album_id, String title) {
		this.album_id = album_id;
		this.title = title;
	}	
	
	public SWAlbum(String json) {
		try {
			// An empty string is not stored, and parsing it raises JSONException, which is caught
			// below, so every field keeps its default.
			if(!SWUtils.isStringEmpty(json))
				this.json = json;
			
			JSONObject jsonObject = new JSONObject(json);
			
			// optLong yields 0 when "id" is absent, so album_id is never null on this path.
			this.album_id = jsonObject.optLong("id");
			this.title = jsonObject.optString("title");
			this.subtitle =jsonObject.optString("subtitle");
			this.icpn = jsonObject.optString("icpn");
			this.type = jsonObject.optString("type");
			this.duration = jsonObject.optInt("duration");
			if ( jsonObject.has("covers") && jsonObject.optJSONObject("covers") != null ) {
				this.cover_small = jsonObject.optJSONObject("covers").optString("small");
				this.cover_medium = jsonObject.optJSONObject("covers").optString("medium");
				this.cover_large = jsonObject.optJSONObject("covers").optString("large");
				// The JSON key for the largest size is "extralarge", without an underscore.
				this.cover_extra_large = jsonObject.optJSONObject("covers").optString("extralarge");
			}
			this.nb_tracks = jsonObject.optInt("nb_tracks");
			
			if ( jsonObject.has("rights") && jsonObject.optJSONObject("rights") != null ) {
				this.right_download = jsonObject.optJSONObject("rights").optBoolean("download");
				this.right_stream = jsonObject.optJSONObject("rights").optBoolean("stream");
				this.right_offline = jsonObject.optJSONObject("rights").optBoolean("offline");
			}

			if ( jsonObject.has("label") && jsonObject.optJSONObject("label") != null ) {
				// The nested label object is passed on as its JSON text.
				this.label = new SWLabel(String.valueOf(jsonObject.optJSONObject("label")));
			}
			
			if ( jsonObject.has("tracks") && jsonObject.optJSONObject("tracks") != null ) {
				if ( jsonObject.optJSONObject("tracks").has("items") ) {
					if ( jsonObject.optJSONObject("tracks").optJSONArray("items") != null ) {
						JSONArray tracksJson = jsonObject.optJSONObject("tracks").optJSONArray("items");						
						int count_track = tracksJson.length();
						// An empty items array leaves mTracks null rather than empty; artists
						// below follow the same rule.
						if ( count_track > 0 ) {
							this.mTracks = new CopyOnWriteArrayList<SWTrack>();
							for (int i = 0; i < count_track; i++) {
								SWTrack track = new SWTrack(String.valueOf(tracksJson.optJSONObject(i)));
								this.mTracks.add(track);								
							}
						}
					}
				}
			}
			
			if ( jsonObject.has("artists") && jsonObject.optJSONArray("artists") != null ) {						
				JSONArray artistsJson = jsonObject.optJSONArray("artists");						
				int count_artist = artistsJson.length();
				if ( count_artist > 0 ) {
					this.artists = new CopyOnWriteArrayList<SWArtist>();
					for (int i = 0; i < count_artist; i++) {
						SWArtist artist = new SWArtist(String.valueOf(artistsJson.optJSONObject(i)));		
						this.artists.add(artist);	
						
					}
				}
			}				
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return "["+this.getClass().getSimpleName()+" description => album_id:"+this.album_id+", title:"+this.title+", subtitle:"+this.subtitle+", nb_tracks:"+this.nb_tracks+"]";
	}	
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (getClass() != obj.getClass())
			return false;
		final SWAlbum other = (SWAlbum) obj;
		// Two null ids count as equal; for example, albums with id 7 but different titles are
		// equal, which matches hashCode.
		if ( other.album_id != null ? other.album_id.equals(this.album_id) : this.album_id == null )
			return true;
		else
			return false;
	}

	@Override
	public int hashCode() {
		return album_id != null ? album_id.hashCode() : 0;
	}

	@Override
	public String getCover() {
		// The medium size is the only cover exposed through SWMedia.
		return cover_medium;
	}
	
}
