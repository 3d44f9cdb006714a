package com.selrarel.android.sdk.tools.tasks

import android.os.AsyncTask
import android.util.Log

import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.data.media.SWTrack

import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * Resolves the final cover URL of a track by following its redirection,
 * then stores it on the track.
 */
class RedirectionUrlGetterTask(
        internal var track: SWTrack) : AsyncTask<String, Void, String>() {

    override fun doInBackground(vararg params: String): String? {
        // Ignores params and always reads the URL from track.
        return getRedirectionUrl(track.cover_url_before_redirection)
    }


    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        Log.d("Fanny", "URL after redirection :" + result)
        // Runs on the main thread after doInBackground, and stores the result even when it is
        // null.
        track.setCoverFinalUrl(result)
    }


}

/**
 * Returns the URL the authorized [originUrl] redirects to, [originUrl] itself
 * when no redirection happens, or null on any other response or I/O error.
 */
fun getRedirectionUrl(originUrl: String): String? {
    val swOfflineManager: SWOfflineManager = SWOfflineManager.getDefault()

    // originUrl must already hold a query string, because the token is appended with "&" and not
    // "?".
    val url = originUrl + "&authorization=" + swOfflineManager.getCurrentUser().access_token
    val connection: HttpURLConnection
    var resp: String? = null
    var urlOfFile: URL?
    try {
        urlOfFile = URL(url)
        connection = urlOfFile.openConnection() as HttpURLConnection
        connection.doInput = true
        // The redirection is read here, not followed
        connection.instanceFollowRedirects = false
        connection.connect()
        Log.d("Fanny", "Retrieving cover direct URL after redirection")
        val responseCode: Int
        try {
            responseCode = connection.responseCode

            when (responseCode) {
                // Returns originUrl without the token, not the authorized url that was requested.
                HttpURLConnection.HTTP_OK -> resp = originUrl// no redirection necessary
                // Returns the Location header as sent, so it is null when the header is absent.
                HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_SEE_OTHER -> resp = connection.getHeaderField("Location")
                else -> resp = null
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

    } catch (e: MalformedURLException) {
        e.printStackTrace()
    } catch (e: IOException) {
        e.printStackTrace()
    }

    return resp
}
