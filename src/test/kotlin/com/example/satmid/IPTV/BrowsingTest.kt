/*
 * Checks the functions that turn a catalog list, a selected category, a query and a sort mode into
 * the list shown while browsing, and the action run when a category chip is picked. The first test
 * requires identical ids whether the input is the indexed list the loaders return or a plain copy
 * made with toList(), then pins a few exact orders. The second shows that a recent category keeps
 * its input order under any mode while the query still filters. The third records the chip
 * action's callbacks in the order they fire.
 */
package com.example.satmid.IPTV

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CatalogStubServer

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {
    /**
     * Wraps a value in Compose state, since the visible-list functions read their inputs from
     * state holders.
     */
    private fun <T> state(value: T) = mutableStateOf(value)

    @Test
    fun searchAndSortAgreeOnIndexedAndPlainLists() {
        CatalogStubServer().use { server ->
            useCatalog(server)
            val movies = await { getAllMovies(server.username, server.password) }
            val series = await { getAllSeries(server.username, server.password) }
            val channels = await { getAllLiveChannels(server.username, server.password) }
            // No category is selected (null), and only ids are returned so that lists of different
            // classes compare by content.
            fun movieIds(list: List<MovieItem>, query: String, mode: CatalogSortMode) = visibleMovies(state(null), state(list), state(query), state(mode)).map { it.id }
            // Each call also asserts that seriesVisibleList and visibleSeriesList give the same
            // ids for the same inputs, so every series check covers both functions.
            fun seriesIds(list: List<SeriesItem>, query: String, mode: CatalogSortMode) =
                seriesVisibleList(state(null), state(list), state(query), state(mode)).map { it.id }
                    .also { assertEquals(it, visibleSeriesList(state(null), state(list), state(query), state(mode)).map { item -> item.id }) }
            // The queries are empty, padded in mixed case, a plain substring and one that matches
            // nothing, and each runs under every sort mode.
            for (mode in CatalogSortMode.values()) for (query in listOf("", " IN ", "kaa", "zz")) {
                assertEquals("$mode '$query'", movieIds(movies, query, mode), movieIds(movies.toList(), query, mode))
                assertEquals("$mode '$query'", seriesIds(series, query, mode), seriesIds(series.toList(), query, mode))
            }
            assertEquals(listOf(201, 204), movieIds(movies.toList(), "in", CatalogSortMode.AZ))
            assertEquals(listOf(204, 201, 203, 202), movieIds(movies.toList(), "", CatalogSortMode.ADDED))
            // ZA gives the exact reverse of the AZ order 203, 201, 204, 202 that the index test
            // pins.
            assertEquals(listOf(202, 204, 201, 203), movieIds(movies.toList(), "", CatalogSortMode.ZA))
            assertEquals(listOf(302, 301), seriesIds(series.toList(), "", CatalogSortMode.ADDED))
            assertEquals(listOf(301, 302), seriesIds(series.toList(), "", CatalogSortMode.RATING))
            // A blank query hands back the same list instance, not a filtered copy.
            assertSame(channels, visibleChannelsSearch(state(" "), state(channels)))
            for (list in listOf(channels, channels.toList())) {
                assertEquals(listOf(101, 102, 103, 104), visibleChannelsSearch(state("Bein"), state(list)).map { it.id })
            }
        }
    }

    @Test
    fun recentCategoryKeepsItsOrder() {
        val movies = listOf(MovieItem(2, "Zorro", "mp4", "", 1), MovieItem(9, "Alien", "mp4", "", 3), MovieItem(4, "Zulu", "mp4", "", 2))
        val recentMovies = state<Category?>(Category("__movie_recent__", "Récents"))
        // Under AZ item 9 would sort first by name, yet the recent category keeps the input order
        // 2, 9, 4.
        assertEquals(listOf(2, 9, 4), visibleMovies(recentMovies, state(movies), state(""), state(CatalogSortMode.AZ)).map { it.id })
        assertEquals(listOf(2, 4), visibleMovies(recentMovies, state(movies), state("Z"), state(CatalogSortMode.AZ)).map { it.id })
        val series = listOf(SeriesItem(5, "Lost", "", 1), SeriesItem(3, "Dark", "", 2), SeriesItem(7, "Lupin", "", 3))
        val recentSeries = state<Category?>(Category("__series_recent__", "Récents"))
        for (visible in listOf(::seriesVisibleList, ::visibleSeriesList)) {
            assertEquals(listOf(5, 3, 7), visible(recentSeries, state(series), state(""), state(CatalogSortMode.ZA)).map { it.id })
            // The lowercase query keeps 5 and 7, whose names hold only a capital L, so matching
            // ignores case, and the order stays as given.
            assertEquals(listOf(5, 7), visible(recentSeries, state(series), state("l"), state(CatalogSortMode.ADDED)).map { it.id })
        }
    }

    @Test
    fun categoryChipClearsTheSearch() {
        val search = state("matrix")
        val selected = state<Category?>(null)
        val grid = LazyGridState()
        val calls = mutableListOf<String>()
        val action = Category("10", "FR| ACTION")
        // Outside a composition the grid's scroll never ends: the scope is only cancelled after.
        val scope = CoroutineScope(Job())
        // The recorded calls show that the grid scroll to index 0, offset 0, happens before the
        // category callback receives id 10.
        CategorySelectAction({ index, offset -> calls += "scroll $index $offset" }, scope, action, { calls += "category $it" }, search, grid, selected).invoke()
        scope.cancel()
        assertEquals("", search.value)
        assertEquals(action, selected.value)
        assertEquals(listOf("scroll 0 0", "category 10"), calls)
    }
}
