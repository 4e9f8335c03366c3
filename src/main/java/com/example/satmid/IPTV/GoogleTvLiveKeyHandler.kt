/*
 * Handles key events for the live screen: when direct navigation is on, a Right key-down with at
 * least one visible channel moves focus to the restored channel.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GoogleTvLiveKeyHandler(
    private val directLiveNavigation: Boolean,
    private val liveNavigationScope: CoroutineScope,
    private val visibleChannels: MutableState<List<LiveChannel>>,
    private val restoredChannelFocusRequester: FocusRequester
) : (KeyEvent) -> Boolean {
    // Moving right from the category list jumps focus to the restored channel when any channels are shown.
    override fun invoke(event: KeyEvent): Boolean {
        // All four conditions must hold, so key-up events and an empty channel list return false
        // and fall through to other handlers.
        return if (directLiveNavigation && event.key == Key.DirectionRight && event.type == KeyEventType.KeyDown && !visibleChannels.value.isEmpty()) {
            // The focus request runs in a coroutine on the supplied scope, not during key
            // dispatch, and requestRestoredChannelFocus ignores any failure.
            liveNavigationScope.launch {
                requestRestoredChannelFocus(restoredChannelFocusRequester)
            }
            // The event counts as consumed once the focus move is launched, even before it has
            // run.
            true
        } else false
    }
}
