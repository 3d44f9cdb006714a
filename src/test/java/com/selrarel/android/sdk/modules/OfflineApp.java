package com.selrarel.android.sdk.modules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.obnelia.digster.host.JsSide;
import com.obnelia.digster.webservice.WebService;
import com.selrarel.android.sdk.core.AESCrypter;
import com.selrarel.android.sdk.core.SWOfflineManager;

import org.json.JSONArray;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/** The app run by the offline tests against the web-service stand-in, with alice logged in. */
class OfflineApp {
    final WebService webService;
    JsSide js;
    final String accessToken;

    OfflineApp() throws Exception {
        webService = WebService.start(0);
        start();
        accessToken = (String) ((Map<?, ?>) call("SDKModule", "login", "alice", "alice-secret")).get("access_token");
    }

    /** Starts the app as a new process and initialises the SDK. */
    void start() {
        js = JsSide.start();
        call("SDKModule", "initSdk", webService.baseUrl(), "en", "GB", 1);
    }

    /** Stops the app and starts it again; its files stay. */
    void restart() {
        js.stop();
        start();
    }

    void stop() {
        // a download the test started ends first: its thread would outlive the stopped app
        js.await(() -> !SWOfflineManager.getDefault().isDownloading(), 20000);
        js.stop();
        webService.stop();
    }

    Object call(String module, String method, Object... args) {
        JsSide.Call call = js.call(module, method, args);
        assertFalse(module + "." + method + " rejected: " + call.value, call.rejected);
        return call.value;
    }

    /** The ids that OfflineModule.isTracksOffline reports offline among the given ones. */
    List<Object> offline(long... ids) throws Exception {
        return asList(call("OfflineModule", "isTracksOffline", new JSONArray(Arrays.toString(ids))));
    }

    static List<Object> ids(long... ids) {
        List<Object> list = new ArrayList<>();
        for (long id : ids) {
            list.add(id);
        }
        return list;
    }

    static List<Object> asList(Object array) {
        List<Object> list = new ArrayList<>();
        for (Object item : (List<?>) array) {
            list.add(item instanceof Number ? (Object) ((Number) item).longValue() : item);
        }
        return list;
    }

    /** The download events received, as "STATE id" (the track's id, else the content's). */
    List<String> events() {
        List<String> list = new ArrayList<>();
        synchronized (JsSide.class) {
            for (JsSide.Event event : JsSide.events) {
                if (event.name.startsWith("DOWNLOAD_") || event.name.startsWith("REMOVE_") || event.name.equals("PURGE_ALL")) {
                    Map<?, ?> body = (Map<?, ?>) event.body;
                    Object id = body.get("track_id") != null ? body.get("track_id") : body.get("album_id") != null ? body.get("album_id") : body.get("tracklist_id");
                    list.add(body.get("state") + (id == null ? "" : " " + ((Number) id).longValue()));
                }
            }
        }
        return list;
    }

    /** Calls a job, waits for one more of the given download event and then until the app is idle. */
    Object download(String event, String module, String method, Object... args) {
        long before = count(event);
        Object value = call(module, method, args);
        await(event, before + 1);
        settle();
        return value;
    }

    /** Waits until the download events include the given one the given number of times. */
    void await(String event, long times) {
        assertTrue("no " + times + " x " + event + " in " + events(), js.await(() -> count(event) >= times, 20000));
    }

    private long count(String event) {
        return events().stream().filter(event::equals).count();
    }

    /** Waits until no content downloads and the background tasks started so far (covers) are done. */
    void settle() {
        js.await(() -> !SWOfflineManager.getDefault().isDownloading(), 20000);
        AtomicBoolean done = new AtomicBoolean();
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        js.await(done::get, 20000);
        js.waitMs(100);
    }

    /** The track's encrypted file. */
    File stored(long trackId) {
        String user = SWOfflineManager.getDefault().getCurrentUser().user_id;
        return new File(SWOfflineManager.getDefault().getTrackOfflineWithTrackIdAndUserId(trackId, user, 0).localFilePath);
    }

    /** The bytes the web service serves for a download of the track. */
    byte[] served(long trackId, String format) throws IOException {
        return web("GET", "tracks/" + trackId + "/download?format=" + format + "&authorization=" + accessToken, null);
    }

    /** A call to the web service as alice. */
    byte[] web(String method, String path, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(webService.baseUrl() + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /** Deciphers a stored file's bytes as the player does: chunks of 10000 bytes. */
    static byte[] decrypt(byte[] stored) throws IOException {
        byte[] bytes = stored.clone();
        for (int block = 0; block * 10000 < bytes.length; block++) {
            AESCrypter.getDefault().decrypt(block, bytes, block * 10000, Math.min(10000, bytes.length - block * 10000));
        }
        return bytes;
    }
}
