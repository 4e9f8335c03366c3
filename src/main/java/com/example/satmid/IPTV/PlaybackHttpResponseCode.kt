package com.example.satmid.IPTV

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource

/**
 * The HTTP status with which the server refused the stream, found along the error's causes; null
 * when the failure was no HTTP refusal.
 */
internal fun PlaybackException.playbackHttpResponseCode(): Int? =
    generateSequence<Throwable>(this) { it.cause }
        .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
        .firstOrNull()
        ?.responseCode
