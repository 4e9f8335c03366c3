/*
 * Passes the current credentials to SatmidQualityIndex.prepare and returns its file or null.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState

import java.io.File

suspend fun prepareQualityIndex(
    username: MutableState<String>,
    password: MutableState<String>
): File? {
    return SatmidQualityIndex.prepare(username.value, password.value)
}
