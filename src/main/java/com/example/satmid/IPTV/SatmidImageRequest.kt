package com.example.satmid.IPTV

import android.content.Context
import coil.request.ImageRequest

/**
 * The Coil request for an image at width x height: the file SatmidPreparedArtwork has prepared
 * for that URL and size once it exists, the URL itself until then.
 */
internal fun satmidImageRequest(context: Context, url: String, width: Int, height: Int): ImageRequest =
    ImageRequest.Builder(context)
        .data(SatmidPreparedArtwork.local(url, width, height) ?: url)
        .size(width, height)
        .build()
