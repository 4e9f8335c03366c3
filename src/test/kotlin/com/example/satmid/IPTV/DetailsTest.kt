/*
 * Checks getMovieDetails, getSeriesDetails and the background prefetch of details for visible
 * items. Details are requested with failover across servers, mapped into MovieDetails and
 * SeriesDetails, and answered again without a new request. An empty info section falls back to the
 * list item's values, and an unknown id is refused on every call. The prefetch functions take a
 * pair of a flag and the first visible index. A true flag or a television device fetches nothing;
 * otherwise details from that index on land in SatmidCatalogMemory.
 */
package com.example.satmid.IPTV

import android.content.Context
import android.app.UiModeManager
import android.content.res.Configuration
import androidx.compose.runtime.mutableStateOf
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CatalogStubServer

@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    @Test
    fun detailsAreMappedAndCachedOnDiskAcrossServers() {
        CatalogStubServer().use { dead -> CatalogStubServer().use { live ->
            dead.refusing = true
            useCatalog(dead, live)
            val (u, p) = live.username to live.password
            val base = live.baseUrl
            val movies = await { getAllMovies(u, p) }
            val inception = movies.first { it.id == 201 }
            // Pointing SERVER_URL back at the refusing server makes the details request fail over.
            SERVER_URL = dead.baseUrl
            val expected = MovieDetails(201, "Inception (2010)", "mkv", "$base/images/inception.jpg", "$base/images/inception-wide.jpg",
                "Un voleur s'introduit dans les rêves.", "Science-fiction", "2010-07-16", "8.8", "Leonardo DiCaprio, Elliot Page",
                "Christopher Nolan", "stubTrail01", "02:28:00")
            assertEquals(expected, await { getMovieDetails(u, p, inception) })
            assertEquals(base, SERVER_URL)
            // There is one request to each server: first the refused one, then the one that
            // answered.
            assertEquals(1 to 1, dead.requests("get_vod_info") to live.requests("get_vod_info"))
            // Even when starting at the refusing server again, the second call makes no request to
            // either server.
            SERVER_URL = dead.baseUrl
            assertEquals(expected, await { getMovieDetails(u, p, inception) })
            assertEquals(1 to 1, dead.requests("get_vod_info") to live.requests("get_vod_info"))
            // A movie the server has no info for keeps the list's values.
            val bare = await { getMovieDetails(u, p, movies.first { it.id == 204 }) }
            // The name, extension and poster come from the list item, while the plot and trailer
            // are empty.
            assertEquals(listOf("Intouchables (2011)", "mp4", "$base/images/intouchables.jpg", "", ""), listOf(bare.name, bare.extension, bare.poster, bare.plot, bare.trailer))
            val series = await { getAllSeries(u, p) }
            val breaking = await { getSeriesDetails(u, p, series.first { it.id == 301 }) }
            // The seasons are mapped into SeasonItem entries in order.
            assertEquals(SeriesDetails(301, "Breaking Bad (2008)", "$base/images/breakingbad.jpg", "$base/images/breakingbad-wide.jpg",
                "Un professeur de chimie devient fabricant de drogue.", "Drame", "2008-01-20", "9.5", "Bryan Cranston, Aaron Paul",
                "Vince Gilligan", "stubTrail02", listOf(SeasonItem(1, "Saison 1"), SeasonItem(2, "Saison 2"))), breaking)
            // An unknown id gets no info section: refused, and asked again next time.
            val unknown = MovieItem(999, "Inconnu", "mp4", "")
            val before = live.requests("get_vod_info")
            repeat(2) { assertThrows(IOException::class.java) { await { getMovieDetails(u, p, unknown) } } }
            // Both calls reached the server, so a refused answer is not cached.
            assertEquals(before + 2, live.requests("get_vod_info"))
            assertThrows(IOException::class.java) { await { getSeriesDetails(u, p, SeriesItem(999, "Inconnue", "")) } }
        } }
    }

    @Test
    fun visibleItemsArePrefetchedWhileBrowsing() {
        CatalogStubServer().use { server ->
            useCatalog(server)
            val context = RuntimeEnvironment.getApplication()
            val (u, p) = server.username to server.password
            val movies = mutableStateOf(await { getAllMovies(u, p) })
            val series = mutableStateOf(await { getAllSeries(u, p) })
            // With the flag set to true, nothing is fetched.
            await { prefetchVisibleMovies(true to 0, context, u, p, movies) }
            assertTrue(SatmidCatalogMemory.movieDetailsById.isEmpty())
            // From the third visible movie on (ADDED order: 204, 201, 203, 202).
            await { prefetchVisibleMovies(false to 2, context, u, p, movies) }
            // Fetching runs from index 2 to the end of the four movies, so only 203 and 202 are
            // stored.
            assertEquals(setOf(203, 202), SatmidCatalogMemory.movieDetailsById.keys)
            assertEquals("Un pirate découvre la vraie nature du monde.", SatmidCatalogMemory.movieDetailsById[202]!!.plot)
            // Series in ADDED order: 302, 301.
            await { warmVisibleSeries(context, u, p, series, false to 1) }
            assertEquals(setOf(301), SatmidCatalogMemory.seriesDetailsById.keys)
            await { prefetchSeriesArtwork(context, u, p, series, false to 0) }
            // The artwork prefetch also stored 302's details, seasons included.
            assertEquals(listOf(1, 2), SatmidCatalogMemory.seriesDetailsById[302]!!.seasons.map { it.number })
            // A television device skips the prefetch.
            shadowOf(context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
            SatmidCatalogMemory.movieDetailsById.clear()
            await { prefetchVisibleMovies(false to 0, context, u, p, movies) }
            assertTrue(SatmidCatalogMemory.movieDetailsById.isEmpty())
            // Only the two movies 203 and 202 were ever requested; the call on the television
            // device added none.
            assertEquals(2, server.requests("get_vod_info"))
        }
    }
}
