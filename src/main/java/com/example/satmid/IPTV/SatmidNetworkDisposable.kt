package com.example.satmid.IPTV

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class SatmidNetworkDisposable(
    private val scope: DisposableEffectScope,
    private val connectivityManager: ConnectivityManager,
    private val callback: SatmidNetworkCallback
) : DisposableEffectResult {

    override fun dispose() {
        with(scope) {
            // Unregistering a callback that is not registered throws; the failure is swallowed so
            // dispose always completes.
            runCatching {
                connectivityManager.unregisterNetworkCallback(callback)
            }
        }
    }
}
