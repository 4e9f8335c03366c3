/*
 * Carries a message and expiry text, both empty unless supplied.
 */
package com.example.satmid.IPTV

data class ClientHomeInfo(
    val message: String = "",
    val expiresAt: String = ""
)
