/*
 * Shares pages of rows across threads under one lock, keyed by owner object and page number, and
 * holds at most 96 pages.
 */
package com.example.satmid.IPTV

internal object SatmidCatalogPages {
    private const val MAX_ENTRIES = 96
    /**
     * Access order plus removeEldestEntry drops the least recently used page once a 97th page is
     * added.
     */
    private val entries = object : LinkedHashMap<Pair<Any, Int>, List<*>>(MAX_ENTRIES, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<Any, Int>, List<*>>?): Boolean = size > MAX_ENTRIES
    }

    @Synchronized
    fun <T> get(owner: Any, page: Int): List<T>? = entries[owner to page] as? List<T>

    @Synchronized
    fun put(owner: Any, page: Int, rows: List<*>) { entries[owner to page] = rows }

    @Synchronized
    fun contains(owner: Any, page: Int): Boolean = entries.containsKey(owner to page)

    @Synchronized
    fun clear() = entries.clear()
}
