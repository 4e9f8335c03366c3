/*
 * Computes the series shown for the current category, search text and sort mode.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState

fun visibleSeriesList(
    selectedCategory: MutableState<Category?>,
    seriesList: MutableState<List<SeriesItem>>,
    search: MutableState<String>,
    sortMode: MutableState<CatalogSortMode>
): List<SeriesItem> =
    if (selectedCategory.value?.id == "__series_recent__") {
        // The recent-series category keeps its stored order and only filters by name, so the sort
        // mode is ignored.
        seriesList.value.filter { it.name.contains(search.value, ignoreCase = true) }
    } else {
        satmidVisibleCatalog(seriesList.value, search.value, sortMode.value, { it.name }, ::sortSeries)
    }
