/*
 * Tests RecentCards. Opened movie and series cards come back newest first and once each, in a
 * separate list for each server and username pair stored under "satmid_session". The second test
 * stores an id with no saved row and checks that loading recovers it from CatalogStubServer.
 * Stored rows are passed to the callback before the catalog is asked.
 */
package com.example.satmid.IPTV

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.CatalogStubServer

@RunWith(RobolectricTestRunner::class)
class RecentCardsTest {
    /**
     * One application context for both tests; account rewrites its session preferences between
     * steps.
     */
    private val context = RuntimeEnvironment.getApplication()

    /** Saves the account refreshActivation would save in "satmid_session". */
    private fun account(server: String, user: String) =
        context.getSharedPreferences("satmid_session", Context.MODE_PRIVATE).edit()
            .putString(SESSION_SERVER_URL, server).putString(SESSION_USERNAME, user).commit()

    @Test
    fun openedCardsComeBackMostRecentFirstOncePerAccount() {
        account("http://a", "anna")
        RecentCards.saveMovie(context, MovieItem(1, "Un", "mkv", "p1", 5L, 7.5))
        RecentCards.saveMovie(context, MovieItem(2, "Deux", "mp4", "p2"))
        // Saving movie 1 again moves it back to the front instead of adding a second copy.
        RecentCards.saveMovie(context, MovieItem(1, "Un", "mkv", "p1", 5L, 7.5))
        RecentCards.saveSeries(context, SeriesItem(9, "Neuf", "p9", 3L, 6.0))
        assertEquals(listOf(MovieItem(1, "Un", "mkv", "p1", 5L, 7.5), MovieItem(2, "Deux", "mp4", "p2")), RecentCards.movies(context))
        assertEquals(listOf(SeriesItem(9, "Neuf", "p9", 3L, 6.0)), RecentCards.series(context))

        // Same server, another user: the list starts empty.
        account("http://a", "bob")
        assertEquals(emptyList<MovieItem>(), RecentCards.movies(context))
        RecentCards.saveMovie(context, MovieItem(3, "Trois", "ts", ""))
        assertEquals(listOf(3), RecentCards.movies(context).map { it.id })
        // Same user, another server: also a separate, empty list.
        account("http://b", "anna")
        assertEquals(emptyList<SeriesItem>(), RecentCards.series(context))
        // Back on the first account its list is still 1 then 2.
        account("http://a", "anna")
        assertEquals(listOf(1, 2), RecentCards.movies(context).map { it.id })
    }

    @Test
    fun loadRecoversCardsWithoutSavedRowsFromTheCatalog() {
        CatalogStubServer().use { server ->
            useCatalog(server)
            account(server.baseUrl, server.username)
            RecentCards.saveMovie(context, MovieItem(201, "Inception (2010)", "mkv", ""))
            // Records the id alone, as if a card had been opened without its row.
            saveRecentId(context, "movie", 202) // an id whose row was never stored
            val shown = mutableListOf<List<Int>>()
            // The callback first gets the cards whose rows are stored, here only 201, before the
            // catalog fills in the rest.
            val movies = await { RecentCards.loadMovies(context, server.username, server.password) { shown += it.map(MovieItem::id) } }
            assertEquals(listOf(listOf(201)), shown)
            // The result keeps recent order, 202 before 201, with 202's name from the catalog, and
            // the recovered row is stored as well.
            assertEquals(listOf(202 to "The Matrix (1999)", 201 to "Inception (2010)"), movies.map { it.id to it.name })
            assertEquals(listOf(202, 201), RecentCards.movies(context).map { it.id })
            saveRecentId(context, "series", 302)
            saveRecentId(context, "series", 999) // in no catalog: left out
            // No series row is stored, so the callback never runs and shown keeps one entry; 999
            // is dropped.
            val series = await { RecentCards.loadSeries(context, server.username, server.password) { shown += listOf(-1) } }
            assertEquals(listOf(302), series.map { it.id })
            assertEquals(1, shown.size)
        }
    }
}
