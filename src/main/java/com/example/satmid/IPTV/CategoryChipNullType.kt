package com.example.satmid.IPTV

// Default content type for lazy list items
object CategoryChipNullType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
