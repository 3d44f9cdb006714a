package com.selrarel.android.sdk.core.token

import android.content.Context
import android.util.Base64
import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.core.SWRequestFactory
import com.selrarel.android.sdk.data.SWError
import com.selrarel.android.sdk.data.SWUser
import com.selrarel.android.sdk.data.Token
import com.selrarel.android.sdk.interfaces.SWLoginEvent
import com.selrarel.android.sdk.interfaces.SWTokenEvent
import org.json.JSONObject

/**
 * Logs the user in through SWRequestFactory, keeps the token and schedules its refresh with
 * RefreshTokenTask. An empty serviceUrl means the web-service base URL of the SDK.
 */
object SDKLogin {
    var tokenEvent: SWTokenEvent? = null
    lateinit var token: Token
    var context: Context? = null

    fun login(login: String, password: String, context: Context, tokenEvent: SWTokenEvent, loginEvent: SWLoginEvent, serviceUrl: String) {
        SWRequestFactory.login(login, password, { user, _, error, _ ->
            if (user == null) loginEvent.error(error ?: SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE))
            else onLogin(user, context, tokenEvent, loginEvent, serviceUrl)
        }, "login")
    }

    fun loginWithToken(accessToken: String, refreshToken: String?, context: Context, tokenEvent: SWTokenEvent, loginEvent: SWLoginEvent, serviceUrl: String) {
        SWRequestFactory.loginByToken(accessToken) { user, _, error, _ ->
            if (user == null) loginEvent.error(error ?: SWError(SWError.Errors.AUTHENTICATION_ERROR_CODE))
            else {
                user.refresh_token = refreshToken
                SWOfflineManager.getDefault().updateUser(user)
                onLogin(user, context, tokenEvent, loginEvent, serviceUrl)
            }
        }
    }

    private fun onLogin(user: SWUser, context: Context, tokenEvent: SWTokenEvent, loginEvent: SWLoginEvent, serviceUrl: String) {
        this.context = context
        this.tokenEvent = tokenEvent
        token = Token(user.access_token, user.refresh_token)
        val url = serviceUrl.ifEmpty { "https://" + SWRequestFactory.getWsBaseURLWithoutEndingSlash() }
        RefreshTokenTask.scheduleOneOff(context, url, token, getTokenExpirationDate(user.access_token))
        loginEvent.success(user)
    }

    /** The token's "exp", in epoch seconds. */
    fun getTokenExpirationDate(accessToken: String): String = payload(accessToken).optLong("exp").toString()

    /** The ISO date-time at which the token's subscription ends. */
    fun getTokenExternalExpirationDate(accessToken: String): String =
            payload(accessToken).getJSONObject("subscription").getString("expiryDate")

    // The middle part of the access token is Base64 JSON: id, login, exp, subscription.
    private fun payload(accessToken: String) =
            JSONObject(String(Base64.decode(accessToken.split(".")[1], Base64.DEFAULT), Charsets.UTF_8))
}
