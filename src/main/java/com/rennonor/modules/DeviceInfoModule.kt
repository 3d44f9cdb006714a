/*
 * Exposes one promise-based call to JavaScript that resolves with the SDK's device information
 * converted to a string, under the module name DeviceInfoModule.
 */
package com.rennonor.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.selrarel.android.sdk.core.SWSdk

class DeviceInfoModule internal constructor(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName(): String {
        return REACT_CLASS
    }

    @ReactMethod
    fun getDeviceInfo(promise: Promise) {
        // Hands this module's context to the SDK's default instance before the device info is read
        // on the next line.
        SWSdk.getDefault().setContext(context)
        promise.resolve(SWSdk.getDeviceInfo(context).toString())
    }

    companion object {
        const val REACT_CLASS = "DeviceInfoModule"
    }
}
