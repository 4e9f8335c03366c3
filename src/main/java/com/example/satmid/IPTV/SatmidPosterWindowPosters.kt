/*
 * Maps indices to poster strings through the current latestPosterOf. Out-of-range indices, blank
 * results and repeats are dropped, and first-seen order is kept.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.State

private fun <T : Any> satmidPosterWindowPosters(indices: List<Int>, entries: List<T>, latestPosterOf: State<(T) -> String>): List<String> {
    return indices.filter { it in entries.indices }
        .map { latestPosterOf.value(entries[it]) }
        .filter { it.isNotBlank() }
        .distinct()
}
