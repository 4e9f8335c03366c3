/*
 * Renders one category as a filter chip in a lazy list. The chip is selected when its id equals
 * the current selection's id, and nothing is selected while the selection is null. Tapping it runs
 * a CategorySelectAction that shares this chip's state holders.
 */
package com.example.satmid.IPTV

import androidx.compose.ui.text.style.TextOverflow

class CategoryChipItem(
    private val items: List<Category>,
    private val onScrollPositionChanged: (Int, Int) -> Unit,
    private val categoryChangeScope: kotlinx.coroutines.CoroutineScope,
    private val gridState: androidx.compose.foundation.lazy.grid.LazyGridState,
    private val onCategoryChanged: (String) -> Unit,
    private val selectedCategory: androidx.compose.runtime.MutableState<Category?>,
    private val search: androidx.compose.runtime.MutableState<String>,
    private val favoriteIds: androidx.compose.runtime.MutableState<Set<Int>>,
) : @androidx.compose.runtime.Composable (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @androidx.compose.runtime.Composable
    override fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope, index: Int) {
        val cat = items[index]
        val selected = selectedCategory.value?.id == cat.id
        // The handler is rebuilt only when the callbacks, scope, grid state or category change.
        // search and selectedCategory are left out of the keys because the action only writes
        // their values when clicked.
        val onClick = androidx.compose.runtime.remember(
            onScrollPositionChanged,
            categoryChangeScope,
            gridState,
            cat,
            onCategoryChanged
        ) {
            CategorySelectAction(
                onScrollPositionChanged,
                categoryChangeScope,
                cat,
                onCategoryChanged,
                search,
                gridState,
                selectedCategory,
            )
        }
        // Two reserved ids get fixed labels, and the favorites label shows the size of
        // favoriteIds. Any other category shows its own name, cut to one line with an ellipsis.
        androidx.compose.material3.FilterChip(
            selected = selected,
            onClick = onClick,
            label = {
                androidx.compose.material3.Text(
                    when (cat.id) {
                        "__series_favorites__" -> "\u2605 FAVORIS (${favoriteIds.value.size})"
                        "__series_all__" -> "TOUTES LES S\u00c9RIES"
                        else -> cat.name
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        )
    }
}
