/*
 * Downloads one media cover off the main thread, writes it to app storage and records it for
 * offline use. doInBackground picks the cover id from the media type, opens the URL (adding the
 * access token for web-service URLs), chooses internal or external storage and streams the bytes
 * to a file named from that id. The reference built along the way is handed to saveDownloadedCover
 * by onPostExecute on the main thread. Progress, status and a stop flag live in companion fields
 * shared by every task instance, and each run resets them first.
 */
package com.selrarel.android.sdk.core.task

import android.os.AsyncTask
import android.util.Log

import com.selrarel.android.sdk.core.SWImageCache
import com.selrarel.android.sdk.core.SWOfflineCoverReference
import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.core.SWRequestFactory
import com.selrarel.android.sdk.core.SWSdk
import com.selrarel.android.sdk.core.SWStorage
import com.selrarel.android.sdk.data.media.SWAlbum
import com.selrarel.android.sdk.data.media.SWMedia
import com.selrarel.android.sdk.data.media.SWTrack
import com.selrarel.android.sdk.data.media.SWTrackList
import com.selrarel.android.sdk.tools.SWLog
import com.selrarel.android.sdk.tools.SWUtils

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.net.URLConnection

/**
 * AsyncTask downloading the cover of a media in background and storing it for offline use
 */

class CoverDownloadTask: AsyncTask<SWMedia, Void, String>(){

	/**
	 * Shared by every task instance; hasBeenCoverDestroyed is read between buffer writes, so
	 * setting it from elsewhere stops a download in progress.
	 */
	companion object {
		var hasBeenCoverDestroyed:Boolean = false
		var downloadCoverFinished = false
		var indexDownloadCover:Int = 0
		var nbCoversInQueue:Int = 0
		var currentDownloadCoverURL: String? = null
		var storagePathToDownloadCover: Int = 0
		var lastDownloadCoverStatus: SWOfflineManager.DOWNLOAD_STATUS? = null
		var errorWhileDownloadCoverContent = false

		/**
		 * Returns the shared state to idle by cancelling queued requests tagged SwDownloadCover,
		 * zeroing the index and queue size, clearing the offline manager's error flag and setting
		 * DOWNLOAD_IDLE.
		 */
		private fun resetCover(){
			val sdk = SWSdk.getDefault()
			sdk.requestQueue?.cancelAll("SwDownloadCover")
			downloadCoverFinished = true
			SWOfflineManager.getDefault().mErrorWhileDownloadContent = false
			indexDownloadCover = 0
			nbCoversInQueue = 0
			lastDownloadCoverStatus = SWOfflineManager.DOWNLOAD_STATUS.DOWNLOAD_IDLE

		}

	}

	/** This task's own cover, which onPostExecute saves; the next task may run before it. */
	private var currentCoverOffline: SWOfflineCoverReference? = null

	/**
	 * Returns the written file's absolute path on success, the marker wasWriting when stopped
	 * mid-write, and null on an unsupported media type, too little space or any failure.
	 */
	override fun doInBackground(vararg params: SWMedia?): String? {
		if (isCancelled) return null
		// The reset comes first, so the status stays DOWNLOAD_IDLE unless an error later in this
		// run sets DOWNLOAD_IO_ERROR.
		CoverDownloadTask.resetCover()
		CoverDownloadTask.hasBeenCoverDestroyed = false
		CoverDownloadTask.downloadCoverFinished = false

		if (!CoverDownloadTask.hasBeenCoverDestroyed) {
			var tmpDownloadFile: File? = null

			try {
				var coverFileName: String?
				val cacheOfflinePath: String?
				var parentType: Class<*>? = null
				val coverUrl = SWUtils.formatURL(params[0]?.cover)
				// A track uses its album's id and is filed under SWAlbum; any type other than
				// track, track list or album ends the task with null before any network use.
				val coverId = when (params[0]) {
					is SWTrack -> {
						parentType = SWAlbum::class.java
						(params[0] as SWTrack).album.album_id
					}
					is SWTrackList -> {
						parentType = SWTrackList::class.java
						(params[0] as SWTrackList).id
					}
					is SWAlbum -> {
						parentType = SWAlbum::class.java
						(params[0] as SWAlbum).id
					}
					else -> return null
				}
				coverFileName = SWImageCache.getDefault().getTrackCoverNameMD5(coverId.toString())

				Log.d("Odile", "COVEROFFLINE coverUrl:$coverUrl fileName:$coverFileName")
				if (coverUrl == null) throw NullPointerException()


				val urlConnection: URLConnection

				val wsBaseURL = SWRequestFactory.getWsBaseURL()
				var coverURLWithAUTH = coverUrl
				// The token is appended with an ampersand, joining a query string the URL already
				// carries; onPostExecute cuts the URL at this suffix before logging it.
				if (coverUrl.contains(wsBaseURL)) {
					val offlineManager = SWOfflineManager.getDefault()
					coverURLWithAUTH = coverUrl + "&authorization=" + offlineManager.currentUser.access_token
				}

				CoverDownloadTask.currentDownloadCoverURL = coverURLWithAUTH

				val url = URL(coverURLWithAUTH)

				urlConnection = url.openConnection()
				urlConnection.connect()

				val newContentLength = urlConnection.contentLength

				// The reported content length decides internal or external storage, and not enough
				// space returns null without an error status; any other result keeps the storage
				// choice left by the previous run.
				when(SWStorage.checkStorage(newContentLength.toDouble(),false)){
					SWOfflineManager.SWDownload.STORAGE_INTERNAL -> storagePathToDownloadCover = SWOfflineManager.SWDownload.STORAGE_INTERNAL
					SWOfflineManager.SWDownload.STORAGE_EXTERNAL -> storagePathToDownloadCover = SWOfflineManager.SWDownload.STORAGE_EXTERNAL
					SWOfflineManager.SWDownload.STORAGE_NOT_ENOUGH_SPACE -> return null
				}


				val input = urlConnection
						.getInputStream()

				val sdk = SWSdk.getDefault()

				val rootDir = sdk.context.getFilesDir()
				if (rootDir == null) throw NullPointerException()

				if (!rootDir.exists())
					rootDir.mkdir()

				when (storagePathToDownloadCover) {
					SWOfflineManager.SWDownload.STORAGE_EXTERNAL -> {
						val externalDir = sdk.context.
						getExternalFilesDir("fr_selrarel_download_sdk")
						val externalPath = externalDir!!.toString() + "/" + coverFileName
						tmpDownloadFile = File(externalPath)
					}
					SWOfflineManager.SWDownload.STORAGE_INTERNAL -> {
						if (coverFileName == null) throw NullPointerException()

						tmpDownloadFile = File(rootDir, coverFileName)
					}
				}
				if (tmpDownloadFile == null) throw NullPointerException()

				if(!tmpDownloadFile.exists()) tmpDownloadFile.createNewFile()
				cacheOfflinePath = tmpDownloadFile.absolutePath

				// Stored before any bytes are written; onPostExecute reads it on the main thread to
				// save the reference.
				currentCoverOffline = SWOfflineCoverReference(coverId, cacheOfflinePath, parentType)

				// The buffer is as large as the whole reported length; an unknown length of -1
				// makes this throw, and the outer catch turns that into DOWNLOAD_IO_ERROR.
				val data = ByteArray(newContentLength)
				val output:FileOutputStream
				try {
					output = FileOutputStream(tmpDownloadFile)
				}catch (e:Exception){
					Log.e("Odile", "e:" + e.message)
					CoverDownloadTask.lastDownloadCoverStatus = SWOfflineManager.DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR
					deleteCoverTempFile(tmpDownloadFile)
					return null
				}

				try {
					var count = input.read(data)
					// The stop flag is checked before each chunk; when set, the partial file is
					// deleted and wasWriting is returned, with the finally block closing the
					// stream again.
					while (count > 0) {
						if (CoverDownloadTask.hasBeenCoverDestroyed) {
							output.close()
							deleteCoverTempFile(tmpDownloadFile)
							return "wasWriting"
						}

						output.write(data, 0, count)
						count = input.read(data)
					}



					return tmpDownloadFile.absolutePath;
				} catch (e:Exception){
					Log.e("Odile", "e:" + e.message)
					CoverDownloadTask.lastDownloadCoverStatus = SWOfflineManager.DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR
					deleteCoverTempFile(tmpDownloadFile)
					return null;
				}finally {
					output.close();
				}
			} catch (e: Exception) {
				SWLog.e("2. DOWNLOAD COVER ERROR (Exception) : $e")
				CoverDownloadTask.lastDownloadCoverStatus = SWOfflineManager.DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR
				deleteCoverTempFile(tmpDownloadFile)
				return null
			}
		} else {
			SWLog.w("### DOWNLOAD COVER ERROR NULL")
			return null
		}
	}


	/**
	 * Receives doInBackground's result on the main thread; a success is saved only if no stop was
	 * requested meanwhile, otherwise the file at the result path is removed.
	 */
	override fun onPostExecute(result: String?) {
		// the authorization parameter is kept out of the log
		SWLog.i("<== DOWNLOAD COVER RESULT : " + result + " for " + currentDownloadCoverURL?.substringBefore("&authorization="))
		if (result == null) {
			errorWhileDownloadCoverContent = true
		} else if (!hasBeenCoverDestroyed) {
			saveDownloadedCover(currentCoverOffline);
		}else {
			//Destroy cache file
			val newCacheFile = File(result);
			if (newCacheFile.exists()) {
				newCacheFile.delete();
				SWLog.i("The last cover file written has been deleted !");
			}
		}

		// Only a null result with DOWNLOAD_IO_ERROR counts as failed; for example, the
		// not-enough-space null leaves the status at DOWNLOAD_IDLE, so that run falls through to
		// the progress step.
		if (errorWhileDownloadCoverContent && lastDownloadCoverStatus == SWOfflineManager.DOWNLOAD_STATUS.DOWNLOAD_IO_ERROR) {
			operationCoverFailed()
			return
		}
		if(!CoverDownloadTask.hasBeenCoverDestroyed){
			downloadCoverFinished = true
			// With the counters as resetCover left them, 0 >= 0 - 1 holds and the finished message
			// is logged; otherwise the index advances by one.
			if(CoverDownloadTask.indexDownloadCover >= CoverDownloadTask.nbCoversInQueue - 1){
				operationCoverFinished()
			}else{
				CoverDownloadTask.indexDownloadCover++
			}
		}
	}


	private fun operationCoverFinished() {
		SWLog.i("\n \n<== DOWNLOAD COVER FINISHED\n \n");
	}

	private fun operationCoverFailed(){
		SWLog.e("\n \n<== DOWNLOAD COVER FAILED - This cover couldn't be downloaded completely because an error has occurred while download (network, io, etc.), so the cover will be downloaded next time\n \n");
	}


	/**
	 * A null file means nothing was created yet; the delete result is logged only when SWSdk.DEBUG
	 * is set.
	 */
	private fun deleteCoverTempFile(pFile:File?) {
		if (pFile != null){
			val deletedSuccess = pFile.delete()
			if(SWSdk.DEBUG) {
				if (deletedSuccess)
					SWLog.i("Cover file uncompleted which was writing has been deleted with success")
				else
					SWLog.w("Cover file uncompleted which was writing has not been deleted !");
			}
		}
	}
}
