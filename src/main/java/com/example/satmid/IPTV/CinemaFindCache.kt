/*
 * Memoizes cinemaFindUncached results per account, catalog instance and credit, in one shared LRU
 * map whose reads and writes are synchronized on it.
 */
package com.example.satmid.IPTV

import java.security.MessageDigest

internal object CinemaFindCache {
    // Access-ordered LRU cache holding at most 32 entries
    private val values = object : LinkedHashMap<String, CinemaMatches>(16, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CinemaMatches>?): Boolean {
            return size > 32
        }
    }
    suspend fun find(user: String, pass: String, credit: CinemaCredit): CinemaMatches {
        // Hashes server, user and password joined by NUL, so the key tells accounts apart without
        // holding the raw password.
        val account = MessageDigest.getInstance("SHA-256")
            .digest((SERVER_URL + "\u0000" + user + "\u0000" + pass).toByteArray())
            .joinToString("") { "%02x".format(it) }
        // Identity hashes of the catalog lists mean replacing a list usually gives a new key.
        val key = "$account:${System.identityHashCode(SatmidCatalogMemory.allMovies)}:${System.identityHashCode(SatmidCatalogMemory.allSeries)}:${credit.kind}:${credit.id}"
        synchronized(values) { values[key]?.let { return it } }
        // Empty results are not stored, so a later call retries.
        return cinemaFindUncached(user, pass, credit).also { if (it.movies.isNotEmpty() || it.series.isNotEmpty()) synchronized(values) { values[key] = it } }
    }
}
