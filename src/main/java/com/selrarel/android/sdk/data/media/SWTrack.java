/*
 * Models a track parsed from JSON and exposes it to React Native through SWMedia. create() fills
 * the ids, text fields, rights, album id, label, genre, artists and albums from the JSON. The JSON
 * constructor then builds an unresolved cover URL from the album id and starts a
 * RedirectionUrlGetterTask on the track. setCoverFinalUrl writes one URL into every cover size of
 * the track and of its album. Another constructor copies a track for a local file, and a third
 * builds a display-only track from a title, album name and cover; equality and hashing use
 * track_id.
 */
package com.selrarel.android.sdk.data.media;

import android.graphics.Bitmap;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.selrarel.android.sdk.core.SWConfigManager;
import com.selrarel.android.sdk.core.SWRequestFactory;
import com.selrarel.android.sdk.data.SWArtist;
import com.selrarel.android.sdk.data.SWGenre;
import com.selrarel.android.sdk.data.SWLabel;
import com.selrarel.android.sdk.tools.SWUtils;
import com.selrarel.android.sdk.tools.tasks.RedirectionUrlGetterTask;

import java.io.Serializable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SWTrack implements Serializable, SWMedia {

	private static final long serialVersionUID = -4996357066521223138L;
	
	public long track_id;
	public String title, subtitle, isrc, release_date, p_line, localFileName = "", localFilePath = "";
	public int volume, pos, duration;
	public boolean right_download, right_stream, right_offline;
	public long offline_id;
	public SWAlbum album;
	public SWGenre genre;
	public SWLabel label;
	public CopyOnWriteArrayList<SWArtist> artists;
	public CopyOnWriteArrayList<SWAlbum> albums;
	/**
	 * Cover endpoint URL built from the album id; only the JSON constructor sets it.
	 */
	public String cover_url_before_redirection;	
	public String cover_small, cover_medium, cover_large, cover_extra_large;
	/**
	 * Null until setTracklist_id is called; once set, it replaces the album id in event maps.
	 */
	public Long tracklist_id = null;
	public String tracklist_title = "";
	public String json;	
	/**
	 * Transient, so Java serialization skips it and it is null after deserialization.
	 */
	public transient Bitmap trackCoverForNotificationDisplay = null;	
	
	public void setTracklist_id(long tracklistId) {
		this.tracklist_id = Long.valueOf(tracklistId);
	}
	
	public void setTracklist_title(String tracklistTitle) {
		this.tracklist_title = tracklistTitle;
	}
	
	@Override
	public Long getId() {
		return this.track_id;
	}

	@Override
	public WritableMap getLightObjectForEvent() {
		WritableMap params = new WritableNativeMap();
		params.putDouble("track_id", this.track_id);

		// A tracklist id takes precedence over the album id, so an event carries at most one of
		// the two keys.
		if (this.tracklist_id != null) {
			params.putDouble("tracklist_id", this.tracklist_id.longValue());
		} else if (this.album != null && this.album.album_id != null) {
			// create() sets album_id to null when "id_album" is absent; the event then carries
			// the track id alone.
			params.putDouble("album_id",
					this.album.album_id.longValue());
		}

		return params;
	}
	
	private void generateCoverUrlBeforeRedirection() {
		String restMethodUrl = SWConfigManager.getInstance().getEndpoint("getAlbumCover");
		String getCoverUrl = String.format(restMethodUrl, album != null && album.album_id != null ? album.album_id.longValue() : 0L);
		cover_url_before_redirection = "https://"+SWRequestFactory.getWsBaseURL()+getCoverUrl + "?width=" + 400;
	}

	/**
	 * Also overwrites the covers of the album object, so every track holding that same SWAlbum
	 * sees the new URL.
	 */
	public void setCoverFinalUrl(String url) {
		if (album != null) {
			album.cover_extra_large = url;
			album.cover_large = url;
			album.cover_medium = url;
			album.cover_small = url;
		}
		
		cover_small = url;
		cover_medium = url;
		cover_large = url;
		cover_extra_large = url;
	}

	public SWTrack(String json) {

		// create must run first, because the cover URL depends on the album it sets.
		create(json);

		generateCoverUrlBeforeRedirection();

		// redirection getter
		RedirectionUrlGetterTask redirectionUrlGetterTask = new RedirectionUrlGetterTask(this);
		redirectionUrlGetterTask.execute();
	}
	
	public SWTrack(String localFileName, String localFilePath, SWTrack track) {

		// Reparses the source track's json, then takes its album object and covers directly.
		// Resolved covers carry over without the redirection task, and the album object is shared,
		// not copied.
		create(track.json);
		this.album = track.album;
		this.cover_small = track.cover_small;
		this.cover_medium = track.cover_medium;
		this.cover_large = track.cover_large;
		this.cover_extra_large = track.cover_extra_large;
		this.localFileName = localFileName;
		this.localFilePath = localFilePath;
	}
	
	public SWTrack(String title, String albumName, String coverUrl) {
		this.title = title;
		// track_id and album id are both 0, and json stays null.
		this.album = new SWAlbum(0L, albumName);
		this.cover_medium = coverUrl;
	}

	@Override
	public String getCover()
	{
		return cover_medium;
	}
		
	private SWTrack create(String json) {
		try {
			// Empty json is not stored and makes the parse below throw; the exception is swallowed
			// and the fields keep their defaults.
			if(!SWUtils.isStringEmpty(json))
				this.json = json;
			
			JSONObject jsonObject = new JSONObject(json);

			this.track_id = jsonObject.optLong("id");

			this.isrc = jsonObject.optString("isrc");

			this.title = jsonObject.optString("title");

			this.subtitle = jsonObject.optString("subtitle");

			this.volume = jsonObject.optInt("volume");

			this.pos = jsonObject.optInt("pos");

			this.release_date = jsonObject.optString("release_date");

			this.p_line = jsonObject.optString("p_line");

			this.duration = jsonObject.optInt("duration");
			
			SWConfigManager.getInstance().getOfflineId();
			
			// offline_id simply mirrors track_id.
			this.offline_id = track_id;
			
			if (jsonObject.has("rights") ) {
				this.right_download = jsonObject.optJSONObject("rights").optBoolean("download");
				this.right_stream = jsonObject.optJSONObject("rights").optBoolean("stream");
				this.right_offline = jsonObject.optJSONObject("rights").optBoolean("offline");
			}
			
			// Whenever the JSON parses, the track ends up with an SWAlbum holding at most an id
			// and an empty title.
			if (jsonObject.has("id_album"))	{
				this.album = new SWAlbum(jsonObject.optLong("id_album"), "");
			} else {
				this.album = new SWAlbum(null, "");
			}


			if (jsonObject.has("label")) {
				if (jsonObject.optJSONObject("label") != null) {
					this.label = new SWLabel(String.valueOf(jsonObject.optJSONObject("label")));
				}
			}
			
			if (jsonObject.has("genre")) {
				if (jsonObject.optJSONObject("genre") != null) {
					this.genre = new SWGenre(String.valueOf(jsonObject.optJSONObject("genre")));
				}
			}

			if (jsonObject.has("artists"))	{
				if (jsonObject.optJSONArray("artists") != null) {
					JSONArray artistsJson = jsonObject.optJSONArray("artists");
					int count_artist = artistsJson.length();

					if (count_artist > 0) {
						this.artists = new CopyOnWriteArrayList<SWArtist>(); 
						for (int i = 0; i < count_artist; i++)
						{
							SWArtist artist = new SWArtist(String.valueOf(artistsJson.optJSONObject(i)));		
							this.artists.add(artist);						
						}
					}
				}
			}

			if (jsonObject.has("albums"))	{
				if (jsonObject.optJSONArray("albums") != null) {
					JSONArray albumsJson = jsonObject.optJSONArray("albums");
					int count_album = albumsJson.length();

					if (count_album > 0) {
						this.albums = new CopyOnWriteArrayList<SWAlbum>();
						for (int i = 0; i < count_album; i++)	{
							// Each nested album is parsed in full by the SWAlbum JSON constructor,
							// including its own tracks, unlike the id-only album above.
							SWAlbum album = new SWAlbum(String.valueOf(albumsJson.optJSONObject(i)));
							this.albums.add(album);
						}
					}
				}
			}
			
		} catch (JSONException e) {
		}

		return this;
	}
	
	@Override
	public WritableMap toWritableMap() {
		WritableMap params = new WritableNativeMap();
		// Only the id is sent; the long is widened to double for the bridge.
		params.putDouble("id",
				(this.track_id));

		return params;
	}

	@Override
	public String toString() {
		if (this.album != null)
			return "[" + this.getClass().getSimpleName() + " description => track_id:" + this.track_id + ", title:" + this.title + ", album_id:" + this.album.album_id + ", local_file_name:" + this.localFileName + ", local_file_path:" + this.localFilePath + ", offline_id:" + this.offline_id + "]";
		else
			return "[" + this.getClass().getSimpleName() + " description => track_id:" + this.track_id + ", title:" + this.title + ", local_file_name:" + this.localFileName + ", local_file_path:" + this.localFilePath + ", offline_id:" + this.offline_id + "]";

	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (getClass() != obj.getClass())
			return false;
		final SWTrack other = (SWTrack) obj;
		if (other.track_id == this.track_id)
			return true;
		else
			return false;
	}

	@Override
	public int hashCode() {
		// Folds the two 32-bit halves of the long; for example, track_id 2^32+5 gives (2^32+5)^1 =
		// 2^32+4, which truncates to 4.
		return (int) (track_id ^ (track_id >>> 32));
	}
	
	public String getArtist()
	{
		String artistFeat = "";
		if (this.artists != null && !this.artists.isEmpty())
		{
			for (SWArtist a : this.artists) {
				artistFeat += a.name;
				// No separator follows the element that is identical to the last one; for example,
				// artists A, B and C give "A - B - C".
				if (a != this.artists.get(this.artists.size() - 1))
					artistFeat += " - ";
			}
		}
		return artistFeat;
	}
}
