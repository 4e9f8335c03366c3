package com.example.satmid.IPTV

object CategoryChipNullTypeB : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
