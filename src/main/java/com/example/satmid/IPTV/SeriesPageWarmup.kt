/*
 * On the IO dispatcher, warms a SatmidIndexedList around index page times 64, so page 2 gives 128;
 * other lists are ignored.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun warmSeriesPage(
    page: Int,
    visible: MutableState<List<SeriesItem>>
) {
    withContext(Dispatchers.IO) {
        (visible.value as? SatmidIndexedList<*>)
            ?.warmAround(page * 64)
    }
}
