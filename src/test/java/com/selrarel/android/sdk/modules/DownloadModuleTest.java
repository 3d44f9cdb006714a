/*
 * Robolectric tests of DownloadModule and OfflineModule, called through the JavaScript side of an
 * OfflineApp. Calls made with download() name the event the job should end with. The tests then
 * check the event order, which track ids are offline, and that stored files differ from the served
 * bytes yet decrypt to them. Robolectric shadows set the active network and the free storage.
 * holdBackgroundTasks() blocks the serial AsyncTask executor, so a test can choose where a
 * download stands when it changes the network or releases the queue.
 */
package com.selrarel.android.sdk.modules;

import static com.selrarel.android.sdk.modules.OfflineApp.ids;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;

import com.obnelia.digster.host.JsSide;
import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** DownloadModule's jobs, called as JavaScript calls them, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DownloadModuleTest {
    /**
     * Each test gets a fresh OfflineApp, and stop() ends it after the test.
     */
    private OfflineApp app;

    @Before
    public void start() throws Exception {
        app = new OfflineApp();
    }

    @After
    public void stop() {
        app.stop();
    }

    /** Connects the device to a mobile network, or disconnects it, as Android announces it. */
    private void network(boolean mobile) {
        Context context = RuntimeEnvironment.getApplication();
        // A null NetworkInfo leaves the device with no active network.
        NetworkInfo info = null;
        if (mobile) {
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
            // The type name is written by reflection so that the info also reports the name
            // MOBILE.
            ReflectionHelpers.setField(info, "mTypeName", "MOBILE");
        }
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // The broadcast is what makes receivers in the app notice the change; the 50 ms wait lets
        // them handle it.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.js.waitMs(50);
    }

    @Test
    public void albumAndTracklistAreStoredEncryptedAndDeletingOneKeepsTheTrackTheOtherHolds() throws Exception {
        assertEquals(true, app.download("DOWNLOAD_CONTENT_FINISHED 101", "DownloadModule", "setOfflineAlbum", 101));
        // Each track of album 101 starts and finishes before the next one starts, between the
        // content's start and finish events. Only the first eight events are checked.
        assertEquals(Arrays.asList("DOWNLOAD_CONTENT_STARTED 101", "DOWNLOAD_STARTED 1001", "DOWNLOAD_FINISHED 1001",
                "DOWNLOAD_STARTED 1002", "DOWNLOAD_FINISHED 1002", "DOWNLOAD_STARTED 1003", "DOWNLOAD_FINISHED 1003",
                "DOWNLOAD_CONTENT_FINISHED 101"), app.events().subList(0, 8));
        byte[] served = app.served(1002, "low");
        File stored = app.stored(1002);
        byte[] bytes = Files.readAllBytes(stored.toPath());
        assertFalse(Arrays.equals(served, bytes));
        // The stored file must not equal the low-format bytes the web service served, but
        // decrypting it must give them back exactly.
        assertArrayEquals(served, OfflineApp.decrypt(bytes));
        File cover = new File((String) app.call("OfflineModule", "getCoverOfflinePath", 101, "SWAlbum"));
        assertTrue(cover.length() > 0);

        // the tracklist holds 1001 of the album, 2002 and 3001, which may not be downloaded
        assertEquals(true, app.download("DOWNLOAD_CONTENT_FINISHED 501", "DownloadModule", "setOfflineTracklist", 501, false));
        // offline() returns which of the given ids are stored: 3001 stays out, while 2002 comes in
        // with the tracklist.
        assertEquals(ids(1001, 1002, 1003, 2002), app.offline(1001, 1002, 1003, 2002, 3001));

        assertEquals(true, app.call("DownloadModule", "deleteAlbumFromOffline", 101));
        // Deleting the album removes 1002 and 1003 but keeps 1001, which the tracklist also holds.
        // The file of 1002 is gone.
        assertEquals(ids(1001, 2002), app.offline(1001, 1002, 1003, 2002));
        assertFalse(stored.exists());
        assertTrue(app.events().contains("REMOVE_CONTENT_FINISHED 101"));
        assertEquals(true, app.call("DownloadModule", "deleteTracklistFromOffline", 501));
        assertEquals(ids(), app.offline(1001, 2002));
        assertNull(app.call("OfflineModule", "getCoverOfflinePath", 501, "SWTrackList"));
        // Once the tracklist is deleted its cover path is null, and deleting it a second time is
        // rejected.
        assertTrue(app.js.call("DownloadModule", "deleteTracklistFromOffline", 501).rejected);
    }

    @Test
    public void afterJavaScriptReloadsTheDownloadEventsReachTheNewContext() throws Exception {
        // A DownloadModule call is made before the reload; the download afterwards must still
        // report its events.
        app.call("DownloadModule", "getSynchronizationWithWIFI");
        app.js.reload();
        assertEquals(true, app.download("DOWNLOAD_FINISHED 2003", "DownloadModule", "setOfflineFavoriteTracks", 2003));
    }

    @Test
    public void favoriteAndTopTracksAreDownloadedSynchronizedAndDeleted() throws Exception {
        assertEquals(true, app.download("DOWNLOAD_FINISHED 2003", "DownloadModule", "setOfflineFavoriteTracks", 2003));
        assertEquals(ids(2003), app.offline(1001, 2003));

        // alice's favourites online are 1001, 2003 and 3001 (no offline right); then 1001 leaves them
        assertEquals(true, app.download("DOWNLOAD_FINISHED 1001", "DownloadModule", "synchronizeFavTracks"));
        // Synchronizing adds 1001 but not 3001, which has no offline right.
        assertEquals(ids(1001, 2003), app.offline(1001, 2003, 3001));
        app.web("DELETE", "me/favorites/tracks/1001", null);
        // After 1001 leaves the favourites online, the next synchronization removes it from
        // offline storage.
        assertEquals(true, app.download("REMOVE_FINISHED 1001", "DownloadModule", "synchronizeFavTracks"));
        assertEquals(ids(2003), app.offline(1001, 2003));

        assertEquals(true, app.call("DownloadModule", "deleteFavoriteTracksFromOffline", 2003));
        assertEquals(ids(), app.offline(2003));

        // the top tracks of project 2 are 3001 and 1003
        assertEquals(true, app.download("DOWNLOAD_FINISHED 1003", "DownloadModule", "synchronizeTopTracks", 2));
        // Of project 2's top tracks only 1003 is stored, as 3001 has no offline right.
        assertEquals(ids(1003), app.offline(3001, 1003));
    }

    @Test
    public void wifiOnlyOfflineOnlyAndTheOfflineFormatRuleTheDownloads() throws Exception {
        // Wi-Fi-only synchronization is on by default and the offline format is low; the format is
        // switched to high for the rest of the test.
        assertEquals(true, app.call("DownloadModule", "getSynchronizationWithWIFI"));
        assertEquals("low", app.call("OfflineModule", "getOfflineFormat"));
        assertEquals(true, app.call("DownloadModule", "setOfflineFormat", "high"));
        assertEquals("high", app.call("OfflineModule", "getOfflineFormat"));

        // on a mobile network the album waits until downloads are allowed off Wi-Fi
        network(true);
        app.call("DownloadModule", "setOfflineAlbum", 101);
        assertTrue(app.js.await(() -> SWOfflineManager.getDefault().isOfflineAlbum(101), 10000));
        // The album is recorded as offline at once, but no download runs while on a mobile network
        // with Wi-Fi-only synchronization.
        assertFalse(SWOfflineManager.getDefault().isDownloading());
        // The setter resolves to the new value, false.
        assertEquals(false, app.call("DownloadModule", "setSynchronizationWithWIFI", false));
        assertEquals(false, app.call("DownloadModule", "getSynchronizationWithWIFI"));
        // The network is announced again, and the waiting album download then proceeds.
        network(true);
        app.await("DOWNLOAD_CONTENT_FINISHED 101", 1);
        app.settle();
        // The track is requested in the high format chosen above, and the stored file decrypts to
        // the high-format bytes.
        assertTrue(app.webService.requests().stream().anyMatch(r -> r.startsWith("GET /tracks/1001/download?format=high&")));
        assertArrayEquals(app.served(1001, "high"), OfflineApp.decrypt(Files.readAllBytes(app.stored(1001).toPath())));

        // offline only: the web service is not called
        assertEquals(true, app.call("DownloadModule", "setOfflineOnly", true));
        assertEquals(true, app.call("DownloadModule", "getOfflineOnly"));
        JsSide.Call login = app.js.call("SDKModule", "login", "alice", "alice-secret");
        assertTrue(login.rejected);
        // In offline-only mode the login is rejected with this message instead of reaching the web
        // service.
        assertEquals("Current user is in force offline mode. Call web services is not available", ((Map<?, ?>) login.value).get("message"));
        assertEquals(false, app.call("DownloadModule", "setOfflineOnly", false));
        assertEquals(false, app.call("DownloadModule", "getOfflineOnly"));
        // With offline-only off again, the user is logged in again.
        app.call("SDKModule", "login", "alice", "alice-secret");
    }

    @Test
    public void purgeAllRemovesEveryTrackCoverAndReference() throws Exception {
        app.download("DOWNLOAD_CONTENT_FINISHED 101", "DownloadModule", "setOfflineAlbum", 101);
        app.download("DOWNLOAD_CONTENT_FINISHED 502", "DownloadModule", "setOfflineTracklist", 502, false);
        app.download("DOWNLOAD_FINISHED 2003", "DownloadModule", "synchronizeFavTracks");
        app.download("DOWNLOAD_FINISHED 2002", "DownloadModule", "synchronizeTopTracks", 1);
        // Album 101, tracklist 502, the favourites and project 1's top tracks together store six
        // tracks.
        assertEquals(ids(1001, 1002, 1003, 2001, 2002, 2003), app.offline(1001, 1002, 1003, 2001, 2002, 2003));

        assertEquals(true, app.call("DownloadModule", "purgeAll"));
        app.await("PURGE_FINISHED", 1);
        assertEquals(ids(), app.offline(1001, 1002, 1003, 2001, 2002, 2003));
        assertEquals(ids(), OfflineApp.asList(app.call("OfflineModule", "getAlbumsOffline")));
        assertEquals(ids(), OfflineApp.asList(app.call("OfflineModule", "getTracklistsOffline")));
        // Purging also empties the manager's in-memory track references and its cover map.
        assertEquals(Collections.emptyList(), ReflectionHelpers.getField(SWOfflineManager.getDefault(), "mOfflineTrackReferencesList"));
        assertEquals(Collections.emptyMap(), SWOfflineManager.mOfflineCoversList);
        // Any file left in the app's files directory must end in .sw.
        for (String file : RuntimeEnvironment.getApplication().getFilesDir().list()) {
            assertTrue(file, file.endsWith(".sw"));
        }
    }

    /** Keeps the app's background tasks (AsyncTask's serial executor) waiting until the latch is counted down. */
    private static CountDownLatch holdBackgroundTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        // The serial executor runs one task at a time, so this task, blocked on the latch, holds
        // back every task queued after it until countDown().
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await() cleared.
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    @Test
    public void aTracklistsCoverIsKeptWhenItsFirstTrackAsksForItsAlbumsCover() throws Exception {
        // the background tasks wait until the first track's download is queued behind the tracklist's cover
        CountDownLatch hold = holdBackgroundTasks();
        // Track 1003 is the first track of tracklist 601.
        app.call("DownloadModule", "setOfflineTracklist", 601, true);
        app.await("DOWNLOAD_STARTED 1003", 1);
        hold.countDown();
        // the tracklist's cover and the first track download before the main thread hears of the cover
        Thread.sleep(1500);
        // The tracklist's cover file must exist after the download completes.
        app.await("DOWNLOAD_CONTENT_FINISHED 601", 1);
        app.settle();
        assertTrue(new File((String) app.call("OfflineModule", "getCoverOfflinePath", 601, "SWTrackList")).exists());
    }

    @Test
    public void notEnoughStorageOrALostNetworkFailTheContentDownload() throws Exception {
        // 10 MB free, less than the 20 MB the SDK keeps free
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 2560, 2560);
        app.download("DOWNLOAD_CONTENT_FAILED 101", "DownloadModule", "setOfflineAlbum", 101);
        assertFalse(app.events().contains("DOWNLOAD_FINISHED 1001"));
        // With too little space no track finishes, and none is offline.
        assertEquals(ids(), app.offline(1001, 1002, 1003));

        // 1 << 19 blocks of 4096 bytes give 2 GB free, enough for album 102.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // the network goes once the first track's download has started and before it connects
        CountDownLatch hold = holdBackgroundTasks();
        app.call("DownloadModule", "setOfflineAlbum", 102);
        app.await("DOWNLOAD_STARTED 2001", 1);
        // The network is dropped while the download is held back on the executor; releasing the
        // latch lets it run without a network.
        network(false);
        hold.countDown();
        app.await("DOWNLOAD_CONTENT_FAILED 102", 1);
        assertEquals(ids(), app.offline(2001, 2002, 2003));
    }

    @Test
    public void aCoverOfNoBytesEndsItsDownload() throws Exception {
        // the cover's host answers with a length of 0
        HttpServer host = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        host.createContext("/", exchange -> {
            // A length of -1 sends the 200 status with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        host.start();
        try {
            String cover = "http://127.0.0.1:" + host.getAddress().getPort() + "/cover";
            // The album carries only its id and a medium cover URL pointing at the local server.
            SWAlbum album = new SWAlbum(new JSONObject().put("id", 104).put("covers", new JSONObject().put("medium", cover)).toString());
            SWOfflineManager.getDefault().downloadCoverForMediaInOffline(album);
            AtomicBoolean done = new AtomicBoolean();
            // The marker task runs only after every task queued on the serial executor before it;
            // its running within 10 s shows the queue went on after the cover request.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
            assertTrue(app.js.await(done::get, 10000));
        } finally {
            // The server is stopped at once, in finally, so it is stopped even when an assertion
            // fails.
            host.stop(0);
        }
    }
}
