package com.example.satmid.IPTV

import androidx.compose.ui.focus.FocusRequester

/**
 * Returns Unit either way, so callers cannot tell whether focus moved.
 */
internal fun requestRestoredChannelFocus(requester: FocusRequester) {
    // Focus requests can throw when the target is not attached yet; the failure is ignored.
    runCatching { requester.requestFocus() }
}
