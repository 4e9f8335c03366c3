/*
 * Forces a full reload. It clears the disk catalog cache, resets the memory session, re-runs
 * activation, bumps the preparation counter and sets a status message.
 */
package com.example.satmid.IPTV

import android.content.SharedPreferences

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun configurationRefresh(
    serverUrl: MutableState<String>,
    username: MutableState<String>,
    identity: DeviceIdentity.Identity,
    preferences: SharedPreferences,
    activationLoading: MutableState<Boolean>,
    activationMessage: MutableState<String>,
    password: MutableState<String>,
    activation: MutableState<ActivationConfig?>,
    preparationAttempt: MutableIntState,
    refreshMessage: MutableState<String>
) {
    // Drop cached catalogs and start a fresh session before re-activating
    SatmidCatalogDisk.invalidate()
    // While the key is blank, any catalogCompletion comparing against an earlier key returns false
    // and stores nothing.
    SatmidCatalogMemory.sessionKey = ""

    SatmidCatalogMemory.ensureSession(
        serverUrl.value,
        username.value
    )

    refreshActivation(
        identity,
        preferences,
        activationLoading,
        activationMessage,
        serverUrl,
        username,
        password,
        activation
    )

    // The counter is incremented whatever the activation outcome.
    preparationAttempt.intValue = preparationAttempt.intValue + 1

    val active = activation.value?.active == true

    // The success text needs both an active activation and a non-blank server URL. Otherwise the
    // activation message is copied as it stands.
    refreshMessage.value =
        if (active && serverUrl.value.isNotBlank()) {
            "✓ CONFIGURATION ACTUALISÉE"
        } else {
            activationMessage.value
        }
}
