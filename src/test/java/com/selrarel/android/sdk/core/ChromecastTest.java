/*
 * Robolectric tests that drive the SDK's cast manager against devices added to and removed from
 * CastNetwork. Every callback event is recorded as a string in `heard`, so tests can assert the
 * exact sequence of events. Before each test, a web service is started on a free port, the SDK is
 * initialised through the JavaScript side, and the manager is initialised with the recording
 * callback registered. After each test, the player is reset, casting is stopped and the callback
 * is unregistered. The device named by `device`, if set, is then removed before the JavaScript
 * side and the web service are stopped. Most tests reach a connected state through connect(),
 * which adds a device, waits until it is listed, connects by id and waits for the receiver app.
 */
package com.selrarel.android.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.CastNetwork;
import com.obnelia.digster.host.JsSide;
import com.obnelia.digster.webservice.WebService;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.data.media.SWTrack;
import com.selrarel.android.sdk.interfaces.SWChromecastCallback;
import com.selrarel.android.sdk.interfaces.SWPlayerEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChromecastTest {
    /**
     * Events are appended in arrival order. Tests compare this list against whole expected lists,
     * so one unexpected extra event fails them.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Each device event carries the route id and the volume event carries its number. The SWError
     * of error and disconnect events is dropped, so the strings stay comparable.
     */
    private final SWChromecastCallback callback = new SWChromecastCallback() {
        public void onApplicationConnected(boolean isReconnecting) { heard.add("application connected " + isReconnecting); }
        public void onApplicationDisconnected() { heard.add("application disconnected"); }
        public void onDeviceConnected(MediaRouter.RouteInfo route) { heard.add("connected " + route.getId()); }
        public void onDeviceDisconnected(MediaRouter.RouteInfo route, SWError error) { heard.add("disconnected " + route.getId()); }
        public void onDeviceOnline(MediaRouter.RouteInfo route) { heard.add("online " + route.getId()); }
        public void onDeviceOffline(MediaRouter.RouteInfo route) { heard.add("offline " + route.getId()); }
        public void onDeviceVolumeChanged(MediaRouter.RouteInfo route, int volume) { heard.add("volume " + volume); }
        public void onDeviceUpdate(MediaRouter.RouteInfo route) { heard.add("update " + route.getId()); }
        public void onError(SWError error) { heard.add("error"); }
    };
    /**
     * Every test instance uses the default manager. stop() unregisters this instance's callback so
     * events from later tests do not reach a finished test's list.
     */
    private final SWChromecastManager cast = SWChromecastManager.getDefault();
    private WebService webService;
    private JsSide js;
    /**
     * Id of the device a test put on CastNetwork. stop() removes it only when it is non-null.
     */
    private String device;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; baseUrl() then passes the chosen address to
        // initSdk.
        webService = WebService.start(0);
        js = JsSide.start();
        // The SDK's init must resolve to true before the cast manager is initialised and the
        // callback registered.
        assertEquals(true, js.call("SDKModule", "initSdk", webService.baseUrl(), "fr", "FR", 1).value);
        cast.init(js.context(), null);
        cast.registerCallback(callback);
    }

    @After
    public void stop() {
        // Player and casting are stopped while the callback is still registered, and the 100 ms
        // wait lets the resulting events arrive before it is unregistered.
        SWPlayer.getDefault().resetPlayer();
        cast.stopCasting();
        js.waitMs(100);
        cast.unregisterCallback(callback);
        if (device != null)
            CastNetwork.removeDevice(device);
        // A short pause lets the device's removal be processed before the JavaScript side is
        // stopped.
        js.waitMs(50);
        js.stop();
        webService.stop();
    }

    /**
     * True when any route currently returned by getDevices() has this id. It is used inside
     * await() to poll discovery.
     */
    private boolean listed(String id) {
        return cast.getDevices().stream().anyMatch(route -> route.getId().equals(id));
    }

    /** Puts a device on the network, waits until it is listed and connects to it. */
    private void connect(String id) {
        device = id;
        CastNetwork.addDevice(id, "Living room", "Chromecast");
        // Discovery is asynchronous, so the helper polls up to 2000 ms before connecting; an id
        // that is not listed yet would select nothing.
        assertTrue(js.await(() -> listed(id), 2000));
        cast.connectChromecastWithId(id);
        // The value false marks a fresh launch of the receiver app rather than a rejoin.
        assertTrue(js.await(() -> heard.contains("application connected false"), 2000));
    }

    @Test
    public void devicesAppearingAndDisappearingAreListedAndHeard() {
        // `device` is set before the device is added, so teardown removes it even if an assertion
        // below fails.
        device = "tv-discovery";
        CastNetwork.addDevice(device, "Kitchen", "Chromecast");
        assertTrue(js.await(() -> listed(device), 2000));
        CastNetwork.removeDevice(device);
        assertTrue(js.await(() -> !listed(device), 2000));
        // Exactly one online and one offline event arrive, in that order, and no connection
        // events, because nothing was selected.
        assertEquals(Arrays.asList("online tv-discovery", "offline tv-discovery"), heard);
    }

    @Test
    public void connectingLaunchesTheReceiverAndOpensItsChannel() {
        // A null device produces only an error event. The list is cleared so the connection's
        // events are checked on their own.
        cast.connectWithDevice(null);
        assertEquals(Arrays.asList("error"), heard);
        heard.clear();
        connect("tv-connect");
        // an id missing from the known devices selects nothing and fires no event
        cast.connectChromecastWithId("tv-unknown");
        // The three events come from connect() alone; the unknown id added nothing after them.
        assertEquals(Arrays.asList("online tv-connect", "connected tv-connect", "application connected false"), heard);
        assertEquals("tv-connect", cast.getCurrentDeviceConnected().getId());
        // the receiver's answer to the status request comes back on the channel
        assertTrue(js.await(() -> cast.mCurrentTime == 0, 2000));
    }

    @Test
    public void aLaunchThatFailsIsReportedInAReleaseBuild() {
        // DEBUG is switched off to exercise release-build reporting, and the finally block sets it
        // back to true for the tests that follow.
        SWSdk.DEBUG = false;
        try {
            device = "tv-launch";
            Handler main = new Handler(Looper.getMainLooper());
            // the device leaves the network after the receiver's join has answered "not running", before the launch
            SWChromecastCallback leaving = new SWChromecastCallback() {
                public void onApplicationConnected(boolean isReconnecting) {}
                public void onApplicationDisconnected() {}
                // Posting from inside a posted runnable pushes the removal two main-looper turns
                // past onDeviceConnected, instead of running it inside the callback.
                public void onDeviceConnected(MediaRouter.RouteInfo route) { main.post(() -> main.post(() -> CastNetwork.removeDevice(device))); }
                public void onDeviceDisconnected(MediaRouter.RouteInfo route, SWError error) {}
                public void onDeviceOnline(MediaRouter.RouteInfo route) {}
                public void onDeviceOffline(MediaRouter.RouteInfo route) {}
                public void onDeviceVolumeChanged(MediaRouter.RouteInfo route, int volume) {}
                public void onDeviceUpdate(MediaRouter.RouteInfo route) {}
                public void onError(SWError error) {}
            };
            // This second callback only schedules the removal; `heard` is still filled by the
            // recording callback registered in start().
            cast.registerCallback(leaving);
            CastNetwork.addDevice(device, "Bedroom", "Chromecast");
            assertTrue(js.await(() -> listed(device), 2000));
            cast.connectChromecastWithId(device);
            assertTrue(js.await(() -> heard.contains("offline tv-launch"), 2000));
            // The failed launch is reported as an error, followed by the disconnect and then the
            // device going offline.
            assertEquals(Arrays.asList("online tv-launch", "connected tv-launch", "error", "disconnected tv-launch", "offline tv-launch"), heard);
            cast.unregisterCallback(leaving);
        } finally {
            SWSdk.DEBUG = true;
        }
    }

    @Test
    public void aConnectedDeviceThatLeavesTheNetworkAndComesBackConnectsAgain() {
        connect("tv-away");
        CastNetwork.removeDevice(device);
        assertTrue(js.await(() -> heard.contains("offline tv-away"), 2000));
        CastNetwork.addDevice(device, "Living room", "Chromecast");
        assertTrue(js.await(() -> listed(device), 2000));
        // Events from the rediscovery, such as the device coming online, arrive during this wait,
        // so clearing afterwards leaves only the reconnection's events.
        js.waitMs(100);
        heard.clear();
        // the receiver app still runs on the device: the new connection joins it
        cast.connectChromecastWithId(device);
        assertTrue(js.await(() -> heard.contains("application connected true"), 2000));
        // No online event appears, because it arrived before the list was cleared.
        assertEquals(Arrays.asList("connected tv-away", "application connected true"), heard);
    }

    @Test
    public void playerCommandsGoToTheDeviceAndItsMessagesUpdateThePlayer() {
        List<String> updates = new ArrayList<>();
        // The dynamic proxy implements every SWPlayerEvent method by recording the method name
        // with its arguments, for example "onTimeUpdate [PLAYER_STATE_IS_PLAYING, 31000, 200000]".
        // Returning null is enough for the listener's methods.
        SWPlayerEvent listener = (SWPlayerEvent) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {SWPlayerEvent.class},
                (proxy, method, args) -> {
                    updates.add(method.getName() + " " + Arrays.toString(args));
                    return null;
                });
        SWPlayer player = SWPlayer.getDefault();
        player.registerPlayerEvent(listener);
        // The login must resolve, not reject, before the queue is set.
        assertEquals(false, js.call("SDKModule", "login", "alice", "alice-secret").rejected);
        // Durations are given in seconds here; track 7's duration of 200 is reported by
        // getDuration() as 200000 ms.
        player.setPlayqueue(Arrays.asList(new SWTrack("{\"id\":7,\"id_album\":3,\"title\":\"One\",\"duration\":200}"),
                new SWTrack("{\"id\":8,\"id_album\":3,\"title\":\"Two\",\"duration\":180}")));
        connect("tv-play");
        // the queue starts on the device, whose time messages drive the player's position
        assertTrue(js.await(() -> player.getCurrentPosition() == 2000, 4000));
        assertEquals(7, player.getTrack().track_id);
        assertEquals(200000, player.getDuration());
        js.call("PlayerModule", "pause");
        assertTrue(js.await(() -> player.getStatus() == SWPlayer.PLAYER_STATE.PLAYER_STATE_IS_PAUSED, 2000));
        // seekTo takes seconds: 30 is read back as a position of 30000 ms.
        js.call("PlayerModule", "seekTo", 30);
        assertTrue(js.await(() -> player.getCurrentPosition() == 30000, 2000));
        js.call("PlayerModule", "resume");
        // After resuming, the listener receives a time update in the playing state at 31000 ms,
        // one second past the seek point, with the 200000 ms duration.
        assertTrue(js.await(() -> updates.contains("onTimeUpdate [PLAYER_STATE_IS_PLAYING, 31000, 200000]"), 4000));
        assertEquals(20.0, js.call("PlayerModule", "getVolumeMax").value);
        // The device's volume event must report 15, and the JavaScript getter must then read the
        // same value back.
        player.updateVolume(5);
        assertTrue(js.await(() -> heard.contains("volume 15"), 2000));
        assertEquals(15.0, js.call("PlayerModule", "getVolume").value);
        player.unregisterPlayerEvent(listener);
    }

    @Test
    public void stoppingLeavesTheReceiverAndReturnsToThePhone() {
        connect("tv-stop");
        // A stop issued from the JavaScript side ends the session. The device is reported
        // disconnected, no device stays current and the media router selects its default route
        // again.
        js.call("PlayerModule", "stop");
        assertTrue(js.await(() -> heard.contains("disconnected tv-stop"), 2000));
        assertEquals(null, cast.getCurrentDeviceConnected());
        assertEquals("DEFAULT_ROUTE", MediaRouter.getInstance(js.context()).getSelectedRoute().getId());
    }
}
