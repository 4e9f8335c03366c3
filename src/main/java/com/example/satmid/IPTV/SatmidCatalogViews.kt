package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState
import java.util.Locale

/**
 * The rows shown for a search and a sort. An indexed list answers with its own view; any other list
 * is filtered by name (ignoring case, the query trimmed as the view trims it) and handed to
 * [sortItems].
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> satmidVisibleCatalog(
    items: List<T>,
    query: String,
    sortMode: CatalogSortMode,
    itemName: (T) -> String,
    sortItems: (List<T>, CatalogSortMode) -> List<T>
): List<T> {
    if (items is SatmidIndexedList<*>) return (items as SatmidIndexedList<T>).view(query, sortMode)
    val term = query.trim()
    val matching = if (term.isEmpty()) items else items.filter { itemName(it).contains(term, ignoreCase = true) }
    return sortItems(matching, sortMode)
}

/**
 * The orders of SatmidIndexedList for each mode. The sort is stable, so ties keep the list's order
 * as the index keeps its row order.
 */
private fun <T> sortCatalog(
    items: List<T>,
    mode: CatalogSortMode,
    id: (T) -> Int,
    name: (T) -> String,
    added: (T) -> Long,
    rating: (T) -> Double
): List<T> {
    // The index sorts by the name lower-cased in the device locale.
    val sortName = { item: T -> name(item).lowercase(Locale.getDefault()) }
    val order = when (mode) {
        CatalogSortMode.ADDED -> compareByDescending(added).thenByDescending(id)
        CatalogSortMode.NUMBER -> compareBy(id)
        CatalogSortMode.RATING -> compareByDescending(rating).thenBy(sortName)
        CatalogSortMode.AZ -> compareBy(sortName)
        CatalogSortMode.ZA -> compareByDescending(sortName)
    }
    return items.sortedWith(order)
}

/** Movies in the order of [mode]. */
internal fun sortMovies(items: List<MovieItem>, mode: CatalogSortMode): List<MovieItem> =
    sortCatalog(items, mode, MovieItem::id, MovieItem::name, MovieItem::added, MovieItem::rating)

/** Series in the order of [mode]. */
internal fun sortSeries(items: List<SeriesItem>, mode: CatalogSortMode): List<SeriesItem> =
    sortCatalog(items, mode, SeriesItem::id, SeriesItem::name, SeriesItem::added, SeriesItem::rating)

/**
 * The rows of [source] whose id is in [ids], in the source's order. An indexed list answers with
 * its own selection.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> satmidSelectIds(source: List<T>, ids: Set<Int>, id: (T) -> Int): List<T> =
    if (source is SatmidIndexedList<*>) (source as SatmidIndexedList<T>).select(ids) else source.filter { id(it) in ids }

/**
 * The position of the row with [id], or -1. An indexed list looks it up in its index.
 */
internal fun <T> List<T>.satmidIndexOfId(id: Int, idOf: (T) -> Int): Int =
    if (this is SatmidIndexedList<*>) indexOfId(id) else indexOfFirst { idOf(it) == id }

/**
 * Page 2 warms an indexed channel list around index 128; other lists are skipped.
 */
internal fun loadChannelPage(page: Int, visibleChannels: MutableState<List<LiveChannel>>) {
    (visibleChannels.value as? SatmidIndexedList<*>)?.warmAround(page * 64)
}

/**
 * The channels of [cat] for the live side panel. An empty [categories] is filled first, from memory
 * or else from the server. The channels come from memory, or else from the server and are then
 * remembered when there are any.
 */
internal suspend fun satmidLiveSidePanelLoadCategory(
    username: String,
    password: String,
    categories: MutableState<List<Category>>,
    cat: Category
): List<LiveChannel> {
    if (categories.value.isEmpty()) {
        categories.value = SatmidCatalogMemory.liveCategories.ifEmpty { getCategories(username, password, CategoryType.LIVE) }
    }
    SatmidCatalogMemory.liveChannelsByCategory[cat.id]?.let { return it }
    return getLiveChannels(username, password, cat.id).also { channels ->
        if (channels.isNotEmpty()) SatmidCatalogMemory.liveChannelsByCategory[cat.id] = channels
    }
}
