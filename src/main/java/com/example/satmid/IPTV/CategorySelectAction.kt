/*
 * Handles a category tap by clearing the search and resetting both the reported and actual grid
 * scroll to the top. It then selects the category and reports its id.
 */
package com.example.satmid.IPTV

import kotlinx.coroutines.launch

class CategorySelectAction(
    private val onScrollPositionChanged: (Int, Int) -> Unit,
    private val categoryChangeScope: kotlinx.coroutines.CoroutineScope,
    private val cat: Category,
    private val onCategoryChanged: (String) -> Unit,
    private val search: androidx.compose.runtime.MutableState<String>,
    private val gridState: androidx.compose.foundation.lazy.grid.LazyGridState,
    private val selectedCategory: androidx.compose.runtime.MutableState<Category?>,
) : () -> Unit {
    override fun invoke() {
        search.value = ""
        onScrollPositionChanged(0, 0)
        // scrollToItem suspends, so it runs in a coroutine and may finish after the lines below.
        categoryChangeScope.launch { gridState.scrollToItem(0, 0) }
        selectedCategory.value = cat
        onCategoryChanged(cat.id)
    }
}
