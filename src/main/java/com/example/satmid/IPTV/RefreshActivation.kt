package com.example.satmid.IPTV

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** Preference keys of the account in "satmid_session"; scopedFavoriteKey reads them. */
internal const val SESSION_SERVER_URL = "server_url"
internal const val SESSION_USERNAME = "username"

/**
 * Asks the activation server about this device (register, then check) and applies the answer: an
 * active config sets the catalog servers and credentials and saves the account in [preferences].
 * The status text starts with "✓" only for an active device.
 */
suspend fun refreshActivation(
    identity: DeviceIdentity.Identity,
    preferences: SharedPreferences,
    activationLoading: MutableState<Boolean>,
    activationMessage: MutableState<String>,
    serverUrl: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    activation: MutableState<ActivationConfig?>
) {
    activationLoading.value = true
    try {
        ActivationApi.register(identity.deviceId, identity.deviceKey)
        val config = ActivationApi.check(identity.deviceId, identity.deviceKey)
        activation.value = config
        val expiry = config.expiresAt?.let { " (expiration : $it)" }.orEmpty()
        activationMessage.value = when {
            config.active -> {
                val servers = config.servers.map(::normalizeServerUrl).filter { it.isNotBlank() }.distinct()
                ACTIVE_SERVER_URLS = servers
                SERVER_URL = servers.firstOrNull().orEmpty()
                serverUrl.value = SERVER_URL
                username.value = config.username.orEmpty()
                password.value = config.password.orEmpty()
                preferences.edit()
                    .putString(SESSION_SERVER_URL, SERVER_URL)
                    .putString(SESSION_USERNAME, username.value)
                    .apply()
                "✓ Appareil activé$expiry"
            }
            config.status.equals("expired", ignoreCase = true) -> "Abonnement expiré$expiry"
            else -> "Appareil en attente d’activation$expiry"
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        activationMessage.value = "Serveur d’activation injoignable. Vérifiez la connexion."
    } finally {
        activationLoading.value = false
    }
}
