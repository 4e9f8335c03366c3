/*
 * Reads the state's current list; an out-of-range index throws IndexOutOfBoundsException.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState

fun seriesItemAt(
    index: Int,
    visible: MutableState<List<SeriesItem>>,
): SeriesItem {
    return visible.value.get(index)

}
