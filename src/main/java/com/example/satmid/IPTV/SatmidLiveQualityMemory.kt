/*
 * Caches lists of live variants per key and evicts the least recently read or written entry once
 * more than 12 are held. The access order comes from the third LinkedHashMap constructor argument.
 */
package com.example.satmid.IPTV

/**
 * Mémoire LRU (12 entrées au plus) des variantes live, indexée par famille serveur,
 * identifiants, identité de chaîne et région.
 */
internal object SatmidLiveQualityMemory {
    private val entries = object : LinkedHashMap<List<String>, List<SatmidLiveVariant>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<List<String>, List<SatmidLiveVariant>>?): Boolean = size > 12
    }

    /**
     * The region falls back to the category name when the channel name yields a blank one.
     */
    fun key(username: String, password: String, channel: LiveChannel, category: Category?): List<String> = listOf(
        satmidServerFamily(),
        username,
        password,
        satmidLiveIdentity(channel.name),
        satmidLiveRegion(channel.name).ifBlank { satmidLiveRegion(category?.name.orEmpty()) }
    )

    @Synchronized fun get(key: List<String>): List<SatmidLiveVariant>? = entries[key]
    @Synchronized fun put(key: List<String>, value: List<SatmidLiveVariant>) { entries[key] = value }
    @Synchronized fun clear() { entries.clear() }
}
