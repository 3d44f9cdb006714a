// Stand-in for the Android host: the start command runs the app under Robolectric and plays the
// JavaScript side from standard input, one call per line (see README).
package com.obnelia.digster.host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

@RunWith(RobolectricTestRunner.class)
public class StartSession {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartSession.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        JsSide js = JsSide.start();
        System.out.println("started: " + js.moduleNames());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            js.run(line);
        }
        js.stop();
    }
}
