package com.example.satmid.IPTV

/** `{ null }` — the default contentType for `items`. */
private object MyGroupsDialogNullKey : (Any) -> Any? {
    /**
     * Every item gets null, so all rows share one content type.
     */
    override fun invoke(it: Any): Any? = null
}
