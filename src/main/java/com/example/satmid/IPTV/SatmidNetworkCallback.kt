package com.example.satmid.IPTV

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.MutableState

class SatmidNetworkCallback internal constructor(
    private val networkAvailable: MutableState<Boolean>,
    private val connectivityManager: ConnectivityManager
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        networkAvailable.value = true
    }

    /**
     * The lost network may not be the active one, so availability is recomputed from the current
     * active network; none means false.
     */
    override fun onLost(network: Network) {
        networkAvailable.value = connectivityManager.hasInternet()
    }

    override fun onCapabilitiesChanged(
        network: Network,
        networkCapabilities: NetworkCapabilities
    ) {
        // Reflects the changed network only.
        networkAvailable.value =
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}

/** Whether the active network reaches the internet; none means false. */
internal fun ConnectivityManager.hasInternet(): Boolean =
    getNetworkCapabilities(activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
