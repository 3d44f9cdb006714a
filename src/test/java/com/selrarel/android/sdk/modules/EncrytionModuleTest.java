/*
 * Tests EncrytionModule's string encryption through the JavaScript side, each against a fresh
 * OfflineApp. The test encrypts a string, decrypts it back, and expects a string that is not a
 * ciphertext to be rejected.
 */
package com.selrarel.android.sdk.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** EncrytionModule's jobs, called as JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
public class EncrytionModuleTest {
    private OfflineApp app;

    @Before
    public void start() throws Exception {
        app = new OfflineApp();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void aStringComesBackFromItsCiphertextAndANonCiphertextIsRejected() {
        // The text mixes non-ASCII characters with ASCII, so the round trip covers multi-byte
        // characters.
        String text = "alice's playlist: Nørthern Lights ♪";
        String cipher = (String) app.call("EncrytionModule", "encryptString", text);
        assertFalse(cipher.contains("Lights"));
        assertEquals(text, app.call("EncrytionModule", "decryptString", cipher));
        // Decrypting arbitrary text rejects the JavaScript call rather than resolving with a
        // value.
        assertTrue(app.js.call("EncrytionModule", "decryptString", "not a ciphertext").rejected);
    }
}
