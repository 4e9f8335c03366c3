/*
 * Runs the activation refresh, then moves to the home screen only if the resulting activation is
 * active.
 */
package com.example.satmid.IPTV

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

suspend fun activationStart(
    identity: DeviceIdentity.Identity,
    preferences: SharedPreferences,
    activationLoading: MutableState<Boolean>,
    activationMessage: MutableState<String>,
    serverUrl: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    activation: MutableState<ActivationConfig?>,
    screen: MutableState<Screen>
) {
    refreshActivation(identity, preferences, activationLoading, activationMessage,
        serverUrl, username, password, activation)

    // A null activation and a false active flag both count as inactive, so the screen is left as
    // it was.
    val active = activation.value?.active == true

    if (active) screen.value = Screen.HOME
}
