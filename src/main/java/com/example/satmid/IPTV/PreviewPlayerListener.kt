/*
 * Reacts to player events for one preview attempt. On the first rendered frame it sets the
 * first-frame flag; with preserveReadyPreview it also records the playing URL among the candidates
 * and logs the time since the preview opened. With preserveReadyPreview, a playback error hands
 * control to googleTvLivePreviewPaneNextPreviewSource with reason "player_error", sharing the
 * attempt flag and source-index state. The session id and attempt flag let frames from a stale
 * attempt be ignored.
 */
package com.example.satmid.IPTV

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

internal class PreviewPlayerListener(
    private val preserveReadyPreview: Boolean,
    private val previewPlayer: ExoPlayer,
    private val previewSession: Long,
    private val previewCandidates: List<String>,
    private val previewUrl: String,
    private val previewOpenAt: Long,
    private val previewAttemptAdvanced: MutableState<Boolean>,
    private val previewFirstFrameRendered: MutableState<Boolean>,
    private val previewSourceIndex: MutableIntState
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        // Ignore frames from an attempt that was already abandoned or from a player no longer current.
        if (preserveReadyPreview && (previewAttemptAdvanced.value || !SatmidLivePlayerPool.isCurrent(previewPlayer, previewSession))) return
        // Without preserveReadyPreview the stale check above is skipped, so every first frame sets
        // the flag.
        previewFirstFrameRendered.value = true
        if (preserveReadyPreview) {
            SatmidLiveAddressMemory.record(previewCandidates, previewUrl)
            Log.i("SatmidPreviewTiming", "FIRST_FRAME sourceIndex=${previewSourceIndex.intValue} elapsedMs=${SystemClock.elapsedRealtime() - previewOpenAt}")
        }
    }

    /**
     * Without preserveReadyPreview, errors are not handled here.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (preserveReadyPreview) googleTvLivePreviewPaneNextPreviewSource(
            preserveReadyPreview = preserveReadyPreview,
            previewPlayer = previewPlayer,
            previewSession = previewSession,
            previewOpenAt = previewOpenAt,
            previewCandidates = previewCandidates,
            previewAttemptAdvanced = previewAttemptAdvanced,
            previewSourceIndex = previewSourceIndex,
            reason = "player_error"
        )
    }
}
