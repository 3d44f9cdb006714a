/*
 * Robolectric tests of PlayerModule and the SWPlayer behind it, called as JavaScript calls them
 * after setup has run initSdk and a password login against a local web service. Results are read
 * from the events JavaScript got and from the requests and stats the service recorded; some checks
 * call SWPlayer directly. The main events are TIME_UPDATE, which carries a player state and a
 * content map of times, TRACK_WILL_START_PLAYING, PLAYQUEUE_DID_CHANGE and PLAYER_ERROR. Event
 * counts taken as start indexes let a later check look only at events sent after a given call.
 */
package com.rennonor.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnelia.digster.host.JsSide;
import com.obnelia.digster.webservice.WebService;
import com.selrarel.android.sdk.core.SWOfflineManager;
import com.selrarel.android.sdk.core.SWPlayer;
import com.selrarel.android.sdk.data.media.SWTrack;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** PlayerModule's jobs, called as JavaScript calls them, played against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlayerModuleTest {
    private WebService webService;
    private JsSide js;
    /**
     * Holds the active network saved when setNetwork turns the network off, so turning it back on
     * can restore it.
     */
    private NetworkInfo wifi;

    @Before
    public void start() throws Exception {
        webService = WebService.start(0);
        js = JsSide.start();
        js.call("SDKModule", "initSdk", webService.baseUrl(), "en", "GB", 1);
        // Login runs before each test because stream and preview requests carry the access token
        // in their authorization query.
        js.call("SDKModule", "login", "alice", "alice-secret");
    }

    @After
    public void stop() {
        js.stop();
        webService.stop();
    }

    /** The bodies of the events JavaScript got with this name. */
    static List<Map<?, ?>> events(String name) {
        synchronized (JsSide.class) {
            // Collecting into a new list while holding the JsSide.class lock gives callers a copy
            // they can read after the lock is released.
            return JsSide.events.stream().filter(e -> e.name.equals(name)).map(e -> (Map<?, ?>) e.body).collect(Collectors.toList());
        }
    }

    /** The time updates JavaScript got in this player state, from the index-th on. */
    static List<Map<?, ?>> updates(String state, int from) {
        List<Map<?, ?>> updates = events("TIME_UPDATE");
        // from is an earlier count of TIME_UPDATE events, so only updates sent after it are
        // searched. With 8 updates and from set to 5, the last 3 are filtered by state.
        return updates.subList(from, updates.size()).stream().filter(e -> state.equals(e.get("state"))).collect(Collectors.toList());
    }

    static Object content(Map<?, ?> event, String key) {
        return ((Map<?, ?>) event.get("content")).get(key);
    }

    /** The tracks that JavaScript was told will start playing, in order. */
    static List<Object> startedTracks() {
        // Ids come back as Doubles because numbers reach JavaScript as doubles, hence 1001.0 in
        // the checks.
        return events("TRACK_WILL_START_PLAYING").stream().map(e -> content(e, "track_id")).collect(Collectors.toList());
    }

    boolean awaitState(String state, int from) {
        // Returns true once any update in this state has come after index from, and false if none
        // arrives within ten seconds.
        return js.await(() -> !updates(state, from).isEmpty(), 10000);
    }

    long requests(String prefix) {
        // Matching on a prefix counts a track's stream requests whatever token follows
        // authorization=.
        return webService.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    @Test
    public void playTrackStreamsTheTrackOrItsPreviewAndAnUnknownIdGivesThePlayerError() {
        // With false as the third argument the full stream is requested; the later call with true
        // requests the preview, as the request paths show.
        assertEquals(true, js.call("PlayerModule", "playTrack", 1001, 0, false).value);
        assertTrue(awaitState("PLAYER_STATE_IS_PLAYING", 0));
        // When the first playing update arrives, exactly these three states have been sent, in
        // this order.
        assertEquals(Arrays.asList("PLAYER_STATE_LOADING_MUSIC", "PLAYER_STATE_PREPARE", "PLAYER_STATE_IS_PLAYING"),
                events("TIME_UPDATE").stream().map(e -> e.get("state")).collect(Collectors.toList()));
        assertEquals(101.0, content(events("TRACK_WILL_START_PLAYING").get(0), "album_id"));
        assertEquals(Arrays.asList(1001.0), startedTracks());
        assertEquals(1, requests("GET /tracks/1001/stream?authorization="));
        // currentTime is in seconds, so playback has gone at least two seconds in, and totalTime
        // must be more than that.
        assertTrue(js.await(() -> updates("PLAYER_STATE_IS_PLAYING", 0).stream().anyMatch(e -> content(e, "currentTime").equals(2.0)), 10000));
        assertTrue((Double) content(updates("PLAYER_STATE_IS_PLAYING", 0).get(0), "totalTime") > 2);

        int from = events("TIME_UPDATE").size();
        js.call("PlayerModule", "playTrack", 1001, 0, true);
        assertTrue(awaitState("PLAYER_STATE_IS_PLAYING", from));
        assertEquals(1, requests("GET /tracks/1001/preview?authorization="));

        js.call("PlayerModule", "playTrack", 9999, 0, false);
        assertTrue(js.await(() -> !events("PLAYER_ERROR").isEmpty(), 10000));
        // An unknown id is reported through a PLAYER_ERROR event carrying code 10004.
        assertEquals(10004.0, content(events("PLAYER_ERROR").get(0), "code"));
    }

    @Test
    public void afterJavaScriptReloadsThePlayersEventsReachTheNewContext() {
        // The player is put to use before JavaScript reloads; the events of a later play must
        // still reach the new context.
        js.call("PlayerModule", "getVolume");
        js.reload();
        js.call("PlayerModule", "playTrack", 1001, 0, false);
        assertTrue(awaitState("PLAYER_STATE_LOADING_MUSIC", 0));
    }

    @Test
    public void playAlbumAndPlayTracklistQueueTheTracksAndPlayTheFirstOnce() throws Exception {
        js.call("PlayerModule", "playAlbum", new JSONObject("{\"id\": 102, \"title\": \"Desert Roads\"}"));
        assertTrue(awaitState("PLAYER_STATE_IS_PLAYING", 0));
        // The 300 ms pause gives any extra queue change or track start time to arrive, so the
        // counts of one mean something.
        js.waitMs(300);
        List<Map<?, ?>> queues = events("PLAYQUEUE_DID_CHANGE");
        assertEquals(1, queues.size());
        assertEquals(Arrays.asList(2001.0, 2002.0, 2003.0, 2004.0),
                ((List<?>) queues.get(0).get("content")).stream().map(t -> ((Map<?, ?>) t).get("id")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(2001.0), startedTracks());
        assertEquals(1, requests("GET /tracks/2001/stream"));

        int from = events("TIME_UPDATE").size();
        js.call("PlayerModule", "playTracklist", 501);
        assertTrue(awaitState("PLAYER_STATE_IS_PLAYING", from));
        js.waitMs(300);
        assertEquals(2, events("PLAYQUEUE_DID_CHANGE").size());
        // The tracklist's first track, 1001, starts after the album's first track.
        assertEquals(Arrays.asList(2001.0, 1001.0), startedTracks());
    }

    @Test
    public void playSongWithStreamPlaysTheUrlAndAnUnreadableOneGivesThePlayerError() {
        String stream = webService.baseUrl() + "tracks/3001/stream";
        String token = SWOfflineManager.getDefault().getCurrentUser().access_token;
        // The URL carries the access token in its authorization query, and the given title shows
        // up on SWPlayer's current track.
        js.call("PlayerModule", "playSongWithStream", stream + "?authorization=" + token, "Radio", "Live", webService.baseUrl() + "albums/103/cover");
        assertTrue(awaitState("PLAYER_STATE_IS_PLAYING", 0));
        assertTrue((Double) content(updates("PLAYER_STATE_IS_PLAYING", 0).get(0), "totalTime") > 0);
        assertEquals("Radio", SWPlayer.getDefault().getTrack().title);
        // A plain stream URL is not a catalogue track, so no track-start event reaches JavaScript.
        assertTrue(startedTracks().isEmpty());

        // The same URL without the authorization query, and with no cover, cannot be played and
        // gives code 10004.
        js.call("PlayerModule", "playSongWithStream", stream, "Radio", "Live", "");
        assertTrue(js.await(() -> !events("PLAYER_ERROR").isEmpty(), 10000));
        assertEquals(10004.0, content(events("PLAYER_ERROR").get(0), "code"));
        assertFalse(SWPlayer.getDefault().isPlaying());
    }

    @Test
    public void aStreamPlayedToItsEndEndsAsATrackDoesAndTheAppGoesOn() {
        String token = SWOfflineManager.getDefault().getCurrentUser().access_token;
        js.call("PlayerModule", "playSongWithStream", webService.baseUrl() + "tracks/2004/preview?authorization=" + token, "Radio", "Live", "");
        assertTrue(awaitState("PLAYER_STATE_MUSIC_END", 0));
        // The module still answers after a stream has played to its end.
        assertEquals(15.0, js.call("PlayerModule", "getVolumeMax").value);
    }

    @Test
    public void aSeekWithNothingLoadedIsIgnoredByANewPlayerAndAfterStopGivesThePlayerError() {
        // With nothing loaded yet, this seek sends no PLAYER_ERROR; the count of one at the end
        // proves it.
        js.call("PlayerModule", "seekTo", 4);
        assertEquals(true, js.call("PlayerModule", "playTrack", 1001, 0, false).value);
        assertTrue(awaitState("PLAYER_STATE_IS_PLAYING", 0));
        js.call("PlayerModule", "stop");
        js.call("PlayerModule", "seekTo", 4);
        assertTrue(js.await(() -> !events("PLAYER_ERROR").isEmpty(), 10000));
        assertEquals(1, events("PLAYER_ERROR").size());
        // Only the seek made after stop gives an error, with code 10012.
        assertEquals(10012.0, content(events("PLAYER_ERROR").get(0), "code"));
        assertEquals(15.0, js.call("PlayerModule", "getVolumeMax").value);
    }

    @Test
    public void pauseResumeSeekAndStopDriveThePlayer() {
        js.call("PlayerModule", "playTrack", 1002, 0, false);
        assertTrue(js.await(() -> SWPlayer.getDefault().getCurrentPosition() >= 2000, 10000));
        js.call("PlayerModule", "pause");
        // This is checked without waiting, so the paused update has been sent by the time pause
        // returns.
        assertEquals(1, updates("PLAYER_STATE_IS_PAUSED", 0).size());
        int paused = SWPlayer.getDefault().getCurrentPosition();
        js.waitMs(500);
        assertFalse(SWPlayer.getDefault().isPlaying());
        // While paused, the position does not move over half a second.
        assertEquals(paused, SWPlayer.getDefault().getCurrentPosition());

        int from = events("TIME_UPDATE").size();
        js.call("PlayerModule", "resume");
        assertTrue(js.await(() -> updates("PLAYER_STATE_IS_PLAYING", from).size() >= 3, 10000));
        // from the paused position on, one time update a second
        List<Double> seconds = updates("PLAYER_STATE_IS_PLAYING", from).stream().map(e -> (Double) content(e, "currentTime")).collect(Collectors.toList());
        // Integer division truncates the paused position to whole seconds. A pause at 2345 ms
        // gives 2, and the first update after resume must read exactly 2.0.
        assertEquals(paused / 1000, seconds.get(0), 0);
        assertTrue(seconds.toString(), seconds.get(0) < seconds.get(1) && seconds.get(1) < seconds.get(2));

        int beforeSeek = events("TIME_UPDATE").size();
        js.call("PlayerModule", "seekTo", 1);
        // A seek sends exactly one SEEK update, and playing then resumes from second 1.
        assertEquals(1, updates("PLAYER_STATE_SEEK", beforeSeek).size());
        assertTrue(js.await(() -> updates("PLAYER_STATE_IS_PLAYING", beforeSeek).stream().anyMatch(e -> content(e, "currentTime").equals(1.0)), 10000));

        js.call("PlayerModule", "stop");
        assertEquals(1, updates("PLAYER_STATE_IS_STOPPED", 0).size());
        assertFalse(SWPlayer.getDefault().isPlaying());
    }

    @Test
    public void nextAndPreviousWalkTheQueueAndWrapAroundItsEnds() throws Exception {
        js.call("PlayerModule", "playAlbum", new JSONObject("{\"id\": 102}"));
        assertTrue(js.await(() -> startedTracks().size() == 1, 10000));
        js.call("PlayerModule", "next");
        assertTrue(js.await(() -> startedTracks().size() == 2, 10000));
        js.call("PlayerModule", "previous");
        assertTrue(js.await(() -> startedTracks().size() == 3, 10000));
        // before the first track comes the last one, and after the last one the first
        js.call("PlayerModule", "previous");
        assertTrue(js.await(() -> startedTracks().size() == 4, 10000));
        // Track 2004 is left to play to its end instead of being skipped.
        assertTrue(awaitState("PLAYER_STATE_MUSIC_END", 0));
        // Its end starts the next track without any call, giving a fifth start.
        assertTrue(js.await(() -> startedTracks().size() == 5, 10000));
        assertEquals(Arrays.asList(2001.0, 2002.0, 2001.0, 2004.0, 2001.0), startedTracks());
    }

    @Test
    public void volumeIsTheMusicStreamsVolume() {
        double max = (Double) js.call("PlayerModule", "getVolumeMax").value;
        assertEquals(15.0, max, 0);
        js.call("PlayerModule", "setVolume", 0.5);
        // setVolume takes a share of the maximum: 0.5 × 15 = 7.5, and the volume read back is 7,
        // with the fraction dropped.
        assertEquals(7.0, js.call("PlayerModule", "getVolume").value);
        // a step up or down moves the volume by one
        SWPlayer.getDefault().changeVolumeSound(true);
        assertEquals(8.0, js.call("PlayerModule", "getVolume").value);
        SWPlayer.getDefault().changeVolumeSound(false);
        SWPlayer.getDefault().changeVolumeSound(false);
        assertEquals(6.0, js.call("PlayerModule", "getVolume").value);
    }

    @Test
    public void theBufferedPositionIsTheShareOfTheTrackLoaded() {
        js.call("PlayerModule", "playTrack", 1001, 0, false);
        assertTrue(awaitState("PLAYER_STATE_IS_PLAYING", 0));
        SWPlayer player = SWPlayer.getDefault();
        // the device's player reports that 40 % of the track is loaded
        player.onBufferingUpdate(player, 40);
        // With a duration of 10000, 40 % gives 4000; the tolerance of 1 allows for rounding.
        assertEquals(player.getDuration() * 0.4, player.getCurrentBuffer(), 1);
    }

    @Test
    public void shufflingOffAndRemovingTracksKeepTheRestOfTheQueue() throws Exception {
        SWPlayer player = SWPlayer.getDefault();
        // turning shuffle off before it was ever on leaves the queue as it is
        player.shuffle(false);
        assertTrue(player.getPlayqueue().isEmpty());

        // with shuffle on, an album is queued, a track added and another removed, then shuffle is turned off
        player.shuffle(true);
        js.call("PlayerModule", "playAlbum", new JSONObject("{\"id\": 102}"));
        assertTrue(js.await(() -> startedTracks().size() == 1, 10000));
        player.addTrack(new SWTrack("{\"id\":1001,\"id_album\":101,\"title\":\"Aurora\",\"duration\":12}"));
        assertTrue(player.removeTrack(player.getPlayqueue().get(1)));
        player.shuffle(false);
        // Turning shuffle off restores the album order without the removed track and keeps the
        // added track last. Ids are Longs here because they come from SWTrack, not from
        // JavaScript.
        assertEquals(Arrays.asList(2001L, 2003L, 2004L, 1001L), trackIds(player.getPlayqueue()));
    }

    private static List<Long> trackIds(List<SWTrack> tracks) {
        return tracks.stream().map(t -> t.track_id).collect(Collectors.toList());
    }

    @Test
    public void statsGoToTheWebServiceAndThoseMadeOfflineArePushedLater() {
        js.call("PlayerModule", "playTrack", 2003, 0, false);
        assertTrue(js.await(() -> SWPlayer.getDefault().getCurrentPosition() >= 1000, 10000));
        js.call("PlayerModule", "createStat", "paused");
        assertTrue(js.await(() -> stat("paused") != null, 10000));
        // The stat reaches the service with the playing track's id and play_mode online.
        assertEquals(2003, stat("paused").optLong("id"));
        assertEquals("online", stat("paused").optString("play_mode"));
        // A started stat also arrives without any createStat call, sent by playback itself.
        assertTrue(js.await(() -> stat("started") != null, 10000));

        setNetwork(false);
        js.call("PlayerModule", "createStat", "stopped");
        js.waitMs(500);
        // While the network is off, the stat is not sent within half a second.
        assertNull(stat("stopped"));
        setNetwork(true);
        js.call("PlayerModule", "pushOfflineStat");
        assertTrue(js.await(() -> stat("stopped") != null, 10000));
        // Once the network is back, pushOfflineStat sends the stat kept while offline, marked
        // offline.
        assertEquals("offline", stat("stopped").optString("play_mode"));
    }

    private JSONObject stat(String status) {
        // Returns the first stat the service got with this status, or null if there is none yet.
        return webService.stats().stream().filter(s -> status.equals(s.optString("status"))).findFirst().orElse(null);
    }

    /**
     * Must be called with false before true: turning the network off saves the active network info
     * in the field, and turning it on restores it.
     */
    private void setNetwork(boolean wifi) {
        ConnectivityManager connectivity = (ConnectivityManager) js.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!wifi) {
            this.wifi = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(wifi ? this.wifi : null);
        // The broadcast tells receivers registered for connectivity changes, and the 100 ms wait
        // gives them time to react.
        js.context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        js.waitMs(100);
    }
}
