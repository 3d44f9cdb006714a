/*
 * Runs a foreground service that turns media notification button taps into media session transport
 * calls, which drive SWPlayer and repost the notification. A tap delivers a PendingIntent made by
 * generateAction to onStartCommand. That method creates the session and its controller if they
 * don't exist yet, and handleIntent then maps the action to a transport control. The controller
 * routes the call into the session callback, where play, pause and skip update SWPlayer and
 * rebuild the notification through NotificationBuilder with the opposite button. Stop marks the
 * player stopped, stops the service and cancels every notification of the app.
 */
package com.selrarel.android.sdk.tools.notification

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.support.v4.media.RatingCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import com.selrarel.android.sdk.core.SWPlayer

class NatifMediaPlayerService : Service() {

    companion object {
        @JvmField
        var ACTION_PLAY = "action_play"
        @JvmField
        var ACTION_PAUSE = "action_pause"
        val ACTION_NEXT = "action_next"
        val ACTION_PREVIOUS = "action_previous"
        @JvmField
        var ACTION_STOP = "action_stop"
        val isNotificationOpened = false
    }

    private var mSession: MediaSessionCompat? = null
    private var mController: MediaControllerCompat? = null

    override fun onCreate() {
        super.onCreate()
        // The service enters the foreground as soon as it is created, with id 1 and a blank
        // notification that has the channel and the icon Android O and later require.
        configureChannel(this)
        startForeground(1, NotificationCompat.Builder(this, CHANNEL_ID).setSmallIcon(android.R.drawable.ic_media_play).build())
    }

    private fun handleIntent(intent: Intent?) {
        // Null intents, missing actions and unknown actions are ignored; the controller must
        // already exist, which onStartCommand ensures.
        if (intent == null || intent.action == null)
            return
        val action: String = intent.action!!
        when {
            action.equals(ACTION_PLAY, ignoreCase = true) -> mController!!.transportControls.play()
            action.equals(ACTION_PAUSE, ignoreCase = true) -> mController!!.transportControls.pause()
            action.equals(ACTION_PREVIOUS, ignoreCase = true) -> mController!!.transportControls.skipToPrevious()
            action.equals(ACTION_NEXT, ignoreCase = true) -> mController!!.transportControls.skipToNext()
            action.equals(ACTION_STOP, ignoreCase = true) -> mController!!.transportControls.stop()
        }
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private fun generateAction(icon: Int, title: String, intentAction: String): NotificationCompat.Action {
        val intent = Intent(applicationContext, NatifMediaPlayerService::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.action = intentAction
        // Every button uses request code 1234, but PendingIntent matching also compares the
        // action, so ACTION_PLAY and ACTION_PAUSE still get separate PendingIntents.
        val pendingIntent = PendingIntent.getService(applicationContext, 1234, intent, 0)
        return NotificationCompat.Action.Builder(icon, title, pendingIntent).build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent arrives when the system restarts the service after killing it, since the
        // default onStartCommand result is START_STICKY; leftover notifications are then cleared.
        if (intent == null) {
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.cancelAll()
        }
        // Created before handleIntent, because its mController!! calls would throw on the first
        // start.
        if (mSession == null) {
            initMediaSessions()
        }
        handleIntent(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    private fun initMediaSessions() {
        mSession = MediaSessionCompat(applicationContext, "simple player session")
        // Bound to this session's token, so transport calls land in the callback set below.
        mController = MediaControllerCompat(applicationContext, mSession!!.sessionToken)
        mSession!!.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() {
                super.onPlay()
                // When the player is in error, play re-requests the current track with the saved
                // tracklist id, preview flag and request tag instead of resuming, and no
                // notification is rebuilt here.
                if (!SWPlayer.getDefault().isOnError) {
                    Log.d("FINT YOU 1", "track pas null")
                    SWPlayer.getDefault().play()
                    Log.d("Jorin", "onPlay")
                    // The button shows the opposite action: playing shows Pause, paused shows
                    // Play.
                    val notificationAction = generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE)
                    NotificationBuilder(applicationContext, mSession!!, SWPlayer.getDefault().track,
                            notificationAction, this@NatifMediaPlayerService, SWPlayer.getDefault().isTokenNecessary).execute()
                } else {
                    val forcePreview = SWPlayer.getDefault().forcePreviewInOnlineLastValue
                    SWPlayer.getDefault().playTrack(SWPlayer.getDefault().track.track_id,
                            SWPlayer.getDefault().currentTracklistId,
                            forcePreview,
                            SWPlayer.getDefault().previousRequestTag)
                }

            }

            override fun onPause() {
                super.onPause()
                Log.d("Jorin", "onPause")
                SWPlayer.getDefault().pause()
                val notificationAction = generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY)
                NotificationBuilder(applicationContext, mSession!!, SWPlayer.getDefault().track,
                        notificationAction, this@NatifMediaPlayerService, SWPlayer.getDefault().isTokenNecessary).execute()
            }

            override fun onSkipToNext() {
                super.onSkipToNext()
                Log.d("Jorin", "onSkipToNext")
                SWPlayer.getDefault().fireOnNextButtonClick()
                // Skipping in either direction always posts a Pause button.
                val notificationAction = generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE)
                NotificationBuilder(applicationContext, mSession!!, SWPlayer.getDefault().track,
                        notificationAction, this@NatifMediaPlayerService, SWPlayer.getDefault().isTokenNecessary).execute()
            }

            override fun onSkipToPrevious() {
                super.onSkipToPrevious()
                Log.d("Jorin", "onSkipToPrevious")
                SWPlayer.getDefault().fireOnPreviousButtonClick()
                val notificationAction = generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE)
                NotificationBuilder(applicationContext, mSession!!, SWPlayer.getDefault().track,
                        notificationAction, this@NatifMediaPlayerService, SWPlayer.getDefault().isTokenNecessary).execute()
            }

            override fun onStop() {
                super.onStop()
                Log.d("NatifMediaPlayerService", "onStop")

                // Set first, so isPlayerNotificationOn reports false even when the player was not
                // playing and stop is skipped.
                SWPlayer.getDefault().hasBeenStopped = true
                if (SWPlayer.getDefault().isPlaying) {
                    SWPlayer.getDefault().stop()
                }
                val intent = Intent(applicationContext, NatifMediaPlayerService::class.java)
                stopService(intent)
                val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Clears every notification of the app, including the headset one.
                manager.cancelAll()
            }

            // Seek and rating only call the defaults, so those controls do nothing here.
            override fun onSeekTo(pos: Long) {
                super.onSeekTo(pos)
            }

            override fun onSetRating(rating: RatingCompat) {
                super.onSetRating(rating)
            }
        })
    }

    override fun onUnbind(intent: Intent): Boolean {
        mSession!!.release()
        return super.onUnbind(intent)
    }
}
