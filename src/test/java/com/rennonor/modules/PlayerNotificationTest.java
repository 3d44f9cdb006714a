/*
 * Robolectric tests that play music through the JavaScript bridge and check what the Android side
 * shows: the foreground media notification and its action buttons, pausing and resuming around
 * phone calls, and headset plug broadcasts. start() runs the web service first, because initSdk
 * needs its base url, and then logs in, so every test begins with a signed-in SDK. Starting the
 * player only queues a service intent. deliver() hands the queued intents to a single
 * ServiceController, and awaitNotification() then polls that service until its foreground
 * notification shows the expected play/pause title. The static helpers imported from
 * PlayerModuleTest are used to wait for player state updates, started track ids and events.
 */
package com.rennonor.modules;

import static com.rennonor.modules.PlayerModuleTest.events;
import static com.rennonor.modules.PlayerModuleTest.startedTracks;
import static com.rennonor.modules.PlayerModuleTest.updates;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.obnelia.digster.host.JsSide;
import com.obnelia.digster.webservice.WebService;
import com.selrarel.android.sdk.core.SWPlayer;
import com.selrarel.android.sdk.core.SWSdk;
import com.selrarel.android.sdk.tools.notification.NatifMediaPlayerService;
import com.selrarel.android.sdk.tools.notification.ReactMediaPlayerService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/** The media notification and its service, and the headset, while JavaScript plays music. */
@RunWith(RobolectricTestRunner.class)
public class PlayerNotificationTest {
    private WebService webService;
    private JsSide js;
    private Application app;
    /**
     * The one controller for the service under test. It is null until deliver() first sees an
     * intent and is then reused, so every start command reaches the same instance whose
     * notification awaitNotification() reads.
     */
    private ServiceController<? extends Service> service;
    /**
     * Incremented before each start command, so start ids run 1, 2, 3 and so on across a whole
     * test.
     */
    private int startId;

    @Before
    public void start() throws Exception {
        webService = WebService.start(0);
        js = JsSide.start();
        app = RuntimeEnvironment.getApplication();
        js.call("SDKModule", "initSdk", webService.baseUrl(), "en", "GB", 1);
        js.call("SDKModule", "login", "alice", "alice-secret");
    }

    @After
    public void stop() {
        // Stops in the reverse order of start().
        js.stop();
        webService.stop();
    }

    /** Hands the intents the app started its service with to that service, as Android does. */
    private void deliver(Class<? extends Service> type) {
        // Drains the queue of started services until getNextStartedService returns null. Each
        // intent must target the expected class, so a start of any other service fails the test.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(type.getName(), intent.getComponent().getClassName());
            if (service == null) {
                // The controller is built with the first intent and created once. Later intents
                // only reach startCommand.
                service = Robolectric.buildService(type, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Fires the action as a tap or swipe would. Each test follows it with deliver() so that the
     * resulting service intent reaches the service.
     */
    private static void send(PendingIntent action) throws PendingIntent.CanceledException {
        action.send();
    }

    /**
     * Polls for up to 10 s until the service's last foreground notification has actions and the
     * title of its second action, the slot between previous and next, equals the given one. The
     * notification is then read again for the caller. deliver() must already have created the
     * service, or service.get() fails.
     */
    private Notification awaitNotification(String action) {
        assertTrue(action, js.await(() -> {
            Notification last = shadowOf(service.get()).getLastForegroundNotification();
            return last != null && last.actions != null && action.equals(last.actions[1].title);
        }, 10000));
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null", so an absent field fails the
        // equality check with a readable value instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void theNotificationShowsThePlayingTrackAndItsActionsDriveThePlayer() throws Exception {
        js.call("PlayerModule", "playAlbum", new JSONObject("{\"id\": 101}"));
        assertTrue(js.await(() -> !updates("PLAYER_STATE_IS_PLAYING", 0).isEmpty(), 10000));
        // The player only queued the service start, so no notification exists until it is
        // delivered here.
        deliver(ReactMediaPlayerService.class);
        Notification playing = awaitNotification("Pause");
        assertEquals("Aurora", text(playing, Notification.EXTRA_TITLE));
        assertEquals("The Fjords", text(playing, Notification.EXTRA_TEXT));
        assertEquals("Northern Lights", text(playing, Notification.EXTRA_SUB_TEXT));
        assertNotNull(playing.getLargeIcon());
        // Pins the order of the buttons: index 0 is previous, 1 is play/pause and 2 is next. The
        // sends below rely on this order.
        assertEquals(Arrays.asList("action_previous", "action_pause", "action_next"),
                Arrays.stream(playing.actions).map(a -> shadowOf(a.actionIntent).getSavedIntent().getAction()).collect(Collectors.toList()));
        // The delete intent fires when the user dismisses the notification, so swiping it away
        // must stop playback.
        assertEquals("action_stop", shadowOf(playing.deleteIntent).getSavedIntent().getAction());

        // Taps the middle button, which is titled Pause while playing.
        send(playing.actions[1].actionIntent);
        deliver(ReactMediaPlayerService.class);
        assertFalse(SWPlayer.getDefault().isPlaying());
        // Exactly one paused update, so the tap must not report the pause twice.
        assertEquals(1, updates("PLAYER_STATE_IS_PAUSED", 0).size());
        Notification paused = awaitNotification("Play");
        // By the time the Play version shows, the service has called stopForeground. The paused
        // notification is no longer a foreground one.
        assertTrue(shadowOf(service.get()).isForegroundStopped());

        // The paused notification's middle button is now Play, and tapping it resumes the same
        // player.
        send(paused.actions[1].actionIntent);
        deliver(ReactMediaPlayerService.class);
        assertTrue(SWPlayer.getDefault().isPlaying());

        // Next, then previous: the started tracks go 1001, then 1002 after next, then back to
        // 1001, as asserted below. Pausing and resuming add no PLAYER_UPDATE events with these
        // states.
        send(paused.actions[2].actionIntent);
        deliver(ReactMediaPlayerService.class);
        assertTrue(js.await(() -> startedTracks().size() == 2, 10000));
        send(paused.actions[0].actionIntent);
        deliver(ReactMediaPlayerService.class);
        assertTrue(js.await(() -> startedTracks().size() == 3, 10000));
        assertEquals(Arrays.asList(1001.0, 1002.0, 1001.0), startedTracks());
        assertEquals(Arrays.asList("NEXT", "PREVIOUS"), events("PLAYER_UPDATE").stream().map(e -> e.get("state")).collect(Collectors.toList()));

        // the notification of the track played last is up before the user dismisses it
        AtomicBoolean posted = new AtomicBoolean();
        // The serial executor runs one task at a time in order, so once this marker task has run,
        // work queued before it has finished. The 100 ms wait adds margin before the dismissal.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> posted.set(true));
        assertTrue(js.await(posted::get, 10000));
        js.waitMs(100);
        send(paused.deleteIntent);
        deliver(ReactMediaPlayerService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the stop delivered by the delete intent, no notification of the app remains
        // posted.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aCallPausesTheMusicAndItsEndResumesOnlyWhatTheCallPaused() {
        js.call("PlayerModule", "playTrack", 1003, 0, false);
        assertTrue(js.await(() -> !updates("PLAYER_STATE_IS_PLAYING", 0).isEmpty(), 10000));
        SWPlayer player = SWPlayer.getDefault();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // an incoming call, answered and ended
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0123456789");
        // Ringing alone pauses at once, with no waiting.
        assertFalse(player.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0123456789");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        // Going off-hook and back to idle resumes, because the call was what paused the music.
        assertTrue(player.isPlaying());

        // the user pauses, then makes a call: the music stays paused
        js.call("PlayerModule", "pause");
        // An outgoing call starts off-hook with no ringing. Since the music was already paused by
        // the user, the call's end must not resume it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertFalse(player.isPlaying());
    }

    @Test
    public void theSdksOwnPlayerNotificationAndTheHeadset() throws Exception {
        // After this call, the service that deliver() expects below is NatifMediaPlayerService
        // rather than ReactMediaPlayerService.
        SWSdk.getDefault().setNotificationPlayerActivity(js.activity());
        js.call("PlayerModule", "playTrack", 1003, 0, false);
        assertTrue(js.await(() -> !updates("PLAYER_STATE_IS_PLAYING", 0).isEmpty(), 10000));
        deliver(NatifMediaPlayerService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android refuses a foreground notification without an existing channel or an icon
        Notification first = shadowOf(Robolectric.buildService(NatifMediaPlayerService.class).create().get()).getLastForegroundNotification();
        assertNotNull(notifications.getNotificationChannel(first.getChannelId()));
        assertNotNull(first.getSmallIcon());
        Notification playing = awaitNotification("Pause");
        // The playing notification uses a low-importance channel.
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel(playing.getChannelId()).getImportance());
        assertEquals("Midnight Sun", text(playing, Notification.EXTRA_TITLE));
        assertEquals("The Fjords - Ina Berg", text(playing, Notification.EXTRA_TEXT));

        // unplugging the headset pauses the music
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertTrue(js.await(() -> updates("PLAYER_STATE_IS_PAUSED", 0).size() == 1, 10000));
        assertFalse(SWPlayer.getDefault().isPlaying());
        deliver(NatifMediaPlayerService.class);
        Notification paused = awaitNotification("Play");

        send(paused.deleteIntent);
        deliver(NatifMediaPlayerService.class);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        // Dismissing the notification also made the app stop the service.
        assertEquals(NatifMediaPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // with the player's notification gone and the app in the background, plugging it in brings the headset notification
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[] {app.getPackageName()});
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(background));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertTrue(js.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), 10000));
        // The headset notification is looked up under the id 8886.
        Notification headset = shadowOf(notifications).getNotification(8886);
        assertEquals("Headphones plugged in", text(headset, Notification.EXTRA_TITLE));
        assertEquals("Tap to open the app and play your music.", text(headset, Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.ic_media_play, headset.getSmallIcon().getResId());
        assertNotNull(headset.getLargeIcon());
    }
}
