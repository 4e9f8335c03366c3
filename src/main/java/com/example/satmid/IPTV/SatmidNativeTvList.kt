/*
 * Builds a D-pad-driven vertical list in Jetpack Compose, plus helpers that apply the same focus
 * pattern to a lazy grid. In the list, Up/Down key presses are intercepted, the next index is
 * stored as a pending target, and a request counter is bumped. A counter-keyed effect then scrolls
 * that item into view if needed and retries requestFocus for up to four frames, using a per-index
 * map of FocusRequesters that rows register while composed and remove when disposed. When a row
 * gains focus, it records its index and reports its entry. For the grid,
 * rememberSatmidGridNavigation runs the scroll-and-retry effect, and satmidGridItemModifier
 * registers each cell's requester.
 */
package com.example.satmid.IPTV

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Renders entries as 70dp rows, marking as active the row whose keyOf matches selectedKey; a
 * negative initialIndex is treated as 0 for both the first visible item and the starting focused
 * index, and a null onLongClick leaves long press unhandled.
 */
@Composable
internal fun <T> SatmidNativeTvList(
    entries: List<T>,
    selectedKey: String?,
    initialIndex: Int,
    keyOf: (T) -> String,
    labelOf: (T) -> String,
    onFocused: (T) -> Unit,
    onClick: (T) -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: ((T) -> Unit)? = null,
) {
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = initialIndex.coerceAtLeast(0))
    // Holds requesters only for rows that are currently composed, so a request for an off-screen
    // index finds nothing until that item is scrolled in.
    val itemRequesters = remember { mutableMapOf<Int, FocusRequester>() }
    var focusedIndex by remember { mutableIntStateOf(initialIndex.coerceAtLeast(0)) }
    // -1 means no pending move; otherwise this is the index a key press wants focused.
    var focusTarget by remember { mutableIntStateOf(-1) }
    // Bumped on every move so the focus effect restarts even when the same target index is
    // requested twice.
    var focusRequestId by remember { mutableIntStateOf(0) }
    var listFocused by remember { mutableStateOf(false) }
    // The focus effect and row callbacks read the latest list and callback through these without
    // restarting.
    val currentEntries = rememberUpdatedState(entries)
    val currentOnFocused = rememberUpdatedState(onFocused)

    // Keeps indices valid after the list changes: a focusedIndex of 9 becomes 4 when the list
    // shrinks to 5 entries, an out-of-range pending target is dropped, and the scroll is pulled
    // back if it sits past the end.
    LaunchedEffect(entries) {
        if (entries.isEmpty()) {
            focusTarget = -1
            focusedIndex = 0
            return@LaunchedEffect
        }
        focusedIndex = focusedIndex.coerceIn(0, entries.lastIndex)
        if (focusTarget !in entries.indices) focusTarget = -1
        if (listState.firstVisibleItemIndex > entries.lastIndex) listState.scrollToItem(entries.lastIndex)
    }

    LaunchedEffect(focusRequestId) {
        val target = focusTarget
        // Bails out when the target is stale or the list no longer holds focus, so focus is not
        // pulled back from elsewhere.
        if (target !in currentEntries.value.indices || !listFocused) return@LaunchedEffect
        val targetVisible = listState.layoutInfo.visibleItemsInfo.any { it.index == target }
        // Scrolling composes the target row, which is what registers its requester in the map.
        if (!targetVisible) listState.scrollToItem(target)
        // Retry for a few frames until the target item is composed and accepts focus.
        repeat(4) {
            if (!listFocused) return@LaunchedEffect
            // A missing requester or a thrown exception both count as a failed attempt.
            val requested = runCatching { itemRequesters[target]?.requestFocus() ?: false }
                .getOrDefault(false)
            if (requested) {
                focusTarget = -1
                return@LaunchedEffect
            }
            // Waits one frame so the scrolled-in row can be composed before the next attempt.
            withFrameNanos { }
        }
        // After four failed attempts the move is abandoned.
        focusTarget = -1
    }

    LazyColumn(
        modifier = modifier
            .onFocusChanged {
                // hasFocus is also true while a child row holds focus.
                listFocused = it.hasFocus
                if (!it.hasFocus) focusTarget = -1
            }
            .onPreviewKeyEvent { event ->
                val step = when (event.key) {
                    Key.DirectionDown -> 1
                    Key.DirectionUp -> -1
                    else -> 0
                }
                if (step == 0 || event.type != KeyEventType.KeyDown || entries.isEmpty()) return@onPreviewKeyEvent false
                // A pending target takes precedence, so rapid presses advance from where focus is
                // heading: with focusedIndex 3, a pending target of 4 and another Down, the next
                // target is 5.
                val current = if (focusTarget >= 0) focusTarget else focusedIndex
                if (step < 0 && current == 0) {
                    focusTarget = -1
                    // At the top a single Up press may leave the list; auto-repeats of a held key are consumed.
                    return@onPreviewKeyEvent event.nativeKeyEvent.repeatCount > 0
                }
                // At the last row next equals current, so no request is made, but the key is still
                // consumed and focus cannot leave downward.
                val next = (current + step).coerceIn(0, entries.lastIndex)
                if (next != current) {
                    focusTarget = next
                    focusRequestId++
                }
                // Consuming the key keeps the default focus search from also moving focus.
                true
            },
        state = listState,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        items(entries.size) { index ->
            val entry = entries[index]
            // onDispose removes the map entry only if it still points at this requester, so a
            // newer registration for the same index survives.
            val requester = remember { FocusRequester() }
            var focused by remember { mutableStateOf(false) }
            DisposableEffect(index, requester) {
                itemRequesters[index] = requester
                onDispose {
                    if (itemRequesters[index] === requester) itemRequesters.remove(index)
                }
            }
            val key = keyOf(entry)
            val active = key == selectedKey
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(70.dp)
                    .focusRequester(requester)
                    .onFocusChanged {
                        focused = it.isFocused
                        if (it.isFocused) {
                            // Also records focus that arrives by touch or from outside, so key
                            // navigation resumes from that row.
                            focusedIndex = index
                            currentOnFocused.value(entry)
                        }
                    }
                    .background(
                        when {
                            // The focused colour wins over the selected colour.
                            focused -> Color(0xFF76212D)
                            active -> Color(0xFF47212A)
                            else -> Color(0xFF1B1416)
                        }
                    )
                    .border(
                        if (focused) 3.dp else 1.dp,
                        if (focused) Color(0xFFFFE2A0) else Color(0xFF584047),
                    )
                    .combinedClickable(
                        onClick = { onClick(entry) },
                        onLongClick = onLongClick?.let { { it(entry) } },
                    )
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    labelOf(entry),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = if (focused || active) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * Runs the list's scroll-and-retry logic for a grid, with the shared state kept in a
 * SatmidGridNavigation remembered per LazyGridState. The effect restarts when serial or count
 * changes and gives up after four frames.
 */
@Composable
internal fun rememberSatmidGridNavigation(state: LazyGridState, count: Int): SatmidGridNavigation {
    val navigation = remember(state) { SatmidGridNavigation() }
    LaunchedEffect(navigation.serial, count) {
        val target = navigation.target
        // Only targets below count are attempted, and only while navigation owns focus.
        if (target !in 0 until count || !navigation.ownsFocus) return@LaunchedEffect
        val visible = state.layoutInfo.visibleItemsInfo.any { it.index == target }
        if (!visible) state.scrollToItem(target)
        // Retry for a few frames until the target item is composed and accepts focus.
        repeat(4) {
            if (!navigation.ownsFocus) return@LaunchedEffect
            val focused = runCatching {
                navigation.requesters[target]?.requestFocus() ?: false
            }.getOrDefault(false)
            if (focused) {
                // Clears the target once focus lands.
                navigation.target = -1
                return@LaunchedEffect
            }
            withFrameNanos { }
        }
        navigation.target = -1
    }
    return navigation
}

/**
 * Registers a cell's requester under its index for as long as the cell is composed, and passes the
 * index to setFocused whenever the cell gains focus.
 */
@Composable
internal fun satmidGridItemModifier(navigation: SatmidGridNavigation, index: Int): Modifier {
    val requester = remember { FocusRequester() }
    DisposableEffect(navigation, index, requester) {
        navigation.requesters[index] = requester
        onDispose {
            if (navigation.requesters[index] === requester) navigation.requesters.remove(index)
        }
    }
    return Modifier
        .focusRequester(requester)
        .onFocusChanged {
            if (it.isFocused) navigation.setFocused(index)
        }
}
