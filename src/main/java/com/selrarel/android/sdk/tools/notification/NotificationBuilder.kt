/*
 * Builds and shows the media-playback notification for a service, as an AsyncTask that loads the
 * track's cover bitmap off the main thread and then builds the notification on the main thread.
 * doInBackground takes the cover from the offline store when the album's cover is saved there,
 * otherwise downloads it over HTTP, and returns null when there is no track or cover or the load
 * fails. onPostExecute builds a MediaStyle notification tied to the media session, with previous,
 * the supplied action and next buttons. A loaded bitmap becomes the large icon; with a null bitmap
 * the notification is built without one, and only when a track is set. The companion's
 * mCurrentActivity decides which activity a tap on the notification reopens.
 */
package com.selrarel.android.sdk.tools.notification

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log

import com.selrarel.android.sdk.core.SWOfflineManager
import com.selrarel.android.sdk.core.SWPlayer
import com.selrarel.android.sdk.data.media.SWAlbum
import com.selrarel.android.sdk.data.media.SWTrack

import java.net.HttpURLConnection
import java.net.URL

import kotlin.jvm.JvmField

class NotificationBuilder(internal var ctx: Context, internal var mSession: MediaSessionCompat, internal var track : SWTrack?, internal var action : android.support.v4.app.NotificationCompat.Action, internal var service: Service, val needAuthorizationToken: Boolean) : AsyncTask<String, Void, Bitmap>() {

    /**
     * Assigned in onPostExecute just before configureChannel runs; while it is null,
     * configureChannel's safe calls do nothing and no channel is created.
     */
    private var notifyManager : NotificationManager? = null

    /**
     * The sUrl arguments are not read; the cover comes from the track passed to the constructor,
     * and a null track skips straight to the final null.
     */
    override fun doInBackground(vararg sUrl: String): Bitmap? {

        Log.d("Bertille","Loading cover ${SWPlayer.getDefault().track?.cover_medium ?: "no cover yet"}")

        track?.run {
            // Looks the cover up by the track's album id; decodeFile yields null for an unreadable
            // file, which sends onPostExecute down its no-icon branch.
            if (SWOfflineManager.getDefault().isCoverOffline(track?.album?.album_id, SWAlbum::class.java)) { 
                Log.d("Bertille","Cover is available offline, loading Cover image from offline path")
                return BitmapFactory.decodeFile(SWOfflineManager.getDefault().getCoverOfflinePath(track?.album?.album_id, SWAlbum::class.java), BitmapFactory.Options())
            }

            Log.d("Bertille","Cover is NOT available offline, loading Cover image from URL")
            Log.d("Bertille","cover : ${track?.cover ?: "nothing in cover"}")

            if (track?.cover == null) return null

            var cover = track?.cover
            // The token is joined with "&", so it becomes a further query parameter only when the
            // cover URL already contains "?"; for example "...?w=200" becomes
            // "...?w=200&authorization=<token>".
            if (needAuthorizationToken) {
                cover = cover + "&authorization=${SWOfflineManager.getDefault().getCurrentUser().access_token}"
            }

            cover?.run {
                try {
                    val url = URL(this)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.doInput = true
                    connection.connect()

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        connection.connectTimeout = 3000
                    }

                    // For an HTTP error status, HttpURLConnection throws here, and the catch below
                    // leaves the method to return null.
                    val input = connection.inputStream

                    val options = BitmapFactory.Options()
                    // A sample size of 1 decodes the image at full resolution.
                    options.inSampleSize = 1
                    return BitmapFactory.decodeStream(input, null, options)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        return null
    }

    /**
     * Runs on the main thread with doInBackground's bitmap, or null when it found no cover.
     */
    override fun onPostExecute(result: Bitmap?) {
        super.onPostExecute(result)

        try {
            val intent = Intent(ctx, service::class.java)
            intent.action = "prev"
            // Gets a PendingIntent that sends "action_previous" to the service; "next" below sends
            // "action_next". The local intent's action is not passed to either button.
            val previous = android.support.v4.app.NotificationCompat.Action.Builder(android.R.drawable.ic_media_previous, "previous", retreivePlaybackAction("previous"))
                    .build()

            intent.action = "next"
            val next = android.support.v4.app.NotificationCompat.Action.Builder(android.R.drawable.ic_media_next, "next", retreivePlaybackAction("next"))
                    .build()

            // Create notification builder.
            if (result != null) {
                // The compact-view indexes 0, 1 and 2 follow the addAction order, so previous, the
                // supplied action and next all show in the collapsed notification.
                val builder = android.support.v4.app.NotificationCompat.Builder(ctx, CHANNEL_ID)
                builder
                        .setContentIntent(getMyActivityPendingIntent())
                        .setDeleteIntent(retreivePlaybackAction("stop"))
                        .setShowWhen(false)
                        .setVisibility(android.support.v4.app.NotificationCompat.VISIBILITY_PUBLIC)
                        .addAction(previous)
                        .addAction(action)
                        .addAction(next)
                        .setStyle(android.support.v4.media.app.NotificationCompat.MediaStyle()
                                .setMediaSession(mSession.sessionToken)
                                .setShowActionsInCompactView(0, 1, 2))
                        .setLargeIcon(result)
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentText(track?.getArtist() ?: "")
                        .setSubText(track?.album?.title ?: "")
                        .setContentTitle(track?.title ?: "")
                        .setChannelId(CHANNEL_ID)

                val notification = builder.build()

                // Must be set before configureChannel, which reads it to find and create the
                // channel.
                notifyManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    // On Oreo and above, a notification whose channel does not exist is not shown,
                    // so the channel is ensured before posting.
                    configureChannel()
                    // A "Play" action means playback is paused: the service starts in the
                    // foreground to show the notification, then STOP_FOREGROUND_DETACH leaves the
                    // foreground state while keeping the notification on screen. Any other title
                    // keeps the service in the foreground.
                    if (action.title == "Play"){
                        Log.d("Bertille","PAUSE has been pressed on Oreo : stopForeground")
                        service.startForeground(NOTIFY_ME_ID,notification)
                        service.stopForeground(Service.STOP_FOREGROUND_DETACH)
                    }else{
                        service.startForeground(NOTIFY_ME_ID,notification)
                    }
                }else{
                    // Below Oreo the notification is posted without touching the service's
                    // foreground state; the fixed id replaces any earlier one.
                    notifyManager?.notify(NOTIFY_ME_ID, notification)
                }

            } else {
                Log.d("Bertille","PAUSE has been pressed not on Oreo : stopForeground")

                // With no bitmap and no track, nothing is posted.
                track?.run {

                    // Same notification as above but without a large icon, and its subtext falls
                    // back to the tracklist title when the track has no album.
                    val builder = android.support.v4.app.NotificationCompat.Builder(ctx, CHANNEL_ID)
                    builder
                            .setContentIntent(getMyActivityPendingIntent())
                            .setDeleteIntent(retreivePlaybackAction("stop"))
                            .setShowWhen(false)
                            .setVisibility(android.support.v4.app.NotificationCompat.VISIBILITY_PUBLIC)
                            .addAction(previous)
                            .addAction(action)
                            .addAction(next)
                            .setStyle(android.support.v4.media.app.NotificationCompat.MediaStyle()
                                    .setMediaSession(mSession.sessionToken)
                                    .setShowActionsInCompactView(0, 1, 2))
                            .setSmallIcon(android.R.drawable.ic_media_play)
                            .setContentText(track?.getArtist() ?: "")
                            .setSubText(getTracklistOrAlbumTitle(track!!))
                            .setContentTitle(track?.title ?: "")
                            .setChannelId(CHANNEL_ID)

                    val notification = builder.build()

                    notifyManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        Log.d("Bertille","ACTION on Oreo : ${action.title}")
                        if (action.title == "Play"){
                            Log.d("Bertille","PAUSE on Oreo : stopForeground")
                            service.startForeground(NOTIFY_ME_ID,notification)
                            service.stopForeground(Service.STOP_FOREGROUND_DETACH)
                        }else{
                            service.startForeground(NOTIFY_ME_ID,notification)
                        }
                    }else{
                        notifyManager?.notify(NOTIFY_ME_ID, notification)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // On Oreo and above, any failure while building or posting takes the service out of
            // the foreground while leaving any shown notification in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                service.stopForeground(Service.STOP_FOREGROUND_DETACH)
            }
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private fun configureChannel() {

        // Creates the channel only once; later calls find it and leave its settings unchanged.
        if (notifyManager?.getNotificationChannel(CHANNEL_ID) == null) {
            // The user-visible name of the channel.
            val name = "STREAM_MUSIC_7DIGITAL"
            // The user-visible description of the channel.
            val description = CHANNEL_ID
            // Low importance shows the notification without playing a sound.
            val importance = NotificationManager.IMPORTANCE_LOW

            val mChannel = NotificationChannel(CHANNEL_ID, name, importance)
            mChannel.description = description
            mChannel.setShowBadge(false)
            mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notifyManager?.createNotificationChannel(mChannel)
        }
    }

    /**
     * Returns the album title when the track has an album, else the track's tracklist title.
     */
    private fun getTracklistOrAlbumTitle(track: SWTrack) : String {
        val track_album = track.album

        track_album?.run {
            return track_album.title
        }

        return track.tracklist_title
    }

    /**
     * Builds the tap action that opens the activity class of mCurrentActivity, marking the intent
     * with the "activity_notification_open" extra.
     */
    private fun getMyActivityPendingIntent() : PendingIntent {

        val c = mCurrentActivity?.javaClass

        // Final base intent.
        // This intent starts activity that you want to control by notification.
        Log.d("Bertille", "Activity Notification intent : $c")
        val activityIntent = Intent(ctx, c)

        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activityIntent.putExtra("activity_notification_open",true)
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in this
        // intent's extras each time.
        return PendingIntent.getActivity(ctx, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * Maps "pause", "next", "previous" and "stop" to a service intent with the matching "action_*"
     * string, each under its own request code from 1 to 4, so each button keeps its own
     * PendingIntent. Any other string returns null.
     */
    private fun retreivePlaybackAction(which: String): PendingIntent? {
        // Get the component name of the service.
        val component = ComponentName(ctx, service::class.java)
        // Create the intent.
        val intent = Intent("action_play")
        when (which) {
            "pause" -> {
                intent.action = "action_play"
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                intent.component = component
                // Get the pending intent for notification.
                return PendingIntent.getService(ctx, 1, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT)
            }
            "next" -> {
                intent.action = "action_next"
                intent.component = component
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                return PendingIntent.getService(ctx, 2, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT)
            }
            "previous" -> {
                intent.action = "action_previous"
                intent.component = component
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                return PendingIntent.getService(ctx, 3, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT)

            }
            "stop" -> {
                intent.action = "action_stop"
                intent.component = component
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                return PendingIntent.getService(ctx, 4, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT)
            }
        }
        return null
    }

    companion object {

        @JvmField var mCurrentActivity : Activity? = null

        /**
         * One id for notify and startForeground, so each build replaces the same notification.
         */
        val NOTIFY_ME_ID= 130689
        val CHANNEL_ID = "STREAM_7DIGITAL"
    }

}
