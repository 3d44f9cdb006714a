/*
 * React Native module registered under REACT_CLASS, with one bridge method for each direction.
 * Each method fetches the manager again on every call and does not keep a reference to it.
 */
package com.selrarel.android.sdk.modules

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.selrarel.android.sdk.core.SWOfflineManager

/**
 * Bridges string encryption and decryption to SWOfflineManager and resolves whatever it returns.
 * A text that cannot be decrypted rejects the promise.
 */
class EncrytionModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(
    context
) {
    override fun getName(): String {
        return REACT_CLASS
    }

    @ReactMethod
    fun encryptString(stringToEncrypt: String, promise: Promise) {
        val swOfflineManager = SWOfflineManager.getDefault()
        // Unlike decryptString, no exception is caught here, so this method calls only resolve.
        promise.resolve(swOfflineManager.encryptString(stringToEncrypt))
    }

    @ReactMethod
    fun decryptString(stringToDecrypt: String, promise: Promise) {
        val swOfflineManager = SWOfflineManager.getDefault()
        // Any Exception subtype is caught, not just a decryption failure, and is passed whole to
        // reject.
        try {
            promise.resolve(swOfflineManager.decryptString(stringToDecrypt))
        } catch (e: Exception) {
            promise.reject(e)
        }
    }

    companion object {
        /**
         * This is the name JavaScript uses, and its spelling matches the class name.
         */
        var REACT_CLASS = "EncrytionModule"
    }
}
