/*
 * Turns ExoPlayer events into Compose state for one player screen. Each callback first checks
 * ownsLiveSession, so a listener left over from an older live session changes nothing. Ready and
 * first-frame events clear loading and error state, and track changes bump a version counter and
 * pick audio when none is selected. Errors advance the shared source index while other URLs
 * remain, and otherwise write an error message. Ending clears the saved resume point and, with
 * live auto fallback, moves to the next source.
 */
package com.example.satmid.IPTV

import android.content.Context
import android.os.SystemClock
import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

import kotlin.Pair

class PlayerScreenListener(
    private val activeUrl: String,
    private val startPositionMs: Long,
    private val player: ExoPlayer,
    private val liveAutoFallback: Boolean,
    private val isLive: Boolean,
    private val resumeKey: String?,
    private val context: Context,
    private val liveSession: Long,
    private val firstFrameRendered: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val errorText: MutableState<String>,
    private val startApplied: MutableState<Boolean>,
    private val latestUrls: State<List<String>>,
    private val latestSourceIndexState: State<MutableIntState>,
    private val sourceIndex: MutableIntState,
    private val playerMode: PlayerMode,
    private val trackVersion: MutableIntState,
    private val playbackTechnology: MutableState<String?>,
    private val automaticVlcFallback: MutableState<Boolean>,
    private val liveOpenAt: Long,
    private val urls: List<String>,
    private val serverRejectedStream: MutableState<Boolean>
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        if (!player.ownsLiveSession(isLive, liveSession)) return
        // The loading indicator is driven by buffering or idle only until a first frame has been
        // rendered; after that, rebuffering does not show it.
        loading.value = !firstFrameRendered.value &&
            (state == Player.STATE_BUFFERING || state == Player.STATE_IDLE)
        if (state == Player.STATE_READY) {
            loading.value = false
            errorText.value = ""
            // serverBaseForAddress may give null, in which case no server is promoted.
            activeUrl.serverBaseForAddress()?.let(::promoteXtreamServer)
            // startApplied makes the resume seek happen at most once, and only for a positive
            // start position on seekable media.
            if (!startApplied.value && startPositionMs > 0L && player.isCurrentMediaItemSeekable) {
                player.seekTo(startPositionMs)
                startApplied.value = true
            }
        }
        // With auto fallback, a live stream that ends is treated as a failed source, and the next
        // one is tried.
        if (liveAutoFallback && isLive && state == Player.STATE_ENDED) {
            tryNextLiveSource(
                liveAutoFallback,
                activeUrl,
                isLive,
                player,
                liveSession,
                latestUrls,
                latestSourceIndexState,
                sourceIndex,
                loading,
                errorText
            )
        }
        if (state == Player.STATE_ENDED && resumeKey != null) context.clearResumePosition(resumeKey)
    }

    override fun onTracksChanged(tracks: Tracks) {
        if (!player.ownsLiveSession(isLive, liveSession)) return
        trackVersion.intValue++
        playbackTechnology.value = tracks.playbackTechnologySummary()
        // Audio is chosen automatically only when no supported audio group is selected yet.
        val hasSelectedSupportedAudio = tracks.groups.any { group ->
            group.type == C.TRACK_TYPE_AUDIO && group.isSupported && group.isSelected
        }
        if (!hasSelectedSupportedAudio) {
            // Takes the first audio group that has any supported track, and selects its first
            // supported index.
            tracks.groups
                .asSequence()
                .filter { it.isAudioGroup }
                .mapNotNull { it.findSupportedTrack() }
                .firstOrNull()
                ?.let { (group, index) ->
                    player.selectTrack(
                        C.TRACK_TYPE_AUDIO,
                        TrackOption("Audio automatique", group, index, false)
                    )
                }
        }
    }

    override fun onRenderedFirstFrame() {
        if (!player.ownsLiveSession(isLive, liveSession)) return
        // Events for a media item other than activeUrl are ignored, so a late frame from an old
        // source does not clear loading or error.
        if (player.currentMediaItem?.localConfiguration?.uri?.toString() == activeUrl) {
            // The timing log is written only for the first frame of a live session.
            if (isLive && !firstFrameRendered.value) {
                Log.i(
                    "SatmidLiveTiming",
                    "FIRST_FRAME session=$liveOpenAt sourceIndex=${sourceIndex.intValue} elapsedMs=${SystemClock.elapsedRealtime() - liveOpenAt}"
                )
            }
            if (isLive) SatmidLiveAddressMemory.record(urls, activeUrl)
            firstFrameRendered.value = true
            loading.value = false
            errorText.value = ""
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        if (!player.ownsLiveSession(isLive, liveSession)) return
        loading.value = false
        val currentIndexState = latestSourceIndexState.value
        val currentUrls = latestUrls.value
        val httpCode = error.playbackHttpResponseCode()
        // With auto fallback, an error whose source is no longer the current index entry is stale
        // and is dropped.
        if (liveAutoFallback && currentUrls.getOrNull(currentIndexState.intValue) != activeUrl) return
        when {
            // With three URLs, an error at index 0 or 1 only advances the index; an error at index
            // 2 falls through to the reporting branches.
            currentIndexState.intValue < currentUrls.lastIndex -> {
                currentIndexState.intValue += 1
            }

            // Reached only on the last source; a 509 or 403 also turns off the automatic VLC
            // fallback and flags the rejection.
            httpCode == 509 || httpCode == 403 -> {
                // Serveur surchargé/refusé : ne pas faire un test VLC redondant derrière.
                automaticVlcFallback.value = false
                serverRejectedStream.value = true
                errorText.value = "Serveur refuse ce flux (HTTP $httpCode). Réessayez plus tard."
            }

            playerMode == PlayerMode.VLC && !isLive -> {
                errorText.value = error.errorCodeName
            }

            else -> errorText.value = error.errorCodeName
        }
    }
}

private val Tracks.Group.isAudioGroup: Boolean
    get() = type == C.TRACK_TYPE_AUDIO

/**
 * Returns the group paired with its first supported track index, or null if none is supported;
 * e.g. track 0 unsupported and track 1 supported gives (group, 1).
 */
private fun Tracks.Group.findSupportedTrack(): Pair<Tracks.Group, Int>? {
    val index = (0 until length).firstOrNull { isTrackSupported(it) } ?: return null
    return this to index
}
