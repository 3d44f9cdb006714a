/*
 * Bridges a native SDK into React Native. Each React method forwards a JavaScript call to SWSdk,
 * SDKLogin or SWRequestFactory, then settles the JavaScript promise: it resolves with true, a
 * token string or a token map, or rejects with the SDK's error. The companion holds shared state.
 * tokenEvent is replaced on init and on each token or password login. mCachedContentManager is
 * built only once initSdk succeeds. loginByToken can run before the SDK is initialized by
 * deferring itself, while sendEvent pushes named events to JavaScript listeners.
 */
package com.selrarel.android.sdk.modules

import android.annotation.SuppressLint
import android.content.Context
import android.telephony.TelephonyManager
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.core.SWPlayer
import com.selrarel.android.sdk.core.SWRequestFactory
import com.selrarel.android.sdk.core.SWSdk
import com.selrarel.android.sdk.core.cache.services.cache.SWCachedContentManager
import com.selrarel.android.sdk.core.token.SDKLogin
import com.selrarel.android.sdk.data.SWError
import com.selrarel.android.sdk.data.SWUser
import com.selrarel.android.sdk.data.Token
import com.selrarel.android.sdk.data.toWritableMap
import com.selrarel.android.sdk.interfaces.SWLoginEvent
import com.selrarel.android.sdk.interfaces.SWSdkEvent
import com.selrarel.android.sdk.interfaces.SWTokenEvent
import com.selrarel.android.sdk.interfaces.SWWebServiceResult
import com.selrarel.android.sdk.modules.event.TokenEventManager
import com.selrarel.android.sdk.tools.notification.NotificationBuilder
import com.selrarel.android.sdk.tools.notification.ReactMediaPlayerService
import org.json.JSONException
import org.json.JSONObject

class SDKModule(val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    companion object {
        /**
         * Shared by every instance through the companion. registerTokenEvent replaces it with a
         * new TokenEventManager, and the login calls pass the current one to SDKLogin.
         */
        var tokenEvent : SWTokenEvent? = null
        /**
         * Returned by getName, so JavaScript reaches this module under this name.
         */
        val REACT_CLASS = "SDKModule"
        /**
         * Stays null until an initSdk call reaches its success callback.
         */
        var mCachedContentManager: SWCachedContentManager? = null

        @JvmStatic
        fun sendEvent(reactContext: ReactContext, eventName: String, params: WritableMap) {
            Log.d("Tamsin", "EVENT params " + params)
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java).emit(eventName, params)
        }
    }


    override fun getName(): String {
        return REACT_CLASS
    }

    /**
     * Runs at the start of initSdk, loginByToken and login, so each of those calls builds a fresh
     * manager and hands it to the SDK before any login starts.
     */
    fun registerTokenEvent(){
        tokenEvent = TokenEventManager(context)
        SWSdk.getDefault().registerTokenEvent(tokenEvent)
    }

    @ReactMethod
    fun initSdk(wsBaseUrl: String,language: String,territory: String,projectId: Int, promise: Promise){
        registerTokenEvent()
        SWSdk.getDefault()
                .initSdk(context, wsBaseUrl,language,territory, projectId.toLong(), object : SWSdkEvent {
                    override fun success() {
                        // Hands the React context to the offline manager and media service and the
                        // current activity to the notification builder. currentActivity can be
                        // null if no activity is in front at this moment.
                        SWOfflineManager.getDefault().setmReactContext(context)
                        ReactMediaPlayerService.reactContext = context
                        NotificationBuilder.mCurrentActivity = currentActivity
                        mCachedContentManager = SWCachedContentManager(SWPlayer.getDefault(), SWOfflineManager.getDefault())
                        promise.resolve(true)
                    }

                    override fun error(error: SWError?) {
                        promise.reject(error)
                    }
                })
    }

    @ReactMethod
    fun changeProject(territory: String,projectId: Int, promise: Promise){
        // Resolves as soon as changeProject returns, without waiting for any SDK callback.
        SWSdk.getDefault().changeProject(territory, projectId.toLong())
        promise.resolve(true)
    }

    @ReactMethod
    fun loginByToken(accessToken: String, refresh_token: String?, promise: Promise) {
        registerTokenEvent()
        // With the SDK already initialized, the login starts immediately.
        if (SWRequestFactory.isSdkInitialized()) {
            SDKLogin.loginWithToken(accessToken, refresh_token, context, tokenEvent!!, object : SWLoginEvent {
                override fun success(user: SWUser) {
                    promise.resolve(user.access_token)
                }
                override fun error(error: SWError) {
                    promise.reject(error)
                }
            },"")
        }else{
            // Otherwise the login is parked in a callback and starts only when the SDK calls
            // onCallBack. Until then the promise stays pending.
            SWSdk.setLoginAwaitingState(true, object: SWSdk.CallBack {
                override fun onCallBack(){
                    SDKLogin.loginWithToken(accessToken, refresh_token, context, tokenEvent!!, object : SWLoginEvent {
                        override fun success(user: SWUser) {
                            promise.resolve(user.access_token)
                        }
                        override fun error(error: SWError) {
                            promise.reject(error)
                        }
                    },"")
                }
            })


        }

    }

    @Throws(JSONException::class)
    @ReactMethod
    fun login(userLogin: String, userPassword: String, promise: Promise) {
        registerTokenEvent()
        SDKLogin.login(userLogin, userPassword, context, tokenEvent!!,
                object :
                    SWLoginEvent {
                    override fun success(user: SWUser) {
                        // Builds the result map by hand with both tokens taken from the returned
                        // user.
                        val res = WritableNativeMap()
                        res.putString("access_token", user.access_token)
                        res.putString("refresh_token", user.refresh_token)
                        promise.resolve(res)
                    }

                    override fun error(error: SWError) {
                        promise.reject(error)
                    }
                },"")
    }

    @ReactMethod
    fun setLanguage(language: String, promise: Promise){
        SWSdk.getDefault().setLanguage(language)
        promise.resolve(true)
    }

    @ReactMethod
    fun loginOffline(promise: Promise){
        // A non-null error is checked first. A null user with no error is still rejected, as an
        // authentication error.
        SWRequestFactory.loginOffline { user, _, error, _ ->
            if(error == null){
                if (user == null) {
                    promise.reject(SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE))
                } else {
                    val token = Token(user.access_token, user.refresh_token)
                    promise.resolve(token.toWritableMap())
                }
            }else{
                promise.reject(error)
            }
        }
    }

    @ReactMethod
    fun logout(promise: Promise) {

        // Resolves right after logout returns, with no SDK callback to wait on.
        SWRequestFactory.logout()
        promise.resolve(true)
    }

    @SuppressLint("MissingPermission")
    @ReactMethod
    fun processSimpleAuth(projectId: String, promise: Promise) {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Only an absent SIM is rejected here. Every other SIM state goes on to read the serial
        // number.
        if (telephonyManager.simState == TelephonyManager.SIM_STATE_ABSENT) {
            promise.reject(SWError(SWError.Errors.NO_SIM_CARD_CODE))
        } else {
           // Without the phone-state permission, or on Android 10 and later, the serial number
           // can't be read
           val iccid = try { telephonyManager.simSerialNumber } catch (e: SecurityException) { promise.reject(SWError(e)); return }
           // If the serial number cannot be read, the method returns early after rejecting, so the
           // login is not attempted.
           SWRequestFactory.loginWithICCID(iccid,projectId) { user, response, error, _ ->
               if(error == null){
                   if (user == null) {
                       promise.reject(SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE))
                   } else {
                       // The tokens are parsed from the raw response text, not taken from the user
                       // object. optString yields an empty string for a missing key, so a response
                       // without refresh_token still resolves, with an empty refresh token.
                       val json = JSONObject(response)
                       val access_token = json.optString("access_token")
                       val refresh_token = json.optString("refresh_token")
                       val token = Token(access_token, refresh_token)
                       promise.resolve(token.toWritableMap())

                   }
               }else{
                   promise.reject(error)
               }
           }
        }
    }

    // Same as processSimpleAuth, but logs in with a fixed ICCID instead of the SIM's serial number;
    // not exported to JavaScript
    @SuppressLint("MissingPermission")
    fun processSimpleAuthFakeICCID(projectId: String, promise: Promise) {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The SIM-absent check still runs here, even though the serial number is never read.
        if (telephonyManager.simState == TelephonyManager.SIM_STATE_ABSENT) {
            promise.reject(SWError(SWError.Errors.NO_SIM_CARD_CODE))
        } else {
           // Handles the result in the same way as processSimpleAuth: an error rejects, a null
           // user rejects as an authentication error, and otherwise both tokens are read from the
           // response JSON.
           SWRequestFactory.loginWithICCID("89000000000000000000",projectId) { user, response, error, _ ->
               if(error == null){
                   if (user == null) {
                       promise.reject(SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE))
                   } else {
                       val json = JSONObject(response)
                       val access_token = json.optString("access_token")
                       val refresh_token = json.optString("refresh_token")
                       val token = Token(access_token, refresh_token)
                       promise.resolve(token.toWritableMap())
                   }
               }else{
                   promise.reject(error)
               }
            }
        }
    }

}
