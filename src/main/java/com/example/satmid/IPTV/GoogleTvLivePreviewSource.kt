package com.example.satmid.IPTV

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

/**
 * Moves the live preview to its next candidate address. Each attempt advances at most once, and
 * only while previewPlayer is still the pool's current player for previewSession; after the last
 * candidate the index stays where it is.
 */
internal fun googleTvLivePreviewPaneNextPreviewSource(
    preserveReadyPreview: Boolean,
    previewPlayer: ExoPlayer,
    previewSession: Long,
    previewOpenAt: Long,
    previewCandidates: List<String>,
    previewAttemptAdvanced: MutableState<Boolean>,
    previewSourceIndex: MutableIntState,
    reason: String
) {
    if (!preserveReadyPreview || previewAttemptAdvanced.value) return
    if (!SatmidLivePlayerPool.isCurrent(previewPlayer, previewSession)) return
    if (previewSourceIndex.intValue >= previewCandidates.lastIndex) return
    previewAttemptAdvanced.value = true
    previewSourceIndex.intValue += 1
    // elapsedMs uses elapsedRealtime, as the preview's FIRST_FRAME line does.
    Log.i("SatmidPreviewTiming", "NEXT_SOURCE reason=$reason sourceIndex=${previewSourceIndex.intValue} elapsedMs=${SystemClock.elapsedRealtime() - previewOpenAt}")
}
