/*
 * Keeps each registered ExoPlayer or libVLC player, keyed by the player object, behind closures so
 * callers can query and drive it without knowing its type. The activity lifecycle calls
 * background() and foreground(). background() starts SatmidPlaybackService only while some player
 * is active, and deferRelease() lets a release wait while playback continues unseen. foreground()
 * and quit() run the deferred releases, and quit() also silences every player and stops the
 * service. The quitting flag blocks new service starts and deferrals until foreground() clears it.
 */
package com.example.satmid.IPTV

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import org.videolan.libvlc.MediaPlayer

object SatmidPlaybackRegistry {
    private data class Entry(
        val active: () -> Boolean,
        val play: () -> Unit,
        val pause: () -> Unit,
        val silenceAndStop: () -> Unit
    )

    /**
     * Insertion order matters: play() resumes the last key added, and registering an existing key
     * again replaces its Entry without moving it.
     */
    private val entries = LinkedHashMap<Any, Entry>()
    private val deferredReleases = LinkedHashMap<Any, () -> Unit>()
    private val nativeStops = satmidVlcReleaseExecutor
    private var appContext: Context? = null
    private var inBackground = false
    private var quitting = false

    fun register(context: Context, player: ExoPlayer) {
        appContext = context.applicationContext
        // An ExoPlayer counts as active while playWhenReady is set, including while buffering, but
        // not once it is idle or ended.
        entries[player] = Entry(
            active = { player.playWhenReady && player.playbackState != Player.STATE_ENDED && player.playbackState != Player.STATE_IDLE },
            play = { player.play() },
            pause = { player.pause() },
            silenceAndStop = {
                player.volume = 0f
                player.stop()
                player.clearMediaItems()
            }
        )
    }

    fun register(context: Context, player: MediaPlayer) {
        appContext = context.applicationContext
        entries[player] = Entry(
            active = { player.isPlaying },
            play = { player.play() },
            pause = { player.pause() },
            silenceAndStop = {
                player.volume = 0
                // Native stop can block, so it runs off the calling thread.
                nativeStops.execute { runCatching { player.stop() } }
            }
        )
    }

    fun unregister(player: Any) {
        entries.remove(player)
        deferredReleases.remove(player)
        // The service is stopped when the last player leaves; appContext keeps the value from the
        // most recent register() call.
        if (entries.isEmpty()) {
            appContext?.stopService(Intent(appContext, SatmidPlaybackService::class.java))
        }
    }

    fun isPlaying(): Boolean = entries.values.any { entry -> runCatching { entry.active() }.getOrDefault(false) }

    fun hasPlayers(): Boolean = entries.isNotEmpty()

    fun play() {
        entries.values.lastOrNull()?.let { entry -> runCatching { entry.play() } }
    }

    fun pause() {
        entries.values.toList().forEach { entry -> runCatching { entry.pause() } }
    }

    fun foreground() {
        inBackground = false
        quitting = false
        // The map is copied and cleared before the releases run, so a release that calls
        // unregister() does not change the map being read.
        val releases = deferredReleases.values.toList()
        deferredReleases.clear()
        releases.forEach { it() }
    }

    fun background(context: Context) {
        inBackground = true
        if (quitting || !isPlaying()) return
        val intent = Intent(context.applicationContext, SatmidPlaybackService::class.java)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } catch (error: RuntimeException) {
            Log.w("SATMID", "Background playback service unavailable", error)
        }
    }

    fun deferRelease(player: Any, release: () -> Unit): Boolean {
        // Succeeds only when some registered player is active, not necessarily this one. On true,
        // the caller must leave the release to foreground() or quit().
        if (!inBackground || quitting || player !in entries.keys || !isPlaying()) return false
        deferredReleases[player] = release
        return true
    }

    fun quit(context: Context) {
        quitting = true
        inBackground = false
        entries.values.toList().forEach { entry -> runCatching { entry.silenceAndStop() } }
        val releases = deferredReleases.values.toList()
        deferredReleases.clear()
        releases.forEach { it() }
        context.applicationContext.stopService(Intent(context, SatmidPlaybackService::class.java))
    }
}
