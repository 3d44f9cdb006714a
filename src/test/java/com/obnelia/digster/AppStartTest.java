/*
 * Robolectric tests of what the app sets up at start, seen from JavaScript's side: the registered
 * module names, key events forwarded to JavaScript, and ToastModule's constants and show call.
 * Each test gets a fresh JsSide in start and stops it in stop.
 */
package com.obnelia.digster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.Toast;

import com.obnelia.digster.host.JsSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private JsSide js;

    @Before
    public void start() {
        js = JsSide.start();
    }

    @After
    public void stop() {
        js.stop();
    }

    @Test
    public void reactNativeRegistersTheSevenModules() {
        // containsAll passes as long as every listed name is registered, whatever else is.
        // KeyEventModule is among the names, so the check also covers a package other than
        // DigsterPackage.
        assertTrue(js.moduleNames().containsAll(Arrays.asList("DeviceInfoModule", "PlayerModule", "ToastModule",
                "SDKModule", "DownloadModule", "OfflineModule", "EncrytionModule", "KeyEventModule")));
    }

    @Test
    public void keysPressedInMainActivityReachJavaScript() {
        js.key("DOWN", KeyEvent.KEYCODE_ENTER, 0);
        js.key("UP", KeyEvent.KEYCODE_ENTER, 0);
        js.key("MULTIPLE", KeyEvent.KEYCODE_UNKNOWN, 3);
        // Only events whose names start with onKey are compared, so other events JavaScript gets
        // do not disturb the order check.
        assertEquals(Arrays.asList("onKeyDown", "onKeyUp", "onKeyMultiple"),
                Arrays.asList(js.events.stream().map(e -> e.name).filter(n -> n.startsWith("onKey")).toArray()));
        Map<?, ?> multiple = (Map<?, ?>) js.events.stream().filter(e -> e.name.equals("onKeyMultiple")).findFirst().get().body;
        // Numbers reach JavaScript as doubles, so a repeat count of 3 comes back as 3.0.
        assertEquals(3.0, multiple.get("repeatcount"));
    }

    @Test
    public void toastShowsTheMessageForTheDurationFromTheConstants() {
        Map<String, Object> constants = js.constants("ToastModule");
        assertEquals((double) Toast.LENGTH_SHORT, constants.get("SHORT"));
        assertEquals((double) Toast.LENGTH_LONG, constants.get("LONG"));
        js.call("ToastModule", "show", "Saved", constants.get("LONG"));
        js.waitMs(50);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}
