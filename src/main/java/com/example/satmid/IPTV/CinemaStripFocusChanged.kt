/*
 * Focus-change callback that sets focused whenever the strip or any child inside it holds focus.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class CinemaStripFocusChanged(
    private val focused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(it: FocusState) {
        focused.value = it.hasFocus
    }
}
