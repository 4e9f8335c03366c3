/*
 * Key function that ignores its argument and always returns null.
 */
package com.example.satmid.IPTV

object NoItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
