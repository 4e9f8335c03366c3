/*
 * Builds the shown movie list from the selected category, search text and sort mode.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState

internal fun visibleMovies(
    selectedCategory: MutableState<Category?>,
    movies: MutableState<List<MovieItem>>,
    search: MutableState<String>,
    sortMode: MutableState<CatalogSortMode>
): List<MovieItem> =
    selectedCategory.value?.takeIf {
        // Only the recent category bypasses satmidVisibleCatalog, so its list keeps stored order
        // and ignores the sort mode.
        it.id == "__movie_recent__"
    }?.let {
        val query = search.value
        movies.value.filter { movie -> movie.name.contains(query, ignoreCase = true) }
    } ?: satmidVisibleCatalog(
        movies.value,
        search.value,
        sortMode.value,
        { it.name },
        ::sortMovies
    )
