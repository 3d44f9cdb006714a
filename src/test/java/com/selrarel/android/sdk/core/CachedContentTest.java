/*
 * Robolectric tests of the SWCachedContentManager that SDKModule holds once SdkCaller has set up
 * the SDK. They cover content kept offline, preloading, playing content into the player queue,
 * freezing, refilling at the fifth track, a track load with no callback, and SWRadioModePlayer.
 * Every content the manager reports to its delegate is appended to changes, so tests can read the
 * track list of the latest report or of a given one. Lookups use probe objects that carry only an
 * id and a call type, and they find content that was added from a full album. app.get takes a call
 * that expects a callback and yields the value it answers with.
 */
package com.selrarel.android.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.selrarel.android.sdk.core.cache.models.SWCachedContent;
import com.selrarel.android.sdk.core.cache.models.SWCachedContentCallType;
import com.selrarel.android.sdk.core.cache.models.SWCachedContentTrackLoader;
import com.selrarel.android.sdk.core.cache.services.cache.SWCachedContentManager;
import com.selrarel.android.sdk.core.cache.services.cache.SWCachedContentManagerDelegate;
import com.selrarel.android.sdk.core.cache.services.radio.SWRadioModePlayer;
import com.selrarel.android.sdk.data.media.SWAlbum;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.modules.SDKModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** SWCachedContentManager as SDKModule.initSdk sets it up, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CachedContentTest {
    private SdkCaller app;
    private SWCachedContentManager manager;
    private final List<SWCachedContent> changes = new ArrayList<>();
    /**
     * Records each content the manager reports, in the order reported.
     */
    private final SWCachedContentManagerDelegate delegate = changes::add;

    @Before
    public void start() throws Exception {
        // the phone has room for the downloads
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        app = new SdkCaller();
        // Read only after SdkCaller is constructed, since the SDK set-up it runs is what creates
        // this manager.
        manager = SDKModule.Companion.getMCachedContentManager();
        manager.setDelegate(delegate);
    }

    @After
    public void stop() {
        // Stops the manager's content while the SDK is still running, then tears the SDK down.
        manager.stopCachedContent();
        app.stop();
    }

    private static String ids(List<SWTrack> tracks) {
        // Joins the track ids with spaces, so one string comparison checks order, count and
        // duplicates.
        return tracks.stream().map(t -> String.valueOf(t.track_id)).collect(Collectors.joining(" "));
    }

    @Test
    public void contentAddedInOfflineIsKeptDownloadedAndRemoved() {
        SWAlbum album = app.get(r -> SWRequestFactory.getAlbum("albums/102", r, "album"));
        SWCachedContent content = new SWCachedContent(album);
        SWCachedContent probe = new SWCachedContent(102, SWCachedContentCallType.Album);
        manager.addCachedContentInOffline(content);
        // The probe knows only id 102 and the Album type, yet it finds the content added from the
        // full album.
        assertTrue(manager.isCachedContentPermanentlyCached(probe));
        assertEquals("2001 2002 2003 2004", ids(manager.retrieveOfflineCachedContent(probe).getTracks()));
        // the last track may not be had offline
        assertTrue(app.js.await(() -> manager.getCountAvailableTracksForContent(content) == 3, 20000));
        // Waits for every download to end before removing, so the removal is not tested against a
        // running download.
        assertTrue(app.js.await(() -> !SWOfflineManager.getDefault().isDownloading(), 5000));
        manager.removeCachedContentFromOffline(content);
        assertFalse(manager.isCachedContentPermanentlyCached(probe));
        // After removal the content is neither marked as cached nor retrievable.
        assertNull(manager.retrieveOfflineCachedContent(probe));
    }

    @Test
    public void contentAddedWhileAnAlbumIsQueuedGoesFirstAndTheAlbumStillDownloads() {
        SWAlbum album = app.get(r -> SWRequestFactory.getAlbum("albums/102", r, "album"));
        SWCachedContent content = new SWCachedContent(album);
        SWOfflineManager.getDefault().addAlbumInOffline(101);
        // Waits until album 101 is really in the download queue, so the content below is added
        // while the queue is busy.
        assertTrue(app.js.await(() -> !SWOfflineManager.getDefault().getCurrentUser().getDownloadingQueue().isEmpty(), 10000));
        manager.addCachedContentInOffline(content);
        // Both finish: three tracks of album 102 become available, and track 1003 of the queued
        // album 101 is still downloaded.
        assertTrue(app.js.await(() -> manager.getCountAvailableTracksForContent(content) == 3, 20000));
        assertTrue(app.js.await(() -> SWOfflineManager.getDefault().isTrackOffline(1003), 20000));
    }

    @Test
    public void preloadedContentIsFetchedFromTheService() {
        SWCachedContent probe = new SWCachedContent(601, SWCachedContentCallType.Tracklist);
        // A fresh instance is added and the separate probe is used to read it, so the lookup goes
        // by id and type.
        manager.addAndPreloadCachedContent(new SWCachedContent(601, SWCachedContentCallType.Tracklist));
        assertTrue(app.js.await(() -> manager.retrieveOfflineCachedContent(probe) != null, 10000));
        // Tracklist 601 comes from the web service as tracks 1003 and 3002, and after preloading
        // it is kept permanently.
        assertEquals("1003 3002", ids(manager.retrieveOfflineCachedContent(probe).getTracks()));
        assertTrue(manager.isCachedContentPermanentlyCached(probe));
    }

    @Test
    public void playingContentFeedsThePlayqueueAndCanBeFrozen() {
        SWPlayer player = SWPlayer.getDefault();
        SWCachedContent probe = new SWCachedContent(601, SWCachedContentCallType.Tracklist);
        manager.playCachedContent(new SWCachedContent(601, SWCachedContentCallType.Tracklist));
        assertTrue(app.js.await(() -> player.getPlayqueue().size() > 5, 10000));
        // The two tracks of tracklist 601 are queued repeatedly. The wait for more than 5 entries
        // gives six: 1003 3002 three times.
        assertEquals("1003 3002 1003 3002 1003 3002", ids(player.getPlayqueue()));
        assertEquals(601, player.getCurrentContentId());
        assertEquals("1003 3002 1003 3002 1003 3002", ids(changes.get(changes.size() - 1).getTracks()));
        // Playing content does not keep it permanently. Only freezing does, and unfreezing undoes
        // it.
        assertFalse(manager.isCachedContentPermanentlyCached(probe));
        manager.freezeTrackListById(601);
        assertTrue(manager.isCachedContentPermanentlyCached(probe));
        manager.unFreezeTrackListById(601);
        assertFalse(manager.isCachedContentPermanentlyCached(probe));
        manager.stopCachedContent();
        // Stopping empties the queue and resets the current content id to 0.
        assertEquals(0, player.getPlayqueue().size());
        assertEquals(0, player.getCurrentContentId());
    }

    @Test
    public void reachingTheFifthTrackKeepsTheCachedTracksFromThere() {
        SWPlayer player = SWPlayer.getDefault();
        player.repeat(SWPlayer.REPEAT_STATE.NO_REPEAT);
        SWAlbum album = app.get(r -> SWRequestFactory.getAlbum("albums/102", r, "album"));
        SWAlbum more = app.get(r -> SWRequestFactory.getAlbum("albums/101", r, "more"));
        // Album 102's tracks 2001 to 2004 are followed by album 101's 1001 to 1003, giving seven
        // tracks, of which at most 5 are kept.
        album.getTracks().addAll(more.getTracks());
        SWCachedContent content = new SWCachedContent(album);
        content.maxCachedTracks = 5;
        manager.playCachedContent(content);
        // playing the first track keeps 5 tracks, so the album is fetched again and queued
        assertTrue(app.js.await(() -> player.getPlayqueue().size() >= 11, 10000));
        // Lets reports still in flight arrive before the count is taken, so the report read below
        // is the one caused by playFrom.
        app.js.waitMs(300);
        int before = changes.size();
        player.playFrom(4, null);
        assertTrue(app.js.await(() -> changes.size() > before, 10000));
        // Index 4 is the fifth track, 1001. The five tracks kept from there are 1001, 1002 and
        // 1003, then 2001 and 2002 from the start of the album.
        assertEquals("1001 1002 1003 2001 2002", ids(changes.get(before).getTracks()));
    }

    @Test
    public void tracksLoadedWithoutACallbackAreDropped() {
        SWCachedContentTrackLoader.getNewTracksFromService(new SWCachedContent(601, SWCachedContentCallType.Tracklist), null);
        // The request is made exactly once even with a null callback. The pause lets its answer
        // come back and be handled with no callback to receive it.
        assertTrue(app.js.await(() -> app.requests("GET /me/tracklists/601") == 1, 10000));
        app.js.waitMs(300);
    }

    @Test
    public void radioModeDropsThePlayedTracksUntilStopped() {
        SWPlayer player = SWPlayer.getDefault();
        List<SWTrack> tracks = app.<CopyOnWriteArrayList<SWTrack>>get(r -> SWRequestFactory.getTracks("albums/102/tracks", r, "tracks"));
        player.setPlayqueue(tracks);
        SWRadioModePlayer radio = new SWRadioModePlayer(player);
        radio.startRadioMode();
        // Index 2 is track 2003. Radio mode drops the two played tracks before it, leaving 2003
        // 2004.
        player.playFrom(2, null);
        assertTrue(app.js.await(() -> player.getPlayqueue().size() == 2, 5000));
        assertEquals("2003 2004", ids(player.getPlayqueue()));
        radio.stopRadioMode();
        // The queued object is kept so the test can tell that the player replaced it with a fresh
        // object for the same track id.
        SWTrack queued = player.getPlayqueue().get(1);
        player.playFrom(1, null);
        // the player takes the track's metadata from the web service, then tells its listeners
        assertTrue(app.js.await(() -> player.getTrack() != queued && player.getTrack().track_id == 2004, 5000));
        // With radio mode stopped, playing from index 1 drops nothing.
        assertEquals("2003 2004", ids(player.getPlayqueue()));
    }
}
