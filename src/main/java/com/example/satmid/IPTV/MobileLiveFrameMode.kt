package com.example.satmid.IPTV

import androidx.media3.ui.AspectRatioFrameLayout

/**
 * Maps each live video frame option to a display label and a Media3 resize mode.
 */
enum class MobileLiveFrameMode(val label: String, val resizeMode: Int) {
    ORIGINAL("ORIGINAL", AspectRatioFrameLayout.RESIZE_MODE_FIT),
    ZOOME("ZOOMÉ", AspectRatioFrameLayout.RESIZE_MODE_ZOOM),
    HAUTEUR("HAUTEUR", AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT),
    REMPLIR("REMPLIR", AspectRatioFrameLayout.RESIZE_MODE_FILL);

    /**
     * Cycles in declaration order; REMPLIR wraps back to ORIGINAL.
     */
    fun next(): MobileLiveFrameMode = entries[(ordinal + 1) % entries.size]
}
