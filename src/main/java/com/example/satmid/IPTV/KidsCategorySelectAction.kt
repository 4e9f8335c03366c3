/*
 * Saves the category list's scroll position into KidsMemory, then reports the chosen category to
 * the callback.
 */
package com.example.satmid.IPTV

import androidx.compose.foundation.lazy.LazyListState

class KidsCategorySelectAction(
    private val state: LazyListState,
    private val cat: Category,
    private val onSelect: (Category) -> Unit
) : () -> Unit {
    override fun invoke() {
        KidsMemory.categoryScrollIndex = state.firstVisibleItemIndex
        KidsMemory.categoryScrollOffset = state.firstVisibleItemScrollOffset

        // Picking a different category resets the channel scroll to the top and clears the
        // selected channel, while reselecting the same one keeps them.
        if (KidsMemory.categoryId != cat.id) {
            KidsMemory.categoryId = cat.id
            KidsMemory.channelScrollIndex = 0
            KidsMemory.channelScrollOffset = 0
            KidsMemory.selectedChannelId = -1
        }
        onSelect(cat)
    }
}
