// Stand-in for the Android host: the start command runs the app under Robolectric and plays the
// JavaScript side from standard input, one call per line (see README).
package com.obnelia.digster.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.obnelia.digster.webservice.WebService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class StartCommand {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartCommand.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        WebService webService = WebService.start(Integer.getInteger("WEBSERVICE_PORT", 0));
        System.out.println("web service: " + webService.baseUrl());
        // The phone has a SIM with this serial number when SIM_ICCID is set, and none otherwise
        String iccid = System.getenv("SIM_ICCID");
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(iccid == null ? TelephonyManager.SIM_STATE_ABSENT : TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimSerialNumber(iccid);
        JsSide js = JsSide.start();
        System.out.println("started: " + js.moduleNames());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            js.run(line);
        }
        js.stop();
        webService.stop();
    }
}
