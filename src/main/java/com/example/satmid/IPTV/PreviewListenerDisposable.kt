/*
 * Removes the listener from the preview player when the owning Compose effect is disposed.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PreviewListenerDisposable(
    private val previewPlayer: ExoPlayer,
    private val listener: Player.Listener
) : DisposableEffectResult {
    override fun dispose() = previewPlayer.removeListener(listener)
}
