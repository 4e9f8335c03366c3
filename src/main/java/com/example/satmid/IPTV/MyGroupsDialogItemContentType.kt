package com.example.satmid.IPTV

/** Content type of a LazyColumn `items` entry by index. */
private class MyGroupsDialogItemContentType(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>,
) : (Int) -> Any? {
    /**
     * Same index lookup as the key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
