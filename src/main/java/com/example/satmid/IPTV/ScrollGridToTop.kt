/*
 * Jumps the grid to its first item at zero offset, without animating.
 */
package com.example.satmid.IPTV

import androidx.compose.foundation.lazy.grid.LazyGridState

private suspend fun scrollGridToTop(gridState: LazyGridState) {
    gridState.scrollToItem(0, 0)
}
