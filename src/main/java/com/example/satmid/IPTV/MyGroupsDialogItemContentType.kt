package com.example.satmid.IPTV

/** Тип содержимого элемента LazyColumn `items` по индексу. */
private class MyGroupsDialogItemContentType(
    private val contentType: (Category) -> Any?,
    private val items: List<Category>,
) : (Int) -> Any? {
    /**
     * Same index lookup as the key; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
