/*
 * Adds offline cover references, keyed by cover name, to the offline manager's shared map, then
 * writes the whole map to a private file after each addition.
 */
@file:JvmName("CoverDownloadTaskKt")

package com.selrarel.android.sdk.core.task

import android.content.Context

import com.selrarel.android.sdk.core.SWOfflineCoverReference
import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.tools.SWLog

import java.io.ObjectOutputStream
import java.util.ConcurrentModificationException
import java.util.concurrent.ConcurrentHashMap

fun saveDownloadedCover(pCoverOfflineRef: SWOfflineCoverReference?) {
    if (pCoverOfflineRef == null) {
        return
    }

    if (SWOfflineManager.mOfflineCoversList == null) {
        SWOfflineManager.mOfflineCoversList = ConcurrentHashMap()
    }

    try {
        val coverName = pCoverOfflineRef.coverName
        // The first reference stored for a name is kept and later ones are ignored, yet the map is
        // still written; any exception here is swallowed.
        if (SWOfflineManager.mOfflineCoversList[coverName] == null) {
            SWOfflineManager.mOfflineCoversList[coverName] = pCoverOfflineRef
        }
        saveCoversData()
    }catch (e: Exception){}
}

/**
 * Synchronized so two saves cannot write the file at once; a copy of the map is serialized, and
 * MODE_PRIVATE replaces the earlier file contents.
 */
@Synchronized
private fun saveCoversData() {
    if (SWOfflineManager.mOfflineCoversList == null) return

    try {
        val fos = SWOfflineManager.mContext.openFileOutput("FILE_COVERS_DOWNLOADED.sw", Context.MODE_PRIVATE)
        val os = ObjectOutputStream(fos)
        os.writeObject(ConcurrentHashMap(SWOfflineManager.mOfflineCoversList))
        os.close()

    } catch (e: ConcurrentModificationException) {
        SWLog.e(e.toString())
    } catch (e: Exception) {
        SWLog.e("saveCoversData : $e")
    }

}
