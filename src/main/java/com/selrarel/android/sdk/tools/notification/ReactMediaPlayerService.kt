/*
 * Runs a started service that owns a media session and turns notification button taps into player
 * commands. Each notification action is a PendingIntent that restarts this same service with an
 * action string. onStartCommand passes that string to handleIntent, which calls the matching
 * transport control on the session's controller. The session callback then drives the shared
 * SWPlayer singleton and rebuilds the notification through NotificationBuilder. The session and
 * controller are created in onCreate and must exist before any intent is handled, and the static
 * reactContext must be set before a skip arrives.
 */
package com.selrarel.android.sdk.tools.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.support.v4.app.NotificationCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log

import com.facebook.react.bridge.ReactContext
import com.selrarel.android.sdk.core.SWPlayer
import com.selrarel.android.sdk.tools.ReactEventSender

/** @suppress */
class ReactMediaPlayerService : Service() {
    /**
     * Created once in onCreate and released in onUnbind; handleIntent and every callback reach it
     * or its controller with !!, so it must be set before any of them run.
     */
    private var mSession: MediaSessionCompat? = null
    /**
     * Bound to mSession's token, so calls on its transport controls are delivered to the session
     * callback registered in initMediaSessions.
     */
    private var mController: MediaControllerCompat? = null

    /**
     * Returning null means no client can bind to the service; it is driven only by start intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * A missing or unknown action does nothing. Matching ignores case, so "ACTION_PAUSE" still
     * reaches onPause, for example.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent == null || intent.getAction() == null)
            return

        val action = intent.getAction()
        if (action.equals(ACTION_PLAY, ignoreCase = true)) {
            mController!!.getTransportControls().play()
        } else if (action.equals(ACTION_PAUSE, ignoreCase = true)) {
            mController!!.getTransportControls().pause()
        } else if (action.equals(ACTION_PREVIOUS, ignoreCase = true)) {
            mController!!.getTransportControls().skipToPrevious()
        } else if (action.equals(ACTION_NEXT, ignoreCase = true)) {
            mController!!.getTransportControls().skipToNext()
        } else if (action.equals(ACTION_STOP, ignoreCase = true)) {
            mController!!.getTransportControls().stop()
        }
    }

    private fun generateAction(icon: Int, title: String, intentAction: String): NotificationCompat.Action {
        // Targets this service, so a tap on the notification button comes back through
        // onStartCommand and then handleIntent.
        val intent = Intent(applicationContext, ReactMediaPlayerService::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.setAction(intentAction)
        // All buttons share request code 1 and flags 0. Intent matching includes the action, so
        // the play, pause and skip PendingIntents stay separate instead of replacing one another.
        val pendingIntent = PendingIntent.getService(applicationContext, 1, intent, 0)
        return NotificationCompat.Action.Builder(icon, title, pendingIntent).build()

    }

    override fun onCreate() {
        super.onCreate()
        // onStartCommand is only called after onCreate, so the session and controller exist before
        // the first intent is handled.
        initMediaSessions()
    }

    /**
     * A null intent (the service restarted by the system) or ACTION_STOP, the notification's delete
     * intent, clears every notification of the app.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent == null || intent.getAction() == ACTION_STOP) {
            val notificationManager = applicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
        }
        // ACTION_STOP goes on to the session's onStop after the notifications are cleared; a null
        // intent returns early inside handleIntent.
        handleIntent(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun initMediaSessions() {
        mSession = MediaSessionCompat(applicationContext, "simple player session")
        val token = mSession!!.getSessionToken()
        mController = MediaControllerCompat(applicationContext, token)

        // With these flags the session receives media button events and transport control calls,
        // and both go to the callback below.
        mSession?.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

        // Each handler updates SWPlayer first and then rebuilds the notification. That
        // notification carries one toggle action for the new state: a Pause button after play or
        // skip, and a Play button after pause.
        mSession!!.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() {
                super.onPlay()
                // If the player is on error, plain play() is not used. The current track is
                // reloaded through playTrack with the last stored preview choice, and no
                // notification is built here.
                if (!SWPlayer.getDefault().isOnError) {
                    Log.d("FINT YOU 2", "track pas null")
                    SWPlayer.getDefault().play()
                    Log.d("Odile", "onPlay")
                    val playbackAction = generateAction(
                        android.R.drawable.ic_media_pause,
                        "Pause",
                        NatifMediaPlayerService.ACTION_PAUSE
                    )
                    NotificationBuilder(
                        applicationContext,
                        mSession!!,
                        SWPlayer.getDefault().track,
                        playbackAction,
                        this@ReactMediaPlayerService,
                        SWPlayer.getDefault().isTokenNecessary
                    ).execute()
                } else {
                    val forcePreview = SWPlayer.getDefault().forcePreviewInOnlineLastValue
                    SWPlayer.getDefault().playTrack(
                        SWPlayer.getDefault().track.track_id,
                        SWPlayer.getDefault().currentTracklistId,
                        forcePreview,
                        SWPlayer.getDefault().previousRequestTag
                    )
                }
            }

            override fun onPause() {
                super.onPause()
                Log.d("Odile", "onPause track")
                // Pause is skipped when nothing is playing, but the notification is still rebuilt
                // with a Play button.
                if (SWPlayer.getDefault().isPlaying)
                    SWPlayer.getDefault().pause()
                val playbackAction = generateAction(
                    android.R.drawable.ic_media_play,
                    "Play",
                    ACTION_PLAY
                )
                NotificationBuilder(
                    applicationContext,
                    mSession!!,
                    SWPlayer.getDefault().track,
                    playbackAction,
                    this@ReactMediaPlayerService,
                    SWPlayer.getDefault().isTokenNecessary
                ).execute()
            }

            override fun onSkipToNext() {
                super.onSkipToNext()
                Log.d("Odile", "onSkipToNext")
                SWPlayer.getDefault().next()
                val playbackAction = generateAction(
                    android.R.drawable.ic_media_pause,
                    "Pause",
                    ACTION_PAUSE
                )
                // reactContext!! throws if no ReactContext was stored in the companion, so a skip
                // before it is set fails here, after the player has already moved.
                ReactEventSender.sendReactEvent(reactContext!!, "PLAYER_UPDATE", "NEXT", "NEXT")
                NotificationBuilder(
                    applicationContext,
                    mSession!!,
                    SWPlayer.getDefault().track,
                    playbackAction,
                    this@ReactMediaPlayerService,
                    SWPlayer.getDefault().isTokenNecessary
                ).execute()
            }

            override fun onSkipToPrevious() {
                super.onSkipToPrevious()
                Log.d("Odile", "onSkipToPrevious")
                SWPlayer.getDefault().previous()
                val playbackAction = generateAction(
                    android.R.drawable.ic_media_pause,
                    "Pause",
                    ACTION_PAUSE
                )
                // Sent after previous() but before the notification is rebuilt, so the React side
                // is told about the change first.
                ReactEventSender.sendReactEvent(reactContext!!, "PLAYER_UPDATE", "PREVIOUS", "PREVIOUS")
                NotificationBuilder(
                    applicationContext,
                    mSession!!,
                    SWPlayer.getDefault().track,
                    playbackAction,
                    this@ReactMediaPlayerService,
                    SWPlayer.getDefault().isTokenNecessary
                ).execute()
            }

            override fun onStop() {
                super.onStop()
                Log.d("ReactMediaPlayerService", "onStop")

                // Uses <= here but < below, so on O the flag is set while the player and the
                // service keep running. Below O, both are stopped as well.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                    SWPlayer.getDefault().hasBeenStopped = true
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (SWPlayer.getDefault().isPlaying)
                        SWPlayer.getDefault().stop()
                    val i = Intent(applicationContext, ReactMediaPlayerService::class.java)
                    stopService(i)
                }
                // On every version the notifications are cleared, even when the player itself was
                // not stopped.
                val notificationManager = applicationContext
                    .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.cancelAll()
            }
        })
    }

    /**
     * Stops playback only if it is active, then releases the session. After the release, mSession
     * still holds the released object.
     */
    override fun onUnbind(intent: Intent): Boolean {
        if (SWPlayer.getDefault().isPlaying) {
            Log.d("Odile", "STOP *****")
            SWPlayer.getDefault().stop()
        }
        mSession!!.release()
        return super.onUnbind(intent)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // On O and later the foreground state is dropped first and its notification removed,
        // before the process is ended.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("Odile", "OREO onTaskRemoved Stop foreground service")
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
        }
        // Ends the app's own process when its task is removed, which takes the player down with
        // it.
        Process.killProcess(Process.myPid())
        stopService(rootIntent)
        super.onTaskRemoved(rootIntent)
    }

    companion object {

        const val ACTION_PLAY = "action_play"
        const val ACTION_PAUSE = "action_pause"
        const val ACTION_PREVIOUS = "action_previous"
        const val ACTION_NEXT = "action_next"
        const val ACTION_STOP = "action_stop"
        /**
         * Stored by code outside this class and read with !! in the skip callbacks. It is static,
         * so it is shared by every instance of the service.
         */
        @JvmField var reactContext: ReactContext? = null
        const val ANDROID_CHANNEL_ID = "ReactMediaPlayerService"
    }
}
