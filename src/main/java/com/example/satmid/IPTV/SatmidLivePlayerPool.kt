/*
 * Keeps at most one live ExoPlayer and the PlayerView it draws into, with every public method
 * locked on the object. acquire reuses the held player while it is not released, passing it a new
 * source only when the URL changes, and otherwise builds a fresh one. Every acquire or clear bumps
 * a session counter, so a caller holding an id from sessionId can use isCurrent to tell whether
 * its handle is stale. hasFrame reports whether the first frame for a given URL has rendered on
 * the held player.
 */
package com.example.satmid.IPTV

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.ui.PlayerView

/**
 * Un unique ExoPlayer live, réutilisé tant qu'il n'est pas libéré :
 * un changement d'URL ne fait que remplacer sa source.
 */
internal object SatmidLivePlayerPool {
    /**
     * Null before the first acquire and after clear; a released instance left here is replaced on
     * the next acquire.
     */
    private var player: ExoPlayer? = null
    /**
     * Bumped by both acquire and clear, so an id read earlier from sessionId no longer matches in
     * isCurrent.
     */
    private var session = 0L
    private var targetView: PlayerView? = null
    private var currentUrl = ""

    /**
     * URI whose first frame has rendered; it is blanked whenever the source changes, so hasFrame
     * stays false until the new stream draws.
     */
    private var renderedUrl = ""

    var generation by mutableIntStateOf(0)
        private set

    @Synchronized
    fun hasFrame(candidate: ExoPlayer, url: String): Boolean =
        player === candidate &&
            renderedUrl == url &&
            !SatmidExoPlayerReleaseGuard.isReleased(candidate)

    @Synchronized
    fun sessionId(): Long = session

    @Synchronized
    fun isCurrent(candidate: ExoPlayer, id: Long): Boolean =
        player === candidate && session == id &&
            !SatmidExoPlayerReleaseGuard.isReleased(candidate)

    @Synchronized
    fun acquire(context: Context, url: String): ExoPlayer {
        // Incremented even when the existing player is reused, so every acquire makes older
        // session ids stale.
        session += 1L
        player?.let { existing ->
            if (!SatmidExoPlayerReleaseGuard.isReleased(existing)) {
                // With the same URL, the playing source and its rendered-frame marker stay
                // untouched.
                if (currentUrl != url) {
                    renderedUrl = ""
                    existing.setSatmidPlayerSource(url)
                    currentUrl = url
                }
                return existing
            }
        }

        // The view bound to the released player is unbound before a new player is built, so attach
        // must be called again.
        targetView?.player = null
        targetView = null
        return context.applicationContext.createPlayer(
            url,
            VideoProfileMode.QUALITE_MAX,
            autoPlay = true,
            useRecovery = true,
            useHardware = true,
            needsFocusAudio = false
        ).also { created ->
            created.addAnalyticsListener(object : AnalyticsListener {
                override fun onAudioDecoderInitialized(
                    eventTime: AnalyticsListener.EventTime,
                    decoderName: String,
                    initializedTimestampMs: Long,
                    initializationDurationMs: Long
                ) {
                    Log.i("SatmidAudioTest", "Live audio decoder=$decoderName")
                }
            })
            player = created
            currentUrl = url
            renderedUrl = ""
            created.addListener(object : Player.Listener {
                override fun onRenderedFirstFrame() {
                    if (player === created && !SatmidExoPlayerReleaseGuard.isReleased(created)) {
                        // Stores the URI actually playing rather than the requested URL, so
                        // hasFrame is true only when they are equal as strings.
                        renderedUrl = created.currentMediaItem?.localConfiguration?.uri?.toString().orEmpty()
                    }
                }
            })
        }
    }

    @Synchronized fun owns(candidate: ExoPlayer): Boolean = player === candidate

    @Synchronized
    fun attach(candidate: ExoPlayer, view: PlayerView) {
        // Ignores players not held here and a repeated attach to the same view.
        if (player !== candidate || targetView === view) return
        PlayerView.switchTargetView(candidate, targetView, view)
        targetView = view
    }

    @Synchronized
    fun detach(candidate: ExoPlayer, view: PlayerView) {
        if (player !== candidate) return
        // Only the tracked view clears targetView; any other view still showing this player is
        // just unbound.
        if (targetView === view) {
            view.player = null
            targetView = null
        } else if (view.player === candidate) {
            view.player = null
        }
    }

    @Synchronized
    fun updateCurrentUrl(candidate: ExoPlayer, url: String) {
        if (player !== candidate) return
        // As in acquire, a URL change resets the rendered marker, but here the player's source is
        // left as it is.
        if (currentUrl != url) renderedUrl = ""
        currentUrl = url
    }

    @Synchronized
    fun activeUrl(): String? = currentUrl.takeIf { it.isNotBlank() }

    @Synchronized
    fun clear() {
        // Makes outstanding session ids stale before the player is released.
        session += 1L
        targetView?.player = null
        targetView = null
        SatmidExoPlayerReleaseGuard.release(player)
        player = null
        currentUrl = ""
        renderedUrl = ""
    }
}
