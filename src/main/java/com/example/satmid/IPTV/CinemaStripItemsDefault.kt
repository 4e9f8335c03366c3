package com.example.satmid.IPTV

// Default item key: none.
object CinemaStripItemsDefault : (Any?) -> Nothing? {
    /**
     * The Nothing? return type fits any expected key type, and the result is always null.
     */
    override fun invoke(it: Any?): Nothing? = null
}
