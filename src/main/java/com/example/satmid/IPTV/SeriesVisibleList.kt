package com.example.satmid.IPTV

fun seriesVisibleList(
    selectedCategory: androidx.compose.runtime.MutableState<Category?>,
    seriesList: androidx.compose.runtime.MutableState<List<SeriesItem>>,
    search: androidx.compose.runtime.MutableState<String>,
    sortMode: androidx.compose.runtime.MutableState<CatalogSortMode>,
): List<SeriesItem> {
    val cat = selectedCategory.value
    // The recent category keeps its own order and is only filtered by the search text
    return if (cat?.id == "__series_recent__") {
        // An empty search matches every name, because contains("") is always true, so the recent
        // list then shows in full.
        seriesList.value.filter { it.name.contains(search.value, ignoreCase = true) }
    } else {
        satmidVisibleCatalog(seriesList.value, search.value, sortMode.value, { it.name }, ::sortSeries)
    }
}
