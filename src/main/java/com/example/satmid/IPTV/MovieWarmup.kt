package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState

/**
 * Page 2 warms around index 128; other list types are skipped.
 */
internal fun warmMoviePage(
    page: Int,
    visible: MutableState<List<MovieItem>>
) {
    // Pages hold 64 items; only indexed lists support warming.
    (visible.value as? SatmidIndexedList)?.warmAround(page * 64)
}
