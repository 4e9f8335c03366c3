/*
 * Reports the grid's first visible index and scroll offset through onScrollPositionChanged, then
 * passes the tapped series to onSelect.
 */
package com.example.satmid.IPTV

class SeriesItemSelectAction(
    private val onScrollPositionChanged: (Int, Int) -> Unit,
    private val gridState: androidx.compose.foundation.lazy.grid.LazyGridState,
    private val onSelect: (SeriesItem) -> Unit,
    private val item: SeriesItem,
) : () -> Unit {
    override fun invoke() {
        onScrollPositionChanged(gridState.firstVisibleItemIndex, gridState.firstVisibleItemScrollOffset)
        onSelect(item)
    }
}
