package com.example.satmid.IPTV

/**
 * Process-memory record of stream addresses that worked.
 *
 * For a set of candidate addresses the one recorded for that exact set is
 * tried first; otherwise a candidate sharing a recently successful
 * endpoint (directory + extension) is. Both tables keep at most 64
 * entries and live only in RAM.
 */
internal object SatmidLiveAddressMemory {
    /**
     * Insertion order; record() removes and reinserts, so the last key is the latest success.
     */
    private val endpoints = object : LinkedHashMap<String, Boolean>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean = size > 64
    }

    /**
     * Access order: a lookup in order() refreshes a set, so eviction drops the least recently used
     * one.
     */
    private val successful = object : LinkedHashMap<List<String>, String>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<List<String>, String>?): Boolean = size > 64
    }

    private fun endpoint(url: String): String = url.substringBeforeLast('/') + "|" + url.substringAfterLast('.')

    @Synchronized
    fun order(candidates: List<String>): List<String> {
        // Sorting makes the same set in any order share one key.
        val key = candidates.sorted()
        val exact = successful[key]?.takeIf { it in candidates }
        val preferred = exact ?: run {
            // The last match is the most recently recorded endpoint that fits any candidate.
            val known = endpoints.keys.lastOrNull { saved -> candidates.any { endpoint(it) == saved } }
            known?.let { saved -> candidates.firstOrNull { endpoint(it) == saved } } ?: return candidates
        }
        return listOf(preferred) + candidates.filter { it != preferred }
    }

    @Synchronized
    fun record(candidates: List<String>, url: String) {
        if (url !in candidates) return
        successful[candidates.sorted()] = url
        val endpoint = endpoint(url)
        endpoints.remove(endpoint)
        endpoints[endpoint] = true
    }
}
