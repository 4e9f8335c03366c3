/*
 * Picks the movies to show. The recent-movies category gets only a case-insensitive name filter in
 * list order, while other selections go through the shared catalog search and sort.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState

private fun filteredMovies(
    selectedCategoryState: MutableState<Category?>,
    moviesState: MutableState<List<MovieItem>>,
    searchState: MutableState<String>,
    sortModeState: MutableState<CatalogSortMode>
): List<MovieItem> {
    val selected = selectedCategoryState.value
    // A null selection fails this id check and takes the catalog path. An empty search string
    // matches every name.
    return if (selected?.id == "__movie_recent__") {
        moviesState.value.filter { it.name.contains(searchState.value, ignoreCase = true) }
    } else {
        satmidVisibleCatalog(
            items = moviesState.value,
            query = searchState.value,
            sortMode = sortModeState.value,
            itemName = { it.name },
            sortItems = ::sortMovies
        )
    }
}
