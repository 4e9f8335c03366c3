/*
 * Maps a list index to the content type of that item.
 */
package com.example.satmid.IPTV

class CategoryChipContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
