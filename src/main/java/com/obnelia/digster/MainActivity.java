/*
 * Forwards hardware key down, key up and repeated key events to the KeyEventModule singleton, if
 * one exists, before ReactActivity handles them. It also names the JavaScript component this
 * activity hosts.
 */
package com.obnelia.digster;

import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.github.kevinejohn.keyevent.KeyEventModule;

public class MainActivity extends ReactActivity {

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // getInstance can give null, for example before the module exists; the event then goes
        // only to the superclass.
        KeyEventModule keyEvent = KeyEventModule.getInstance();
        if (keyEvent != null) {
            keyEvent.onKeyDownEvent(keyCode, event);
        }
        super.onKeyDown(keyCode, event);
        // Returns true whatever the superclass decides, so key down and key up always count as
        // handled, while onKeyMultiple passes on the superclass result.
        return true;
    }
    // Handle key up events
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        KeyEventModule keyEvent = KeyEventModule.getInstance();
        if (keyEvent != null) {
            keyEvent.onKeyUpEvent(keyCode, event);
        }
        super.onKeyUp(keyCode, event);
        return true;
    }
    // Handle multiple key events
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        KeyEventModule keyEvent = KeyEventModule.getInstance();
        if (keyEvent != null) {
            keyEvent.onKeyMultipleEvent(keyCode, repeatCount, event);
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     */
    @Override
    protected String getMainComponentName() {
        return "digster";
    }
}
