/*
 * Maps a list index to the key computed from that list's item.
 */
package com.example.satmid.IPTV

class IndexedItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
