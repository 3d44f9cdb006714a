/*
 * Robolectric tests of the SDK's session handling, each made through the same JavaScript calls the
 * app uses, against a local web service started for each test. A session begins with initSdk on
 * that service's base URL. Login, loginByToken and SIM-based login then yield tokens whose middle
 * part the tests read as JSON, and the refresh tests move the main looper's clock forward until
 * the scheduled token refresh runs.
 */
package com.obnelia.digster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.obnelia.digster.host.JsSide;
import com.obnelia.digster.webservice.WebService;
import com.selrarel.android.sdk.core.SWOfflineManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Map;

/** The SDK's session jobs, called as JavaScript calls them, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest {
    private WebService webService;
    private JsSide js;

    @Before
    public void start() throws Exception {
        webService = WebService.start(0);
        js = JsSide.start();
    }

    @After
    public void stop() {
        js.stop();
        webService.stop();
    }

    private void initSdk() {
        // The call must resolve true. "en", "GB" and 1 are the starting settings that setLanguage
        // and changeProject replace in one of the tests below.
        assertEquals(true, js.call("SDKModule", "initSdk", webService.baseUrl(), "en", "GB", 1).value);
    }

    private Map<?, ?> login(String login, String password) {
        JsSide.Call call = js.call("SDKModule", "login", login, password);
        assertFalse(String.valueOf(call.value), call.rejected);
        return (Map<?, ?>) call.value;
    }

    private static String message(JsSide.Call call) {
        assertTrue(call.rejected);
        return (String) ((Map<?, ?>) call.value).get("message");
    }

    /** The middle part of an access token, which the app reads itself. */
    private static JSONObject payload(Object accessToken) throws Exception {
        // split takes a regular expression, so the dot is escaped; a bare "." would match every
        // character and leave no second part to read.
        return new JSONObject(new String(Base64.decode(((String) accessToken).split("\\.")[1], Base64.DEFAULT)));
    }

    /** An access token as JavaScript may have kept it, for a user whose subscription ends at expiryDate. */
    private static String token(long exp, String expiryDate) {
        String payload = "{\"id\":\"6f1c2b9e-4d3a-4b8e-9c1f-2a7d5e8b0c11\",\"login\":\"alice\",\"exp\":" + exp
                + ",\"subscription\":{\"expiryDate\":\"" + expiryDate + "\"}}";
        // Only the middle part is filled from the arguments. exp is in epoch seconds, the unit in
        // which SDKLogin reads it.
        return "e30." + Base64.encodeToString(payload.getBytes(), Base64.NO_WRAP) + ".c2ln";
    }

    private Map<?, ?> tokenEvent(String state) {
        // The shared event list is streamed while holding the JsSide.class lock, the same lock
        // PlayerModuleTest takes to read it.
        synchronized (JsSide.class) {
            return JsSide.events.stream().filter(e -> e.name.equals("REFRESH_TOKEN") && state.equals(((Map<?, ?>) e.body).get("state")))
                    .map(e -> (Map<?, ?>) e.body).findFirst().orElse(null);
        }
    }

    @Test
    public void initSdkRejectsAnEmptyUrlAndResolvesTrueOnEachCall() {
        // An empty URL is rejected, and calling initSdk again after a success still resolves true.
        assertEquals("At least one parameter is null or empty", message(js.call("SDKModule", "initSdk", "", "en", "GB", 1)));
        initSdk();
        initSdk();
    }

    @Test
    public void changeProjectAndSetLanguageApplyToTheNextRequests() {
        initSdk();
        assertEquals(true, js.call("SDKModule", "changeProject", "FR", 2).value);
        assertEquals(true, js.call("SDKModule", "setLanguage", "fr").value);
        login("alice", "alice-secret");
        // Requests are recorded as method plus path and query. This one shows project 2 in the
        // path and territory FR and language fr in the query.
        assertTrue(webService.requests().contains("POST /projects/2/login?territory=FR&language=fr"));
    }

    @Test
    public void loginResolvesTheTokensAndRejectsAWrongPassword() throws Exception {
        initSdk();
        Map<?, ?> tokens = login("alice", "alice-secret");
        assertEquals("alice", payload(tokens.get("access_token")).getString("login"));
        assertNotNull(tokens.get("refresh_token"));
        assertEquals("Wrong login or password", message(js.call("SDKModule", "login", "alice", "alice")));
    }

    @Test
    public void loginByTokenWaitsForInitSdkAndRejectsAnExpiredToken() {
        String valid = token(System.currentTimeMillis() / 1000 + 3600, "2099-12-31T23:59:59.000Z");
        // send does not wait for the result, so the call can stay pending while initSdk has not
        // yet run.
        JsSide.Call early = js.send("SDKModule", "loginByToken", valid, "refresh");
        js.waitMs(300);
        // After 300 ms without initSdk the call has neither resolved nor been rejected, so
        // loginByToken waits rather than failing.
        assertFalse(early.settled);
        initSdk();
        js.await(() -> early.settled, 5000);
        assertEquals(valid, early.value);
        // An exp 60 seconds in the past is refused with "Token expired", even though its
        // subscription end is far ahead.
        String expired = token(System.currentTimeMillis() / 1000 - 60, "2099-12-31T23:59:59.000Z");
        assertEquals("Token expired", message(js.call("SDKModule", "loginByToken", expired, "refresh")));
    }

    @Test
    public void loginByTokenKeepsTheTokensRemainingLifetime() {
        initSdk();
        js.call("SDKModule", "loginByToken", token(System.currentTimeMillis() / 1000 + 3600, "2099-12-31T23:59:59.000Z"), "refresh");
        long expiresIn = SWOfflineManager.getDefault().getCurrentUser().expires_in;
        // expires_in follows the token's remaining seconds. exp is now + 3600, so it is at most
        // 3600. The lower bound leaves 100 seconds for the call; a call that takes two seconds
        // gives 3598.
        assertTrue(String.valueOf(expiresIn), expiresIn > 3500 && expiresIn <= 3600);
    }

    @Test
    public void loginOfflineNeedsAPreviousLoginButNotTheServer() {
        initSdk();
        assertEquals("You can't call this method. Check ACL", message(js.call("SDKModule", "loginOffline")));
        Map<?, ?> tokens = login("alice", "alice-secret");
        // With the server stopped, loginOffline can only answer from what the online login left on
        // the device, and it gives back the same access token.
        webService.stop();
        JsSide.Call offline = js.call("SDKModule", "loginOffline");
        assertFalse(offline.rejected);
        assertEquals(tokens.get("access_token"), ((Map<?, ?>) offline.value).get("access_token"));
    }

    @Test
    public void loginOfflineRefusesAUserWhoseSubscriptionEndedAfterALoginByToken() {
        initSdk();
        js.call("SDKModule", "loginByToken", token(System.currentTimeMillis() / 1000 + 3600, "2024-01-31T00:00:00.000Z"), "refresh");
        // The token's exp is still an hour ahead, so the refusal comes from the subscription end
        // in its payload, which has already passed.
        assertEquals("Subscription expired", message(js.call("SDKModule", "loginOffline")));
    }

    @Test
    public void logoutEndsTheUsersSession() {
        initSdk();
        login("alice", "alice-secret");
        assertEquals(true, js.call("SDKModule", "logout").value);
        assertTrue(js.call("DownloadModule", "synchronizeFavTracks").rejected);
    }

    @Test
    public void simpleAuthLogsInWithTheSimsIccidAndNeedsASim() throws Exception {
        initSdk();
        TelephonyManager telephony = (TelephonyManager) js.context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("No sim card", message(js.call("SDKModule", "processSimpleAuth", "1")));
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimSerialNumber("8944100000000000017");
        JsSide.Call sim = js.call("SDKModule", "processSimpleAuth", "1");
        assertEquals("alice", payload(((Map<?, ?>) sim.value).get("access_token")).getString("login"));
        // This call throws IllegalArgumentException in the test thread instead of settling a
        // promise.
        assertThrows(IllegalArgumentException.class, () -> js.call("SDKModule", "processSimpleAuthFakeICCID", "1"));
        shadowOf(telephony).setReadPhoneStatePermission(false);
        // Once permission to read phone state is taken away, the call is rejected even with a SIM
        // ready.
        assertTrue(js.call("SDKModule", "processSimpleAuth", "1").rejected);
    }

    @Test
    public void theTokenIsRefreshedBeforeItExpiresAndJavaScriptGetsTheNewOne() {
        initSdk();
        Map<?, ?> tokens = login("alice", "alice-secret");
        // Robolectric's main-looper clock moves 3570 seconds ahead, so work scheduled on that
        // looper within that span runs now. The token refresh is expected among it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3570));
        // The refresh reaches JavaScript as a REFRESH_TOKEN event with state TOKEN_UPDATED,
        // awaited for up to ten real seconds.
        assertTrue(js.await(() -> tokenEvent("TOKEN_UPDATED") != null, 10000));
        Map<?, ?> refreshed = tokenEvent("TOKEN_UPDATED");
        assertNotEquals(tokens.get("access_token"), refreshed.get("access_token"));
        assertNotEquals(tokens.get("refresh_token"), refreshed.get("refresh_token"));
    }

    @Test
    public void aRefusedRefreshAfterTheSubscriptionEndedAsksForANewLogin() {
        initSdk();
        // This second account's refresh is expected to be refused, so the same clock step ends in
        // TOKEN_FAILED.
        login("carol", "carol-secret");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3570));
        assertTrue(js.await(() -> tokenEvent("TOKEN_FAILED") != null, 10000));
    }

    @Test
    public void getDeviceInfoResolvesTheDeviceAsJsonText() throws Exception {
        // Needs no initSdk or login. The result is JSON text, not a map, so the test parses it
        // here.
        JSONObject info = new JSONObject((String) js.call("DeviceInfoModule", "getDeviceInfo").value);
        assertTrue(info.getString("device_name").contains(Build.MODEL));
        assertEquals(Settings.Secure.getString(js.context().getContentResolver(), Settings.Secure.ANDROID_ID), info.getString("device_id"));
    }
}
