package com.example.satmid.IPTV

suspend  fun scrollGridToStart(
    gridState: androidx.compose.foundation.lazy.grid.LazyGridState,
) {
    // Jumps instantly without animation, suspending until the grid shows the first item.
    gridState.scrollToItem(0)

}
