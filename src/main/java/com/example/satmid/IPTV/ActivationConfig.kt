/*
 * Holds one parsed activation reply; playlist fields stay at their defaults unless check finds the
 * device active.
 */
package com.example.satmid.IPTV

data class ActivationConfig(
    val active: Boolean = false,
    val status: String = "pending",
    val type: String? = null,
    val servers: List<String> = emptyList(),
    val username: String? = null,
    val password: String? = null,
    val m3uUrl: String? = null,
    val expiresAt: String? = null
)
