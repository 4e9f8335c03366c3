/*
 * Checks SatmidIndexedList, the list type that getAllMovies returns: its default order, the views
 * built per query and sort mode, category lookup, selection by an id set and position lookup by
 * id. The second test checks that a loaded index is reused until the raw download is newer than
 * its .idx5 file. It also checks that the rebuilt list reads items through pages, and that failing
 * background loads of neighbour pages are dropped without reaching the uncaught-exception handler.
 */
package com.example.satmid.IPTV

import java.io.File
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CatalogStubServer

@RunWith(RobolectricTestRunner::class)
class CatalogIndexTest {
    private fun List<MovieItem>.ids() = map { it.id }

    @Test
    fun indexedMoviesSearchSortSelectAndFind() {
        CatalogStubServer().use { server ->
            useCatalog(server)
            // The cast fails if the loader returns any other list type.
            val movies = await { getAllMovies(server.username, server.password) } as SatmidIndexedList<MovieItem>
            // The default order equals the ADDED order used in the browsing test.
            assertEquals(listOf(204, 201, 203, 202), movies.ids())
            val intouchables = movies[0]
            assertEquals(MovieItem(204, "Intouchables (2011)", "mp4", "${server.baseUrl}/images/intouchables.jpg", 1700000400, 0.0), intouchables)
            assertEquals(listOf(8.8, 8.7, 8.3), listOf(201, 202, 203).map { id -> movies.first { it.id == id }.rating })
            assertEquals(listOf(201, 202, 203, 204), movies.view("", CatalogSortMode.NUMBER).ids())
            // Highest rating comes first: 201 at 8.8, 202 at 8.7, 203 at 8.3, then 204 at 0.0.
            assertEquals(listOf(201, 202, 203, 204), movies.view("", CatalogSortMode.RATING).ids())
            assertEquals(listOf(203, 201, 204, 202), movies.view("", CatalogSortMode.AZ).ids())
            assertEquals(listOf(202, 204, 201, 203), movies.view("", CatalogSortMode.ZA).ids())
            // The query is trimmed and matched ignoring case, and the result keeps the ADDED
            // order.
            assertEquals(listOf(204, 201), movies.view(" IN ", CatalogSortMode.ADDED).ids())
            assertEquals(listOf(201, 204), movies.view("in", CatalogSortMode.AZ).ids())
            // A blank query with ADDED returns the list itself.
            assertSame(movies, movies.view("  ", CatalogSortMode.ADDED))
            // A trailing space changes nothing, and the two calls return the same instance, so an
            // equal trimmed query and mode reuse the view.
            assertSame(movies.view("in", CatalogSortMode.AZ), movies.view("in ", CatalogSortMode.AZ))
            assertEquals(listOf(201, 202), movies.category("10")!!.ids())
            // An unknown category gives null, not an empty list.
            assertNull(movies.category("99"))
            assertEquals(listOf(201, 202), await { getMovies(server.username, server.password, "10") }.ids())
            // The result follows list order, not set order, and ids absent from the list are
            // ignored.
            assertEquals(listOf(204, 202), movies.select(setOf(202, 204, 999)).ids())
            // On a view, only ids inside that view are kept: the query filters out 202.
            assertEquals(listOf(204), movies.view("in", CatalogSortMode.ADDED).select(setOf(202, 204)).ids())
            assertTrue(movies.select(emptySet()).isEmpty())
            assertEquals(2, movies.indexOfId(203))
            // Positions are relative to the list or view asked: 203 is third by default but first
            // under AZ.
            assertEquals(0, movies.view("", CatalogSortMode.AZ).indexOfId(203))
            assertEquals(-1, movies.indexOfId(999))
            assertEquals(-1, movies.indexOfId(null))
            assertEquals(2, movies.satmidIndexOfId(203) { it.id })
            // The generic helper returns ids in the view's ZA order, not in the set's order.
            assertEquals(listOf(202, 204), satmidSelectIds(movies.view("", CatalogSortMode.ZA), setOf(204, 202)) { it.id }.ids())
        }
    }

    @Test
    fun indexReusedUntilTheRawFileChangesThenPagedInWindows() {
        CatalogStubServer().use { server ->
            useCatalog(server)
            val first = await { getAllMovies(server.username, server.password) }
            // Nothing changed on disk, so the very same list instance comes back.
            assertSame(first, await { getAllMovies(server.username, server.password) })
            // The raw copy is rewritten (still fresh) with 150 movies: the index is built again.
            val raw = downloadedCatalogFiles().single()
            raw.writeText((1..150).joinToString(",", "[", "]") { """{"stream_id":$it,"name":"Film %03d","added":$it,"rating":"${it % 3}"}""".format(it) })
            // The raw file stays within the freshness limit, so nothing is downloaded, but it is
            // newer than the index file backdated below, which forces a rebuild.
            raw.setLastModified(System.currentTimeMillis() - 1_000)
            val index = File(raw.parentFile, "${raw.name}.idx5")
            index.setLastModified(System.currentTimeMillis() - 60_000)
            val movies = await { getAllMovies(server.username, server.password) }
            assertNotSame(first, movies)
            // Because added equals the id, the default order runs from 150 down to 1.
            assertEquals((150 downTo 1).toList(), movies.ids())
            // Position 64 holds id 86 (150 minus 64). Its rating string "2" (86 mod 3) reads as
            // 2.0, and the name is zero-padded.
            assertEquals(MovieItem(86, "Film 086", "mp4", "", 86, 2.0), movies[64])
            val numbered = (movies as SatmidIndexedList<MovieItem>).view("FILM 1", CatalogSortMode.NUMBER)
            // The query matches ignoring case and fits only the names Film 100 to Film 150, which
            // is 51 items, so id 150 sits at position 50.
            assertEquals((100..150).toList(), numbered.ids())
            assertEquals(50, numbered.indexOfId(150))
            // Ties within rating 2.0 come in ascending id order: 2, 5, 8.
            assertEquals(listOf(2, 5, 8), movies.view("", CatalogSortMode.RATING).take(3).ids())
            // Both loads used one download; the rewritten file was indexed without asking the
            // server.
            assertEquals(1, server.requests("get_vod_streams"))
            // Neighbour pages that fail to load in the background (the index file is gone) are
            // dropped, and no error reaches the thread.
            val uncaught = mutableListOf<Throwable>()
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            // Captures errors from any thread, so a failure on a background worker would show up
            // in uncaught; the previous handler is restored in finally.
            Thread.setDefaultUncaughtExceptionHandler { _, error -> synchronized(uncaught) { uncaught += error } }
            try {
                // Emptying the page cache makes page(0) load from the index file.
                SatmidCatalogPages.clear()
                movies.page(0)
                index.delete()
                // Position 0 is read from the page that is already loaded, so deleting the index
                // does not affect it.
                assertEquals(150, movies[0].id)
                // Waits for every child job of the workers' scope, so any failing neighbour load
                // has finished before uncaught is checked.
                runBlocking { SatmidIndexWorkers.scope.coroutineContext.job.children.toList().joinAll() }
            } finally {
                Thread.setDefaultUncaughtExceptionHandler(previous)
            }
            assertEquals(emptyList<Throwable>(), uncaught)
        }
    }
}
