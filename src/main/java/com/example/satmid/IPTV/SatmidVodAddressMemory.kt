/*
 * Remembers, for each set of addresses, which one last succeeded and its software flag, for one
 * hour, so callers can try that address first. Keys are the deduplicated, sorted list, so the same
 * addresses in any order share one entry, and at most 32 sets are kept.
 */
package com.example.satmid.IPTV

import android.os.SystemClock

internal object SatmidVodAddressMemory {
    private const val TTL_MS = 60 * 60 * 1000L
    private data class Success(val address: String, val software: Boolean, val at: Long)

    /**
     * Access-ordered, so each lookup refreshes an entry; the least recently used one is dropped
     * when a 33rd is added.
     */
    private val entries = object : LinkedHashMap<List<String>, Success>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<List<String>, Success>): Boolean = size > 32
    }

    @Synchronized
    fun order(addresses: List<String>): List<String> {
        val ordered = addresses.distinct()
        val key = ordered.sorted()
        val success = entries[key]?.takeIf { SystemClock.elapsedRealtime() - it.at < TTL_MS }
        return if (success != null && ordered.contains(success.address)) {
            // For example, [b, a, b] with a recorded success for a gives [a, b].
            listOf(success.address) + ordered.filterNot { it == success.address }
        } else ordered
    }
    @Synchronized
    fun software(address: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        // If several sets succeeded with this address, the one last in access order decides.
        return entries.values.lastOrNull { it.address == address && now - it.at < TTL_MS }?.software ?: false
    }
    @Synchronized
    fun hasRecentSuccess(addresses: List<String>): Boolean =
        entries[addresses.distinct().sorted()]?.let { SystemClock.elapsedRealtime() - it.at < TTL_MS } == true

    @Synchronized
    fun forget(addresses: List<String>) {
        entries.remove(addresses.distinct().sorted())
    }

    @Synchronized
    fun record(addresses: List<String>, address: String, software: Boolean) {
        if (!addresses.contains(address)) return
        entries[addresses.distinct().sorted()] = Success(address, software, SystemClock.elapsedRealtime())
    }
}
