/*
 * Posts a tappable headset notification that reopens the activity class held in
 * NotificationBuilder.mCurrentActivity. The notification goes out on a low-importance channel that
 * configureChannel creates once, and posting through the returned manager means the channel exists
 * first on Android O and later. The file also has standalone checks of process importance and of
 * the SWPlayer stop flag.
 */
package com.selrarel.android.sdk.tools.notification

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.util.Log
import com.selrarel.android.sdk.core.SWPlayer
import com.selrarel.android.sdk.modules.R

/**
 * Shared with the media service's foreground notification; changing it makes configureChannel
 * create a separate channel.
 */
val CHANNEL_ID : String = "STREAM_7DIGITAL"
/**
 * Fixed id, so each new headset notification replaces the previous one instead of stacking.
 */
val NOTIFY_ME_ID : Int = 8886


// Method creating the HEADSET NOTIFICATION
fun  runHeadsetNotificationIntent(ctx: Context) {
    val mBuilder = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play )
            .setContentTitle(ctx.resources.getString(R.string.headset_notification_title))
            .setContentText(ctx.resources.getString(R.string.headset_notification_subtitle))
            .setLargeIcon(BitmapFactory.decodeResource (ctx.resources, R.drawable.icon))

            .setContentIntent(getMyActivityPendingIntent(ctx))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
    configureChannel(ctx).notify(NOTIFY_ME_ID, mBuilder.build())

}

private fun getMyActivityPendingIntent(ctx: Context) : PendingIntent {
    val c = NotificationBuilder.mCurrentActivity?.javaClass
    Log.d("Jorin", "Activity Notification intent : $c")
    val  intent : Intent= Intent(ctx, c)
    // Together with SINGLE_TOP, CLEAR_TOP lets an existing instance of the activity in the task
    // receive the intent and finishes any activities above it, instead of creating a new copy.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP )
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // Request code 0 with FLAG_UPDATE_CURRENT makes a repeated call reuse a matching PendingIntent
    // and refresh its extras.
    return PendingIntent.getActivity(ctx, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT)
}

// Creates the notification channel if needed and returns the manager
internal fun configureChannel(ctx: Context) : NotificationManager {
    // Get a reference to the NotificationManager:
    val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    // Android Oreo notification channel
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // The channel is built only once. Later calls leave the existing channel and its settings
        // as they are. The media notification shares it, so it posts without sound.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(CHANNEL_ID,
                    "HEAD_SET_PLUGGED",
                    NotificationManager.IMPORTANCE_LOW)
            channel.description = CHANNEL_ID
            channel.setShowBadge(false)
            // Full content is shown on the lock screen.
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            notificationManager.createNotificationChannel(channel)
        }
    }
    return notificationManager
}

fun isForeground(context: Context): Boolean {
    val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val runningAppProcesses = am.runningAppProcesses
    // True only when a process at foreground importance lists this app's package; the app's
    // background or cached processes do not count.
    for (ai in runningAppProcesses) {
        if (ai.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            if (ai.pkgList.any { it == context.packageName }) return true
        }
    }
    return false
}

fun isPlayerNotificationOn(): Boolean {
    Log.d("Jorin", "isPlayerNotificationOn ${SWPlayer.getDefault().hasBeenStopped == false}")
    // onStop in NatifMediaPlayerService sets hasBeenStopped, so this turns false once the user
    // stops playback from the notification.
    return !(SWPlayer.getDefault().hasBeenStopped)
}
