package com.example.satmid.IPTV

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

/**
 * Builds an ExoPlayer with the given choices, gives it url as its source and registers it with
 * SatmidPlaybackRegistry, so that it can keep playing in the background.
 *
 * useRecovery lets a decoder that fails to start fall back to the next one; without useHardware,
 * software decoders are tried before hardware ones; needsFocusAudio lets the player take and
 * follow the audio focus.
 */
internal fun Context.createPlayer(
    url: String,
    profile: VideoProfileMode,
    autoPlay: Boolean,
    useRecovery: Boolean,
    useHardware: Boolean,
    needsFocusAudio: Boolean
): ExoPlayer {
    val renderers = DefaultRenderersFactory(this).setEnableDecoderFallback(useRecovery)
    if (!useHardware) {
        // A stable sort keeps the platform's order within software and within hardware decoders.
        renderers.setMediaCodecSelector { mimeType, secure, tunneling ->
            MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, secure, tunneling).sortedBy { it.hardwareAccelerated }
        }
    }
    val player = ExoPlayer.Builder(this, renderers)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build(),
            needsFocusAudio
        )
        .build()
    when (profile) {
        VideoProfileMode.QUALITE_MAX -> player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setForceHighestSupportedBitrate(true)
            .build()
    }
    player.playWhenReady = autoPlay
    player.setSatmidPlayerSource(url)
    SatmidPlaybackRegistry.register(this, player)
    return player
}

/**
 * Replaces the player's item with url and prepares it; the item's URI keeps url's exact text, which
 * SatmidLivePlayerPool and PlayerScreenListener compare with the requested address.
 */
internal fun ExoPlayer.setSatmidPlayerSource(url: String) {
    setMediaItem(MediaItem.fromUri(url))
    prepare()
}
