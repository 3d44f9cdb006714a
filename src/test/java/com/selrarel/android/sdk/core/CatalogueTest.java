/*
 * Tests of the catalogue calls of SWRequestFactory against a local web service reached through
 * SdkCaller. Each call takes a path relative to the base url, a callback and a tag. The tests
 * check how albums, tracklists, artists and their lists are parsed, that a second album call is
 * answered from the cache, that setTracks rewrites the model's JSON, and how models behave as
 * HashSet keys and under Java serialization. They also cover URL building with the token, a POST,
 * cancellation by tag and of all requests, and image loading through SWImageCache. app.get yields
 * the value the callback receives, and app.requests counts the requests the web service saw for a
 * method and path.
 */
package com.selrarel.android.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.obnelia.digster.R;

import com.selrarel.android.sdk.data.SWArtist;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** The catalogue calls of SWRequestFactory, made by an app with the paths it chooses. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    private SdkCaller app;

    @Before
    public void start() throws Exception {
        app = new SdkCaller();
    }

    @After
    public void stop() {
        app.stop();
    }

    private static String ids(List<SWTrack> tracks) {
        return tracks.stream().map(t -> String.valueOf(t.track_id)).collect(Collectors.joining(" "));
    }

    @Test
    public void albumAndTracklistAreParsedAndTheAlbumIsThenServedFromTheCache() {
        // Asks for the same album twice, with the same checks on both answers.
        for (int i = 0; i < 2; i++) {
            SWAlbum album = app.get(r -> SWRequestFactory.getAlbum("albums/101", r, "album"));
            assertEquals("Northern Lights", album.title);
            assertEquals("The Fjords", album.artists.get(0).name);
            assertEquals("Midnight Sun", album.getTracks().get(2).title);
        }
        // Only one GET reached the web service, so the second answer came from the cache.
        assertEquals(1, app.requests("GET /albums/101"));
        SWTrackList tracklist = app.get(r -> SWRequestFactory.getTracklist("tracklists/502", r, "tracklist"));
        assertEquals("Road Trip", tracklist.title);
        assertEquals(4, tracklist.getTracks().size());
        // Tracklist 502 lists tracklist 501 among its lists.
        assertEquals(501, tracklist.lists.get(0).tracklist_id);
    }

    @Test
    public void artistWithItsAlbumsAndItsSimilarArtistsAreParsed() {
        SWArtist artist = app.get(r -> SWRequestFactory.getArtist("artists/11", r, "artist"));
        // Several fields are joined into one string, so a single assertion checks the name, an
        // album count of 1, the first album's title and the last album's id of 101.
        assertEquals("The Fjords 1 Northern Lights 101", artist.name + " " + artist.nb_albums + " " + artist.albums.get(0).title + " " + artist.last_album.album_id);
        // The mega picture url is built on the web service's base url with the path
        // artists/11/cover and a width of 800.
        assertEquals(app.webService.baseUrl() + "artists/11/cover?width=800", artist.picture_mega);
        List<SWArtist> similars = app.<CopyOnWriteArrayList<SWArtist>>get(r -> SWRequestFactory.getArtists("artists/11/similars", r, "similars"));
        assertEquals("Ina Berg Sandstone", similars.stream().map(a -> a.name).collect(Collectors.joining(" ")));
    }

    @Test
    public void albumsAndPublicTracklistsAreListed() {
        List<SWAlbum> albums = app.<CopyOnWriteArrayList<SWAlbum>>get(r -> SWRequestFactory.getAlbums("artists/12/albums", r, "albums"));
        // Each album gives its title, subtitle and track count: Quiet Harbour, EP, 2.
        assertEquals("Quiet Harbour EP 2", albums.stream().map(a -> a.title + " " + a.subtitle + " " + a.nb_tracks).collect(Collectors.joining(" ")));
        List<SWTrackList> tracklists = app.<CopyOnWriteArrayList<SWTrackList>>get(r -> SWRequestFactory.getTracklists("tracklists", r, "tracklists"));
        assertEquals("Morning Mix 3 Road Trip 4", tracklists.stream().map(t -> t.title + " " + t.nb_tracks).collect(Collectors.joining(" ")));
    }

    @Test
    public void albumsAndTracklistsListedWithoutTracksGiveNoTrackMaps() {
        List<SWAlbum> albums = app.<CopyOnWriteArrayList<SWAlbum>>get(r -> SWRequestFactory.getAlbums("artists/12/albums", r, "albums"));
        // Albums and tracklists listed without tracks still map to a tracks array, and it is
        // empty.
        assertEquals(0, albums.get(0).toWritableMap().getArray("tracks").size());
        List<SWTrackList> tracklists = app.<CopyOnWriteArrayList<SWTrackList>>get(r -> SWRequestFactory.getTracklists("tracklists", r, "tracklists"));
        assertEquals(0, tracklists.get(0).toWritableMap().getArray("tracks").size());
    }

    @Test
    public void setTracksRewritesTheJsonOfTheAlbumAndTheTracklist() {
        SWAlbum album = app.get(r -> SWRequestFactory.getAlbum("albums/101", r, "album"));
        // subList(2, 3) keeps only the third track, 1003. Building a new album from album.json
        // shows that setTracks rewrote the JSON and not only the list.
        album.setTracks(new CopyOnWriteArrayList<>(album.getTracks().subList(2, 3)));
        assertEquals("1003", ids(new SWAlbum(album.json).getTracks()));
        SWTrackList tracklist = app.get(r -> SWRequestFactory.getTracklist("tracklists/502", r, "tracklist"));
        // subList(3, 4) keeps only the fourth track, 2004.
        tracklist.setTracks(new CopyOnWriteArrayList<>(tracklist.getTracks().subList(3, 4)));
        assertEquals("2004", ids(new SWTrackList(tracklist.json).getTracks()));
    }

    @Test
    public void equalModelsAreOneKeyOfAHashSet() {
        SWAlbum album = app.get(r -> SWRequestFactory.getAlbum("albums/101", r, "album"));
        SWAlbum other = app.get(r -> SWRequestFactory.getAlbum("albums/103", r, "other"));
        SWTrackList tracklist = app.get(r -> SWRequestFactory.getTracklist("tracklists/502", r, "tracklist"));
        SWTrackList listed = app.get(r -> SWRequestFactory.getTracklist("tracklists/501", r, "listed"));
        SWTrack first = album.getTracks().get(0);
        SWTrack second = album.getTracks().get(1);
        // albums 101, tracks 1002, artists 11, genres 1, labels 21, tracklists 501
        assertEquals(6, new HashSet<>(Arrays.asList(album, first.album, second, tracklist.getTracks().get(2), album.artists.get(0),
                first.artists.get(0), first.genre, second.genre, album.label, other.label, tracklist.lists.get(0), listed)).size());
    }

    @Test
    public void aTrackWithItsNotificationCoverCanBeSerialized() throws Exception {
        SWTrack track = app.<CopyOnWriteArrayList<SWTrack>>get(r -> SWRequestFactory.getTracks("albums/101/tracks", r, "tracks")).get(0);
        // A 64 by 64 bitmap is set as the notification cover. Bitmap does not implement
        // Serializable, so writeObject completing shows that the cover does not break serializing
        // the track.
        track.trackCoverForNotificationDisplay = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(track);
    }

    @Test
    public void tracksComeOnceWithTheirAlbums() throws Exception {
        List<SWTrack> tracks = app.<CopyOnWriteArrayList<SWTrack>>get(r -> SWRequestFactory.getTracks("tracklists/501/tracks", r, "tracks"));
        assertEquals("Aurora Oasis Low Tide", tracks.stream().map(t -> t.title).collect(Collectors.joining(" ")));
        assertEquals("Northern Lights Desert Roads Quiet Harbour", tracks.stream().map(t -> t.album.title).collect(Collectors.joining(" ")));
        // The JSON held by app has three items, one per track returned, so no track came twice.
        assertEquals(3, new JSONObject(app.json).getJSONArray("items").length());
        // a track's cover is where the web service sends the cover request on to
        String cover = app.webService.baseUrl() + "images/albums/101?width=400";
        // The result of await is ignored, so on a timeout the assertion below reports the actual
        // url.
        app.js.await(() -> cover.equals(tracks.get(0).cover_small), 10000);
        assertEquals(cover, tracks.get(0).cover_small);
    }

    @Test
    public void tracksWhoseAlbumsCannotBeHadComeOnceWithoutThem() {
        app.<CopyOnWriteArrayList<SWTrack>>get(r -> SWRequestFactory.getTracks("tracklists/501/tracks", r, "tracks"));
        // the track list now comes from the cache, and no album can be had
        app.webService.stop();
        List<SWTrack> tracks = app.<CopyOnWriteArrayList<SWTrack>>get(r -> SWRequestFactory.getTracks("tracklists/501/tracks", r, "tracks"));
        assertEquals("Aurora Oasis Low Tide", tracks.stream().map(t -> t.title).collect(Collectors.joining(" ")));
    }

    @Test
    public void aUrlWithParametersAndTheTokenHasOneQueryString() {
        Bundle params = new Bundle();
        params.putString("format", "high");
        Bundle dataSpe = new Bundle();
        dataSpe.putString(SWRequestFactory.SWRequestConfig.REQUEST_WS_BASE_URL, app.webService.baseUrl());
        dataSpe.putString(SWRequestFactory.SWRequestConfig.REQUEST_WS_PATH, "tracks/1001/play");
        dataSpe.putBoolean(SWRequestFactory.SWRequestConfig.REQUEST_WS_TOKEN, true);
        String token = SWOfflineManager.getDefault().getCurrentUser().access_token;
        // The expected url has a single query string: the format parameter first, then the user
        // token joined with &.
        assertEquals(app.webService.baseUrl() + "tracks/1001/play?format=high&user=" + token, SWRequestFactory.getUrlWithParams(params, dataSpe));
    }

    @Test
    public void postSendsTheJsonWithTheToken() throws Exception {
        JSONObject stat = new JSONObject().put("track_id", 1001).put("status", "started");
        // The body is {"items": [{"track_id": 1001, "status": "started"}]}, and the web service
        // answers with a count of 1.
        JSONObject body = new JSONObject().put("items", new JSONArray().put(stat));
        String answer = app.get(r -> SWRequestFactory.post("stats", body, true, r, "post"));
        assertEquals(1, new JSONObject(answer).getInt("count"));
        // Checks the user value that the web service recorded from the post, which shows the token
        // was sent with it.
        assertEquals("6f1c2b9e-4d3a-4b8e-9c1f-2a7d5e8b0c11", app.webService.stats().get(0).getString("user"));
    }

    @Test
    public void cancelledRequestsAreNotAnswered() {
        // The callbacks are built directly so that their call counts can be read after cancelling.
        SdkCaller.Result<SWAlbum> cancelled = new SdkCaller.Result<>();
        SWRequestFactory.getAlbum("albums/102", cancelled, "cancelled");
        SWRequestFactory.cancelRequestWithTag("cancelled");
        // Waiting for this second request to be answered gives the cancelled one time to have
        // answered if it was still live.
        app.<SWAlbum>get(r -> SWRequestFactory.getAlbum("albums/103", r, "kept"));
        SdkCaller.Result<SWAlbum> pending = new SdkCaller.Result<>();
        SWRequestFactory.getAlbum("albums/101", pending, "pending");
        SWRequestFactory.cancelAllRequests();
        // The 500 ms pause leaves time for any answer to either cancelled request before the
        // counts are checked.
        app.js.waitMs(500);
        assertEquals(0, cancelled.calls);
        assertEquals(0, pending.calls);
    }

    @Test
    public void loadImageViewShowsTheCoverAndAnUnknownOneKeepsTheDefaultImage() {
        SWAlbum album = app.get(r -> SWRequestFactory.getAlbum("albums/101", r, "album"));
        ImageView view = new ImageView(app.js.context());
        List<Object> heard = new ArrayList<>();
        ImageLoader.ImageListener listener = new ImageLoader.ImageListener() {
            // Records the bitmap of each response, or the error.
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) { heard.add(response.getBitmap()); }
            public void onErrorResponse(VolleyError error) { heard.add(error); }
        };
        SWImageCache.getDefault().loadImageView(view, album.cover_small, 200, 200, R.drawable.icon, listener);
        // The default icon is shown at once, before the cover has loaded.
        assertEquals(R.drawable.icon, shadowOf(view.getDrawable()).getCreatedFromResId());
        assertTrue(app.js.await(() -> !heard.isEmpty(), 10000));
        Bitmap cover = (Bitmap) heard.get(0);
        assertEquals(200, cover.getWidth());
        // The cover arrives at the requested width of 200, and the view shows that same bitmap.
        assertSame(cover, ((BitmapDrawable) view.getDrawable()).getBitmap());

        // Replacing 101 with 999 in the cover url asks for an unknown cover. It must end in an
        // error and leave the default icon in the view.
        SWImageCache.getDefault().loadImageView(view, album.cover_small.replace("101", "999"), 200, 200, R.drawable.icon, listener);
        assertTrue(app.js.await(() -> heard.size() == 2, 10000));
        assertTrue(heard.get(1) instanceof VolleyError);
        assertEquals(R.drawable.icon, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
