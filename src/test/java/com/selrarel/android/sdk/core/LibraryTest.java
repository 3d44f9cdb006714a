/*
 * Tests of the user-library requests of SWRequestFactory, run against a started app whose user is
 * logged in. Each helper wraps one request in SdkCaller.get(), which waits for the listener's
 * single answer and returns its value. Results are reduced to strings of ids or titles, so whole
 * states compare in one assertion. Each test reads the starting data, changes it, and reads it
 * again.
 */
package com.selrarel.android.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrarel.android.sdk.data.SWFavoriteTracks;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.data.media.SWTrackList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** The user library calls of SWRequestFactory: each change is seen by the next read. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Each test gets its own SdkCaller, with its own started web service and logged-in app.
     */
    private SdkCaller app;

    @Before
    public void start() throws Exception {
        app = new SdkCaller();
    }

    @After
    public void stop() {
        app.stop();
    }

    /**
     * Joins track ids with spaces, for example "1003 3002". A null list gives "", the same as an
     * empty one.
     */
    private static String ids(List<SWTrack> tracks) {
        return tracks == null ? "" : tracks.stream().map(t -> String.valueOf(t.track_id)).collect(Collectors.joining(" "));
    }

    private String myTracklists() {
        // The type argument fixes the listener's value type for get(). Lists are rendered as "id
        // title" joined by ", ", for example "901 Gym".
        List<SWTrackList> lists = app.<CopyOnWriteArrayList<SWTrackList>>get(r -> SWRequestFactory.getMyTracklists("me/tracklists", r, "lists"));
        return lists.stream().map(l -> l.tracklist_id + " " + l.title).collect(Collectors.joining(", "));
    }

    private String tracksOf(long tracklist) {
        return ids(app.<SWTrackList>get(r -> SWRequestFactory.getMyTracklist("me/tracklists/" + tracklist, r, "list")).getTracks());
    }

    @Test
    public void tracklistsAreCreatedFilledAndDeleted() {
        assertEquals("601 Alice on Repeat", myTracklists());
        assertEquals("1003 3002", tracksOf(601));
        assertTrue(app.<Boolean>get(r -> SWRequestFactory.createTracklist("Gym", false, r, "create")));
        assertTrue(app.<Boolean>get(r -> SWRequestFactory.createTracklist("Late Night", true, r, "create")));
        // The two new tracklists take ids 901 and 902 in creation order, after the existing 601.
        assertEquals("601 Alice on Repeat, 901 Gym, 902 Late Night", myTracklists());
        // the private list stays out of the public tracklists
        List<SWTrackList> shared = app.<CopyOnWriteArrayList<SWTrackList>>get(r -> SWRequestFactory.getTracklists("tracklists", r, "public"));
        assertEquals("Morning Mix, Road Trip, Gym", shared.stream().map(l -> l.title).collect(Collectors.joining(", ")));

        assertTrue(app.<Boolean>get(r -> SWRequestFactory.addTracksIntoTracklist(Arrays.asList(1001L, 1002L, 2001L), 901, r, "add")));
        // Adding 1001, 1002 and 2001 and then deleting 1001 and 2001 leaves only 1002.
        assertTrue(app.<Boolean>get(r -> SWRequestFactory.deleteTracksFromTracklist(Arrays.asList(1001L, 2001L), 901, r, "delete")));
        assertEquals("1002", tracksOf(901));
        assertTrue(app.<Boolean>get(r -> SWRequestFactory.addAlbumTracksIntoTracklist(103, 901, r, "album")));
        assertTrue(app.<Boolean>get(r -> SWRequestFactory.addTracklistTracksIntoTracklist(501, 901, r, "tracklist")));
        // Additions append in order: album 103 adds 3001 and 3002, then tracklist 501 adds 1001
        // and 2002 after them.
        assertEquals("1002 3001 3002 1001 2002", tracksOf(901));

        assertTrue(app.<Boolean>get(r -> SWRequestFactory.deleteTracklist(901, r, "drop")));
        // Only 901 is removed; 601 and 902 keep their place.
        assertEquals("601 Alice on Repeat, 902 Late Night", myTracklists());
    }

    @Test
    public void favoritesAreAddedAndDeleted() {
        // The same path serves both adding and deleting favourites.
        String path = "me/favorites/tracks";
        assertEquals("1001 2003 3001", ids(app.<SWFavoriteTracks>get(r -> SWRequestFactory.getMyFavoriteTracks(r, "read")).getTracks()));
        assertTrue(app.<Boolean>get(r -> SWRequestFactory.addInMyFavorites(path, Arrays.asList(2001L, 2002L), r, "add")));
        assertTrue(app.<Boolean>get(r -> SWRequestFactory.deleteFromMyFavorites(path, Arrays.asList(1001L, 2003L), r, "delete")));
        // Starting from 1001 2003 3001, the added 2001 and 2002 go to the end; deleting 1001 and
        // 2003 then leaves "3001 2001 2002".
        assertEquals("3001 2001 2002", ids(app.<SWFavoriteTracks>get(r -> SWRequestFactory.getMyFavoriteTracks(r, "read")).getTracks()));
    }

    @Test
    public void favoritesReadWithoutTracksAreEqualAndTakeATrack() {
        // Deleting all three favourites makes the following reads return no tracks.
        assertTrue(app.<Boolean>get(r -> SWRequestFactory.deleteFromMyFavorites("me/favorites/tracks", Arrays.asList(1001L, 2003L, 3001L), r, "delete")));
        SWFavoriteTracks none = app.get(r -> SWRequestFactory.getMyFavoriteTracks(r, "read"));
        SWFavoriteTracks again = app.get(r -> SWRequestFactory.getMyFavoriteTracks(r, "again"));
        // Two separate reads with no tracks must compare equal and give equal hash codes.
        assertEquals(none, again);
        assertEquals(none.hashCode(), again.hashCode());
        // The first track of album 102 is 2001; the emptied favourites object must accept it and
        // then hold exactly that id.
        none.addTrack(app.<CopyOnWriteArrayList<SWTrack>>get(r -> SWRequestFactory.getTracks("albums/102/tracks", r, "tracks")).get(0));
        assertEquals("2001", ids(none.getTracks()));
    }
}
