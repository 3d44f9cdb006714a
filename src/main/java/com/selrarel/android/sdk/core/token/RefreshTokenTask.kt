/*
 * Keeps a user token fresh in the background. scheduleOneOff books a one-off GcmNetworkManager
 * task shortly before the token expires, carrying the service URL and refresh token as extras.
 * When the task runs, onRunTask hands those extras to refreshToken, which requests a new token
 * pair over HTTP. A good reply goes to updateTokenFromJSONAndReScheduleRefreshTask, which stores
 * the tokens in SDKLogin and SWOfflineManager and schedules the next run, so the cycle repeats. A
 * failed or unparsable reply goes to newLoginRequired, which either schedules another try before
 * the external expiration date or tells the listener that a new login is needed.
 */
package com.selrarel.android.sdk.core.token

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.httpGet
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.GcmTaskService
import com.google.android.gms.gcm.OneoffTask
import com.google.android.gms.gcm.Task
import com.google.android.gms.gcm.TaskParams
import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.core.SWRequestFactory
import com.selrarel.android.sdk.data.Token
import java.sql.Timestamp
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONException
import org.json.JSONObject

/**
 * Runs as the GCM service that the tasks built in scheduleOneOff target; all the state it reads
 * and writes lives in SDKLogin and SWOfflineManager.
 */
class RefreshTokenTask : GcmTaskService() {

    override fun onRunTask(taskParams: TaskParams): Int {
        val extras = taskParams.getExtras()
        // The refresh is only posted to the main looper, so success goes back to GCM at once,
        // before any HTTP reply arrives; both extras must be strings for the casts in the posted
        // block.
        Handler(mainLooper).post {
            refreshToken(extras.get("serviceUrl") as String, extras.get("refresh_token") as String)
        }

        return GcmTaskService.RESULT_SUCCESS
    }

    companion object {
        /**
         * With setUpdateCurrent(true) on this shared tag, scheduling again replaces the pending
         * task instead of adding a second one.
         */
        val GCM_REPEAT_TAG = "7DIGITAL_TOKEN_TASK"

        /**
         * This OneOff task should be trigger each time a user token has a new refresh token
         *
         *
         * We set extras for the GcmNetwork with the information we get as parameters to the method
         */
        fun scheduleOneOff(context: Context, serviceUrl : String, token: Token, expirationDate: String) {
            Log.d("Fanny", "scheduleOneOff")
            try {
                val bundle = Bundle()
                bundle.putString("serviceUrl", serviceUrl)
                bundle.putString("refresh_token", token.refresh_token)
                // Seconds until expiry; a non-numeric date makes parseLong throw, and the catch
                // below then skips scheduling.
                var period = calculatePeriod(expirationDate)
                var windowStartDelaySeconds = period - 60
                var windowFlexDelaySeconds = period
                // Normally the window opens a minute before expiry and lasts 30 seconds, so a
                // period of 1000 gives 940 to 970; with 60 seconds or less left it opens at half
                // the period, so a period of 30 gives 15 to 30.
                if (windowStartDelaySeconds <= 0) {
                    windowStartDelaySeconds = Math.abs(period / 2)
                } else {
                    windowFlexDelaySeconds = windowStartDelaySeconds + 30
                }
                Log.d("Fred","RefreshTokenTask period : " + period + " and windowStartDelaySeconds : " + windowStartDelaySeconds + " and " + windowFlexDelaySeconds)

                val task = OneoffTask.Builder()
                        //specify target service - must extend GcmTaskService
                        .setService(RefreshTokenTask::class.java)
                        .setTag(GCM_REPEAT_TAG)
                        .setExecutionWindow(windowStartDelaySeconds, windowFlexDelaySeconds)
                        .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                        .setRequiresCharging(false)
                        .setExtras(bundle)
                        .setUpdateCurrent(true)
                        .build()

                val mGcmNetworkManager: GcmNetworkManager
                mGcmNetworkManager = GcmNetworkManager.getInstance(context)
                mGcmNetworkManager.schedule(task)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Reads the expiration as Unix seconds and returns the signed difference from now, which
         * turns negative once that moment has passed.
         */
        fun calculatePeriod(expirationDate: String): Long {
            val currentDate = System.currentTimeMillis() / 1000
            val expiration = java.lang.Long.parseLong(expirationDate)

            val result = expiration - currentDate
            return result
        }


        fun refreshToken(serviceUrl: String, refresh_token: String){
            Log.d("Fanny","now : refreshToken");
            // Nothing is requested while no listener is registered, since every outcome reports to
            // it.
            if (SDKLogin.tokenEvent != null){

                // Sets the base path on the shared Fuel instance, so the relative path below
                // resolves against serviceUrl, and so do later requests through that instance.
                FuelManager.instance.basePath = serviceUrl

                val headers = HashMap<String, String>()
                // The refresh token, not the access token, authorizes this request.
                headers["Authorization"] = "bearer $refresh_token"
                val relativePath = "/projects/" + SWRequestFactory.getProjectId() + "/token"
                Log.d("Fanny","now : refreshToken - "+relativePath);
                relativePath
                        .httpGet()
                        .header(headers)
                        .responseString { _, _, result ->
                            val (json, err) = result
                            // A transport error and a reply without the expected keys both end in
                            // newLoginRequired.
                            if (err == null) {
                                try {
                                    updateTokenFromJSONAndReScheduleRefreshTask(json!!, serviceUrl)
                                } catch (jsonException: JSONException) {
                                    newLoginRequired(serviceUrl)
                                }
                            } else {
                                newLoginRequired(serviceUrl)
                            }
                        }

            }
        }

        fun newLoginRequired(serviceUrl: String){
            val endDate = SDKLogin.getTokenExternalExpirationDate(SDKLogin.token.access_token)

            // Timestamp.valueOf needs a space-separated date and time, so the ISO value is
            // reformatted and then turned into Unix seconds for scheduleOneOff, which retries
            // around that moment.
            val date_formatter = DateTimeFormatter.ofPattern("y-M-d H:m:s")
            val dateToCheck = LocalDateTime.parse(endDate, DateTimeFormatter.ISO_DATE_TIME)
            val currentDate = LocalDateTime.now()
            Log.d("Fred","endDate : "+dateToCheck+" -> current : "+currentDate)

            if(dateToCheck.isAfter(currentDate)){

                Log.d("Fred","endDate is After current")

                val endDate_formattedDate = dateToCheck.format(date_formatter)
                Log.d("Fred",endDate_formattedDate)
                Log.d("Fred","scheduleOneOff : "+Timestamp.valueOf(endDate_formattedDate).time/1000)
                scheduleOneOff(SDKLogin.context!!, serviceUrl , SDKLogin.token, (Timestamp.valueOf(endDate_formattedDate).time/1000).toString())

            } else {
                // The external date has already passed, so only a fresh login can restore a token.
                SDKLogin.tokenEvent!!.newLoginRequired()
            }
        }

        internal fun updateTokenFromJSONAndReScheduleRefreshTask(data: String, serviceUrl: String) {
            // get throws JSONException when a key is missing, which the caller in refreshToken
            // catches.
            SDKLogin.token.access_token = JSONObject(data).get("access_token").toString()
            SDKLogin.token.refresh_token = JSONObject(data).get("refresh_token").toString()
            // The new tokens are copied into the stored user and saved before the listener is
            // told, so the listener receives the saved values.
            SWOfflineManager.getDefault().currentUser.access_token = SDKLogin.token.access_token
            SWOfflineManager.getDefault().currentUser.refresh_token = SDKLogin.token.refresh_token
            SWOfflineManager.getDefault().updateUser(SWOfflineManager.getDefault().currentUser)
            // The next run is timed from the new access token's expiration.
            val expirationDate = SDKLogin.getTokenExpirationDate(SDKLogin.token.access_token)

            Log.d("Fanny","now : scheduleOneOff again");
            scheduleOneOff(SDKLogin.context!!, serviceUrl, SDKLogin.token, expirationDate)
            SDKLogin.tokenEvent?.tokenHasBeenRefreshed(SWOfflineManager.getDefault().currentUser)

        }
    }
}
