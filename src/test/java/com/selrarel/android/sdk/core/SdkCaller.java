package com.selrarel.android.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnelia.digster.host.JsSide;
import com.obnelia.digster.webservice.WebService;
import com.selrarel.android.sdk.data.SWError;
import com.selrarel.android.sdk.interfaces.SWWebServiceResult;


import java.util.function.Consumer;

/** An app that uses the SDK: started as JavaScript starts it, then calling the SDK's Java API. */
class SdkCaller {
    final WebService webService;
    final JsSide js;
    /** The raw answer that the last call of get() handed its listener. */
    String json;

    /** What a call's listener received, and how often. */
    static class Result<T> implements SWWebServiceResult<T> {
        volatile int calls;
        T value;
        String json;
        SWError error;

        @Override
        public void onResponse(T value, String json, SWError error, Object tag) {
            this.value = value;
            this.json = json;
            this.error = error;
            calls++;
        }
    }

    /** Starts the web service and the app as a fresh process, inits the SDK and logs alice in. */
    SdkCaller() throws Exception {
        webService = WebService.start(0);
        js = JsSide.start();
        assertEquals(true, js.call("SDKModule", "initSdk", webService.baseUrl(), "en", "GB", 1).value);
        assertFalse(js.call("SDKModule", "login", "alice", "alice-secret").rejected);
    }

    /** Ends the app's process: the next test gets a new player, as the SDK's first one. */
    void stop() {
        // a download the test started ends first: its thread would outlive the stopped app
        js.await(() -> !SWOfflineManager.getDefault().isDownloading(), 20000);
        js.stop();
        webService.stop();
    }

    /** Makes a call and waits for its listener; the listener must not fail nor answer twice. */
    <T> T get(Consumer<Result<T>> call) {
        Result<T> result = new Result<>();
        call.accept(result);
        assertTrue(js.await(() -> result.calls > 0, 10000));
        js.waitMs(50);
        assertEquals(null, result.error);
        assertEquals(1, result.calls);
        json = result.json;
        return result.value;
    }

    /** How often the web service received this request, e.g. "GET /albums/101". */
    long requests(String request) {
        return webService.requests().stream().filter(r -> r.split("\\?")[0].equals(request)).count();
    }
}
