/*
 * Builds the key-down handler for the player screen, which returns true when it consumes a key.
 * The checks run in a fixed order. Open overlays get the key first, then the channel list, then
 * visible controls. Next come TV live shortcuts, and last come the per-key actions.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.media3.exoplayer.ExoPlayer

private fun playerKeyHandler(
    liveSideMenuOpen: Boolean,
    onOpenLiveCategories: (() -> Unit)?,
    television: Boolean,
    isLive: Boolean,
    onOpenLiveQuality: (() -> Unit)?,
    onPrevious: (() -> Unit)?,
    onNext: (() -> Unit)?,
    player: ExoPlayer,
    trackMenu: MutableState<TrackMenu?>,
    showNext: MutableState<Boolean>,
    showLiveChannelList: MutableState<Boolean>,
    showControls: MutableState<Boolean>,
    controlsActivity: MutableIntState,
    showEpg: MutableState<Boolean>
): (KeyEvent) -> Boolean = handler@{ keyEvent ->
    // Only key-down events are handled.
    if (keyEvent.type != KeyEventType.KeyDown) return@handler false
    // Returning false leaves the key to whatever the open side menu or overlay does with it.
    if (liveSideMenuOpen) return@handler false
    if (trackMenu.value != null || showNext.value) return@handler false
    // While the channel list is shown, only Left is taken here, swapping the list for the
    // categories; every other key passes through.
    if (showLiveChannelList.value) {
        if (keyEvent.key == Key.DirectionLeft && onOpenLiveCategories != null) {
            showLiveChannelList.value = false
            onOpenLiveCategories()
            return@handler true
        }
        return@handler false
    }

    // Visible controls keep the key for their focused element; the counter increment only records
    // user activity.
    if (showControls.value) {
        controlsActivity.intValue++
        return@handler false
    }

    // These Left/Right checks run before the when block, so on TV live they win and the Left/Right
    // branches below act only for non-live media.
    if (television && isLive && keyEvent.key == Key.DirectionLeft && onOpenLiveCategories != null) {
        showEpg.value = false
        onOpenLiveCategories()
        return@handler true
    }

    if (television && isLive && keyEvent.key == Key.DirectionRight && onOpenLiveQuality != null) {
        showControls.value = false
        showEpg.value = false
        onOpenLiveQuality()
        return@handler true
    }

    when (keyEvent.key) {
        Key.DirectionUp -> {
            // TV live mode switches channel; otherwise the event is left unhandled.
            if (television && isLive && onPrevious != null) {
                onPrevious()
                true
            } else false
        }
        Key.DirectionDown -> {
            if (television && isLive && onNext != null) {
                onNext()
                true
            } else false
        }
        Key.DirectionLeft -> {
            if (!isLive && player.isCurrentMediaItemSeekable) {
                // Seeks back 4 s and stops at zero, e.g. 2 500 ms gives -1 500, which is clamped
                // to 0.
                player.seekTo((player.currentPosition - 4_000).coerceAtLeast(0))
                true
            } else false
        }
        Key.DirectionRight -> {
            if (!isLive && player.isCurrentMediaItemSeekable) {
                // An unknown duration is not positive, so there is no upper bound. Otherwise the
                // seek stops 500 ms before the end: at 58 000 of 60 000 ms, +4 000 is capped at 59
                // 500.
                val maxPosition = if (player.duration > 0) player.duration - 500 else Long.MAX_VALUE
                player.seekTo((player.currentPosition + 4_000).coerceAtMost(maxPosition))
                true
            } else false
        }
        // Confirm keys always show the controls and count as activity, even while playing live.
        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
            showControls.value = true
            controlsActivity.intValue++
            true
        }
        else -> false
    }
}
