/*
 * Holds a login outcome: success flag, message, and optional server URL.
 */
package com.example.satmid.IPTV

data class LoginResult(
    val success: Boolean,
    val message: String,
    val serverUrl: String = ""
)
