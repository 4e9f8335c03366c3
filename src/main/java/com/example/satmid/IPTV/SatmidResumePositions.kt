package com.example.satmid.IPTV

import android.content.Context
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

/**
 * The one store of VOD resume positions, in milliseconds, keyed by resumeKey.
 */
private const val RESUME_POSITIONS = "satmid_resume_positions"

/**
 * Stores the player's position under resumeKey. Live playback, a null key and a finished item
 * store nothing (a finished item has had its position cleared, so the next open starts from the
 * beginning), nor does a position of 0, which would only erase an earlier one.
 */
internal fun ExoPlayer.saveProgress(resumeKey: String?, isLive: Boolean, context: Context) {
    if (resumeKey == null || isLive || playbackState == Player.STATE_ENDED) return
    val position = currentPosition
    if (position <= 0L) return
    context.getSharedPreferences(RESUME_POSITIONS, Context.MODE_PRIVATE)
        .edit()
        .putLong(resumeKey, position)
        .apply()
}

/**
 * Forgets the resume position stored under key.
 */
internal fun Context.clearResumePosition(key: String) {
    getSharedPreferences(RESUME_POSITIONS, Context.MODE_PRIVATE)
        .edit()
        .remove(key)
        .apply()
}
