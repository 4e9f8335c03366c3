/*
 * Releases each ExoPlayer at most once, first passing it to SatmidPlaybackRegistry, which can
 * postpone the release.
 */
package com.example.satmid.IPTV

import androidx.media3.exoplayer.ExoPlayer
import java.util.WeakHashMap

/**
 * Rend les libérations multiples d’un même lecteur idempotentes.
 */
internal object SatmidExoPlayerReleaseGuard {
    /**
     * Weak keys let released players be garbage-collected.
     */
    private val releasedPlayers = WeakHashMap<ExoPlayer, Boolean>()

    fun isReleased(player: ExoPlayer): Boolean = synchronized(releasedPlayers) {
        player in releasedPlayers
    }

    fun release(player: ExoPlayer?) {
        if (player == null) return
        // When deferred, the registry later calls release again through this callback.
        if (SatmidPlaybackRegistry.deferRelease(player) { release(player) }) return
        SatmidPlaybackRegistry.unregister(player)
        // The check and the marking happen under one lock, so only the first caller releases.
        val shouldRelease = synchronized(releasedPlayers) {
            if (player in releasedPlayers) false else {
                releasedPlayers[player] = true
                true
            }
        }
        if (shouldRelease) runCatching { player.release() }
    }
}
