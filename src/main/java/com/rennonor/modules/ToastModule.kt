package com.rennonor.modules

import android.widget.Toast

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.util.HashMap

class ToastModule internal constructor(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        return "ToastModule"
    }

    /**
     * @return the constants which will be accessed from JS through .getConstants() method of
     * NativeModules.
     */
    override fun getConstants(): Map<String, Any>? {
        // JS reads these values and passes them back as show's duration.
        val constants: MutableMap<String, Any> = HashMap()
        constants[DURATION_SHORT_KEY] = Toast.LENGTH_SHORT
        constants[DURATION_LONG_KEY] = Toast.LENGTH_LONG
        return constants
    }

    /**
     * @param message  the message which will be passed from JS.
     * @param duration the duration which will be passed from JS.
     * The @ReactMethod annotation exposes this function to JS.
     */
    @ReactMethod
    fun show(message: String, duration: Int) {
        // duration is expected to be Toast.LENGTH_SHORT or Toast.LENGTH_LONG, the values exposed
        // through getConstants.
        Toast.makeText(this.getReactApplicationContext(), message, duration).show()
    }

    companion object {
        /**
         * Keys under which the toast durations are exposed to JS.
         */
        private var DURATION_SHORT_KEY: String = "SHORT"
        private var DURATION_LONG_KEY: String = "LONG"
    }
}
