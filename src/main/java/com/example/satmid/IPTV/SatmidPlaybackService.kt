/*
 * Runs as a foreground media-playback service while a registered player plays with the app in the
 * background. onCreate() sets up the notification channel and a MediaSession whose play, pause and
 * stop callbacks forward to SatmidPlaybackRegistry on the main-thread handler. Each start either
 * handles the notification's stop action, or posts the notification, holds a partial wake lock and
 * restarts a monitor that ticks once a second. The monitor mirrors the registry into the session
 * state and stops the service when no player remains or playback stays idle too long. onDestroy()
 * cancels the monitor and frees the session and wake lock.
 */
package com.example.satmid.IPTV

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock

class SatmidPlaybackService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var session: MediaSession
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Zero means not idle; the first paused tick stores the time the idleness began.
     */
    private var idleSince = 0L
    private val monitor = object : Runnable {
        override fun run() {
            val playing = SatmidPlaybackRegistry.isPlaying()
            session.setPlaybackState(
                PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_STOP)
                    .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, if (playing) 1f else 0f)
                    .build()
            )
            // Example: if the first paused tick is at 10_000 ms and playback stays paused, the
            // service stops at the first tick after 70_000 ms.
            if (playing) idleSince = 0L
            else if (idleSince == 0L) idleSince = SystemClock.elapsedRealtime()
            // Stop once no player is left or playback has been idle for a minute.
            if (!SatmidPlaybackRegistry.hasPlayers() || (!playing && SystemClock.elapsedRealtime() - idleSince > 60_000L)) stopSelf()
            else handler.postDelayed(this, 1_000L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel("satmid_playback", "Lecture SATMID", NotificationManager.IMPORTANCE_LOW)
            )
        }
        session = MediaSession(this, "SATMID").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = SatmidPlaybackRegistry.play()
                override fun onPause() = SatmidPlaybackRegistry.pause()
                // quit() stops this service as its last step.
                override fun onStop() = SatmidPlaybackRegistry.quit(this@SatmidPlaybackService)
            }, handler)
            isActive = true
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Sent by the notification's stop button; this branch returns before startForeground, so
        // no notification is posted.
        if (intent?.action == "com.satmid.STOP_PLAYBACK") {
            SatmidPlaybackRegistry.quit(this)
            return START_NOT_STICKY
        }
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, SatmidPlaybackService::class.java).setAction("com.satmid.STOP_PLAYBACK"),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "satmid_playback")
        else Notification.Builder(this)
        val notification = builder.setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("SATMID")
            .setContentText("Lecture en arrière-plan")
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "Arrêter", stopIntent).build())
            .setStyle(Notification.MediaStyle().setMediaSession(session.sessionToken))
            .build()
        // Every start reposts the same ID 2401, which replaces the notification rather than adding
        // another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(2401, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(2401, notification)
        // Acquired once with no timeout and held until onDestroy(); because it is not reference
        // counted, one release frees it.
        if (wakeLock == null) {
            wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SATMID:Playback").apply {
                setReferenceCounted(false)
                acquire()
            }
        }
        // Removing any queued tick first keeps repeated start commands from running two monitor
        // loops.
        handler.removeCallbacks(monitor)
        handler.post(monitor)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Passing null drops every pending callback, including a queued monitor tick.
        handler.removeCallbacksAndMessages(null)
        session.release()
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
        super.onDestroy()
    }
}
