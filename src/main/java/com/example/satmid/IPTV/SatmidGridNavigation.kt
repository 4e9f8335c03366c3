package com.example.satmid.IPTV

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Manual grid navigation for a wall of items laid out in rows of
 * `columns` cells.
 *
 * Directional presses are handled in the preview pass, before Compose's
 * focus search: a press that stays inside the grid is consumed, even
 * when it is clamped at an edge, and only moves the requested [target].
 */
internal class SatmidGridNavigation {
    var focused = 0
    var target by mutableIntStateOf(-1)
    var serial by mutableIntStateOf(0)
    var ownsFocus = false
    val requesters = mutableMapOf<Int, FocusRequester>()

    // Its own JVM name, since setFocused(int) is already the setter of focused.
    @JvmName("setFocusedIndex") fun setFocused(index: Int) { focused = index }

    fun container(count: Int, columns: Int): Modifier =
        Modifier
            .onFocusChanged {
                ownsFocus = it.hasFocus
                // Losing focus drops the pending move, so re-entering the grid starts from the
                // focused cell.
                if (!it.hasFocus) target = -1
            }
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown || count <= 0 || columns <= 0) return@onPreviewKeyEvent false
                // A pending target is used as the base, so quick presses chain from the requested
                // cell before focus has landed there.
                val base = if (target >= 0) target else focused
                val step = when (event.key) {
                    Key.DirectionUp -> -columns
                    Key.DirectionDown -> columns
                    // At a column edge the step is 0, so the press is not consumed and goes to
                    // focus search.
                    Key.DirectionLeft -> if (base % columns == 0) 0 else -1
                    Key.DirectionRight -> if (base % columns == columns - 1) 0 else 1
                    else -> 0
                }
                if (event.key == Key.DirectionUp && base < columns) {
                    // Leaving the top row is left to the caller; only a
                    // repeated press is consumed here.
                    target = -1
                    return@onPreviewKeyEvent event.nativeKeyEvent.repeatCount > 0
                }
                if (step == 0) return@onPreviewKeyEvent false
                // Example with count 10 and columns 4: Down from 8 gives 12, clamped to 9. Down
                // from 9 also clamps to 9, which leaves target unchanged but still consumes the
                // press.
                val next = (base + step).coerceIn(0, count - 1)
                if (next != base) {
                    // The press is consumed even when clamped, so focus
                    // search does not move out of the grid.
                    target = next
                    serial += 1
                }
                true
            }
}
