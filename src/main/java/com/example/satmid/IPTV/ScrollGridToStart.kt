/*
 * Jumps the grid to its first item without animation, suspending until positioned.
 */
package com.example.satmid.IPTV

import androidx.compose.foundation.lazy.grid.LazyGridState

private suspend fun scrollGridToStart(gridState: LazyGridState) {
    gridState.scrollToItem(0)
}
