/*
 * Wraps refreshActivation in a suspend entry point, forwarding the device identity, preferences
 * and every Compose state unchanged.
 */
package com.example.satmid.IPTV

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

suspend fun activationRefresh(
    identity: DeviceIdentity.Identity,
    preferences: SharedPreferences,
    activationLoading: MutableState<Boolean>,
    activationMessage: MutableState<String>,
    serverUrl: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    activation: MutableState<ActivationConfig?>
) {
    // The arguments keep the parameter order one to one, and nothing is read or written here.
    refreshActivation(identity, preferences, activationLoading, activationMessage,
        serverUrl, username, password, activation)
}
