/*
 * Reads the item at index from the current visible list; an out-of-range index throws.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState

internal suspend fun visibleItemAt(index: Int, visible: MutableState<List<MovieItem>>) = visible.value[index]
