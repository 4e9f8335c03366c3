/*
 * Scrolls just enough to reveal an item, and leaves it still if it is fully visible or spans both
 * edges.
 */
package com.example.satmid.IPTV

import androidx.compose.foundation.gestures.BringIntoViewSpec

internal object SatmidTvScrollSpec : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val trailingEdge = offset + size
        val aligned = (offset >= 0f && trailingEdge <= containerSize) ||
            (offset < 0f && trailingEdge > containerSize)
        if (aligned) return 0f

        // For example, offset 900, size 200 and container 1000 scroll by 100.
        return if (offset < 0f) offset else trailingEdge - containerSize
    }
}
