/*
 * Drives OfflineModule, DownloadModule and PlayerModule through OfflineApp, which runs the
 * JavaScript bridge against a local web-service instance with alice logged in. Before each test a
 * new app is built with its own web service and login, and after the test both are stopped.
 * Content is made offline with OfflineApp.download, which returns only after the matching
 * DOWNLOAD_CONTENT_FINISHED event and once background work is idle, so the queries that follow see
 * finished data. Where no call can set up a case, the tests reach into SWOfflineManager and the
 * web service's fields by reflection.
 */
package com.selrarel.android.sdk.modules;

import static com.selrarel.android.sdk.modules.OfflineApp.ids;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnelia.digster.host.JsSide;
import com.selrarel.android.sdk.core.SWOfflineManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** OfflineModule's jobs and offline playback, called as JavaScript calls them, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfflineModuleTest {
    private OfflineApp app;

    @Before
    public void start() throws Exception {
        // Starts the web service on a free port, starts the app, initialises the SDK and logs
        // alice in, so every test begins with an access token.
        app = new OfflineApp();
    }

    @After
    public void stop() {
        // OfflineApp.stop first waits for any running download to end, then stops the app and the
        // web service.
        app.stop();
    }

    /**
     * Calls the given OfflineModule query with one content id and reads the ids from the "tracks"
     * list of the returned map; a null result, as for content that is not offline, would fail with
     * a NullPointerException.
     */
    private List<Object> tracks(String method, int id) {
        List<Object> tracks = new ArrayList<>();
        for (Object track : (List<?>) ((Map<?, ?>) app.call("OfflineModule", method, id)).get("tracks")) {
            // Converted to long so the list equals one built by ids(), whose elements are Longs;
            // an Integer or Double from the bridge would not equal them.
            tracks.add(((Number) ((Map<?, ?>) track).get("id")).longValue());
        }
        return tracks;
    }

    @Test
    public void theQueriesDescribeTheOfflineAlbumsTracklistsTracksAndCovers() throws Exception {
        app.download("DOWNLOAD_CONTENT_FINISHED 101", "DownloadModule", "setOfflineAlbum", 101);
        // The false argument is passed through to the job unchanged; the test that follows uses
        // true for the same call.
        app.download("DOWNLOAD_CONTENT_FINISHED 501", "DownloadModule", "setOfflineTracklist", 501, false);

        assertEquals(true, app.call("OfflineModule", "isAlbumOffline", 101));
        assertEquals(false, app.call("OfflineModule", "isAlbumOffline", 102));
        assertEquals(true, app.call("OfflineModule", "isOfflineTracklist", 501));
        assertEquals(false, app.call("OfflineModule", "isOfflineTracklist", 502));
        // Six ids are asked and four are reported: 1001 to 1003 come from album 101 and 2002 from
        // tracklist 501; 2001 belongs to neither, and 3001 is in the tracklist but was not stored.
        assertEquals(ids(1001, 1002, 1003, 2002), app.offline(1001, 1002, 1003, 2001, 2002, 3001));
        assertEquals(ids(1001, 1002, 1003), tracks("getOfflineAlbum", 101));
        assertNull(app.call("OfflineModule", "getOfflineAlbum", 102));
        assertEquals(ids(101), OfflineApp.asList(app.call("OfflineModule", "getAlbumsOffline")));
        assertEquals(ids(1001, 2002, 3001), tracks("getOfflineTracklist", 501));
        assertEquals(ids(501), OfflineApp.asList(app.call("OfflineModule", "getTracklistsOffline")));
        String albumCover = (String) app.call("OfflineModule", "getCoverOfflinePath", 101, "SWAlbum");
        String tracklistCover = (String) app.call("OfflineModule", "getCoverOfflinePath", 501, "SWTrackList");
        // Both covers must exist as non-empty files, and albums and tracklists must not share a
        // path.
        assertTrue(new File(albumCover).length() > 0 && new File(tracklistCover).length() > 0);
        assertNotEquals(albumCover, tracklistCover);
        // An album that was never made offline has no cover path.
        assertNull(app.call("OfflineModule", "getCoverOfflinePath", 103, "SWAlbum"));
        // 3001 of the tracklist may not be downloaded
        assertEquals(2.0, app.call("OfflineModule", "getCountAvailableTracksForContent", 501));
    }

    @Test
    public void synchronizingBringsTheServersChangesToTheOfflineCopy() throws Exception {
        // alice's tracklist 601 holds 1003 and 3002 (no offline right)
        app.download("DOWNLOAD_CONTENT_FINISHED 601", "DownloadModule", "setOfflineTracklist", 601, true);
        // The tracklist is changed on the server after the offline copy was made, so only
        // synchronizing can bring the changes in.
        app.web("POST", "me/tracklists/601/tracks", "{\"items\":[2001]}");
        app.web("DELETE", "me/tracklists/601/tracks/1003", null);
        // download counts the 601 events before the call and waits for one more, so the event from
        // the first download does not end the wait.
        assertEquals(true, app.download("DOWNLOAD_CONTENT_FINISHED 601", "OfflineModule", "synchronizeTracklist", 601, true));
        assertEquals(ids(3002, 2001), tracks("getOfflineTracklist", 601));
        // 1003 is no longer offline once it leaves the tracklist, while the added 2001 has been
        // downloaded.
        assertEquals(ids(2001), app.offline(1003, 2001));

        // the stand-in has no call that changes an album: its catalogue is changed in place
        app.download("DOWNLOAD_CONTENT_FINISHED 101", "DownloadModule", "setOfflineAlbum", 101);
        // Reads the web service's private catalogue and edits it in place; the result at 258 shows
        // that index 1 of this album's tracks was 1002.
        JSONObject catalog = ReflectionHelpers.getField(app.webService, "catalog");
        catalog.getJSONArray("albums").getJSONObject(0).getJSONArray("tracks").remove(1);
        assertEquals(true, app.download("DOWNLOAD_CONTENT_FINISHED 101", "OfflineModule", "synchronizeAlbum", 101));
        assertEquals(ids(1001, 1003), tracks("getOfflineAlbum", 101));
        assertEquals(ids(1001, 1003), app.offline(1001, 1002, 1003));
    }

    @Test
    public void offlineDataSurvivesARestartAndADownloadedTrackPlaysWithTheServerStopped() throws Exception {
        app.download("DOWNLOAD_CONTENT_FINISHED 601", "DownloadModule", "setOfflineTracklist", 601, true);
        // The served bytes are read now, while the server is still up, for the comparison after
        // playback.
        byte[] served = app.served(1003, "low");
        // The restart keeps the files, so the queries below read only what was stored before it.
        app.restart();
        assertEquals(ids(601), OfflineApp.asList(app.call("OfflineModule", "getTracklistsOffline")));
        assertEquals(ids(1003), app.offline(1003));
        assertTrue(new File((String) app.call("OfflineModule", "getCoverOfflinePath", 601, "SWTrackList")).exists());

        // With the server stopped, playback can only use the stored encrypted file.
        app.webService.stop();
        app.call("PlayerModule", "playTrack", 1003, 601, false);
        assertTrue(app.js.await(() -> playing() != null, 10000));
        // the decrypted file plays the track's whole 10 s
        assertEquals(10.0, ((Map<?, ?>) playing().get("content")).get("totalTime"));
        // The player writes its decrypted copy under this fixed name in the app's files directory;
        // matching it to the bytes served for "low" shows that decryption gives back the download
        // exactly.
        File decrypted = new File(RuntimeEnvironment.getApplication().getFilesDir(), "0d3ey7tn4fc");
        assertArrayEquals(served, Files.readAllBytes(decrypted.toPath()));
    }

    @Test
    public void aTrackDeletedOnItsOwnStaysDeletedAfterARestart() throws Exception {
        app.download("DOWNLOAD_CONTENT_FINISHED 101", "DownloadModule", "setOfflineAlbum", 101);
        SWOfflineManager manager = SWOfflineManager.getDefault();
        // The track is deleted through the manager on its own, while its album stays offline.
        manager.deleteOfflineTrack(manager.getTrackOfflineWithTrackIdAndUserId(1002, manager.getCurrentUser().user_id, 0));
        app.restart();
        assertFalse(SWOfflineManager.getDefault().isTrackOffline(1002));
        assertTrue(SWOfflineManager.getDefault().isTrackOffline(1001));
    }

    @Test
    public void anOfflineStatAddedWhileTheStoredOnesAreSentIsKeptForTheNextSend() throws Exception {
        SWOfflineManager manager = SWOfflineManager.getDefault();
        addOfflineStat(manager, 1001);
        // The send runs in the background, so the stat added next arrives while the first request
        // may still be on its way.
        manager.getAndSendOfflineStats();
        // a track played while the request is on its way
        addOfflineStat(manager, 1002);
        // Both stats must reach the server, the second one through a later send.
        assertTrue(app.js.await(() -> app.webService.stats().size() == 2, 10000));
        // Gives the manager time to finish its bookkeeping after the send, before its stored list
        // is inspected below.
        app.js.waitMs(200);
        assertEquals(1001, app.webService.stats().get(0).getInt("track_id"));
        assertEquals(1002, app.webService.stats().get(1).getInt("track_id"));
        // An empty map means that each stat sent was taken out of the pending list and none was
        // left behind.
        assertEquals(Collections.emptyMap(), ReflectionHelpers.getField(manager, "mOfflineStatsList"));
    }

    @Test
    public void offlineStatsStoredBeforeARestartAreSentAfterIt() throws Exception {
        addOfflineStat(SWOfflineManager.getDefault(), 1001);
        app.restart();
        // The stat stored before the restart must be read back from storage and sent by this call.
        app.call("PlayerModule", "pushOfflineStat");
        assertTrue(app.js.await(() -> app.webService.stats().size() == 1, 10000));
    }

    private static void addOfflineStat(SWOfflineManager manager, long trackId) throws Exception {
        // Called by reflection with a minimal stat that holds only track_id.
        ReflectionHelpers.callInstanceMethod(manager, "addOfflineStats",
                ReflectionHelpers.ClassParameter.from(JSONObject.class, new JSONObject().put("track_id", trackId)));
    }

    private Map<?, ?> playing() {
        // Locks JsSide.class as OfflineApp.events does while it reads the shared event list.
        synchronized (JsSide.class) {
            // Gives the body of the first TIME_UPDATE event whose state is playing, or null while
            // playback has not started.
            return JsSide.events.stream().filter(e -> e.name.equals("TIME_UPDATE") && "PLAYER_STATE_IS_PLAYING".equals(((Map<?, ?>) e.body).get("state")))
                    .map(e -> (Map<?, ?>) e.body).findFirst().orElse(null);
        }
    }
}
