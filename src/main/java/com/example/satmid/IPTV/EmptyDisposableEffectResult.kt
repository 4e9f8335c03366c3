/*
 * A disposal result whose dispose does nothing, for effects needing no cleanup.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyDisposableEffectResult : DisposableEffectResult {
    override fun dispose() = Unit
}
