package com.example.satmid.IPTV

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer

/**
 * One track the user can pick: its label, its group and its index in the group, and whether it is
 * the selected one.
 */
internal data class TrackOption(
    val label: String,
    val group: Tracks.Group,
    val index: Int,
    val selected: Boolean
)

/**
 * The track menu open on the player screen; the key handler only checks whether one is open.
 */
internal class TrackMenu

/**
 * Plays option's track for trackType, enabling that type if it was turned off.
 */
internal fun ExoPlayer.selectTrack(trackType: Int, option: TrackOption) {
    trackSelectionParameters = trackSelectionParameters
        .buildUpon()
        .setTrackTypeDisabled(trackType, false)
        .setOverrideForType(TrackSelectionOverride(option.group.mediaTrackGroup, option.index))
        .build()
}

/**
 * What Media3 is playing, e.g. "Media3 · video/avc 1920×1080 · audio/mp4a-latm"; null while no
 * video or audio track is selected.
 */
internal fun Tracks.playbackTechnologySummary(): String? {
    val formats = groups
        .filter { it.isSelected && (it.type == C.TRACK_TYPE_VIDEO || it.type == C.TRACK_TYPE_AUDIO) }
        .mapNotNull { group -> (0 until group.length).firstOrNull { group.isTrackSelected(it) }?.let(group::getTrackFormat) }
    if (formats.isEmpty()) return null
    return (listOf("Media3") + formats.map { it.summary() }).joinToString(" · ")
}

private fun Format.summary(): String {
    val codec = sampleMimeType ?: codecs ?: "?"
    return if (width > 0 && height > 0) "$codec ${width}×$height" else codec
}
