package com.example.satmid.IPTV

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

/**
 * True for a non-live player; a live one owns the session only while it is SatmidLivePlayerPool's
 * current player for that session id.
 */
internal fun ExoPlayer.ownsLiveSession(isLive: Boolean, session: Long): Boolean =
    !isLive || SatmidLivePlayerPool.isCurrent(this, session)

/**
 * Moves the live source index to the next address of the list, or shows an error once the last
 * address has failed. Nothing happens without live auto fallback, for a player that no longer owns
 * its session, or once the index has already moved off activeUrl.
 */
internal fun tryNextLiveSource(
    liveAutoFallback: Boolean,
    activeUrl: String,
    isLive: Boolean,
    player: ExoPlayer,
    liveSession: Long,
    latestUrls: State<List<String>>,
    latestSourceIndexState: State<MutableIntState>,
    sourceIndex: MutableIntState,
    loading: MutableState<Boolean>,
    errorText: MutableState<String>
) {
    if (!liveAutoFallback || !isLive || !player.ownsLiveSession(isLive, liveSession)) return
    // As in PlayerScreenListener.onPlayerError, the index and list are read now, not captured.
    val currentIndexState = latestSourceIndexState.value
    val currentUrls = latestUrls.value
    if (currentUrls.getOrNull(currentIndexState.intValue) != activeUrl) return
    Log.i("SatmidLiveTiming", "NEXT_SOURCE sourceIndex=${sourceIndex.intValue} of=${currentUrls.size}")
    if (currentIndexState.intValue < currentUrls.lastIndex) {
        currentIndexState.intValue += 1
    } else {
        loading.value = false
        errorText.value = "Aucune source de cette chaîne ne répond. Réessayez plus tard."
    }
}
