package com.example.satmid.IPTV

/** Key of a LazyColumn `items` entry by index. */
private class MyGroupsDialogItemKey(
    private val key:   (Category) -> Any,
    private val items: List<Category>,
) : (Int) -> Any {
    /**
     * The caller's key must give distinct values for distinct categories, since LazyColumn keys
     * must be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
