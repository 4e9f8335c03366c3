/*
 * Cleans up a player screen when it leaves composition. It saves progress, detaches the screen
 * listener, and releases the player unless it is a live player owned by the shared pool.
 */
package com.example.satmid.IPTV

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.media3.exoplayer.ExoPlayer

@Composable
private fun PlayerDisposeEffect(
    player: ExoPlayer,
    listener: PlayerScreenListener,
    isLive: Boolean,
    resumeKey: String?,
    context: Context
) {
    // The Unit key means the effect is set up once and is not restarted when the arguments change.
    DisposableEffect(Unit) {
        onDispose {
            player.saveProgress(resumeKey, isLive, context)
            player.removeListener(listener)
            // Le player Live partagé est détaché mais jamais libéré ici.
            if (!isLive || !SatmidLivePlayerPool.owns(player)) {
                SatmidExoPlayerReleaseGuard.release(player)
            }
        }
    }
}
