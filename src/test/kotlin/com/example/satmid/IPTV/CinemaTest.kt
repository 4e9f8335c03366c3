/*
 * Checks the cinema features against catalog and cinema stub servers. A credit's movie or series
 * is found in the catalog through CinemaFindCache and CinemaTitleIndex. Actor matching publishes
 * its results into a state, and trailer loading either starts a video viewer or sets an error
 * message. extractYoutubeVideoId is checked last. Credits are built with only the id, kind, title
 * and original title set.
 */
package com.example.satmid.IPTV

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.coroutineScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CatalogStubServer
import stubs.CinemaStubServer

@RunWith(RobolectricTestRunner::class)
class CinemaTest {
    private fun credit(kind: String, title: String, original: String = "", id: Int = 1) =
        CinemaCredit(id, kind, title, original, "", "", "", "", 0.0)

    @Test
    fun aCreditFindsItsMovieOrSeriesInTheCatalog() = CatalogStubServer().use { server ->
        useCatalog(server)
        fun find(credit: CinemaCredit) = await { CinemaFindCache.find(server.username, server.password, credit) }
            .let { it.movies.map(MovieItem::id) to it.series.map(SeriesItem::id) }
        // The kind picks the list that is searched: the same title as a tv credit finds nothing.
        assertEquals(listOf(201) to emptyList<Int>(), find(credit("movie", "Inception", id = 27205)))
        assertEquals(emptyList<Int>() to listOf(302), find(credit("tv", "Kaamelott", id = 2002)))
        // The title alone finds nothing; the original title finds 203.
        assertEquals(listOf(203) to emptyList<Int>(), find(credit("movie", "Le Fabuleux Destin d'Amélie Poulain", "Amelie", 194)))
        assertEquals(emptyList<Int>() to emptyList<Int>(), find(credit("tv", "Inception", id = 27205)))
    }

    @Test
    fun titlesMatchExactlyOrAsWholeWordsOfFiveCharactersOrMore() {
        // Ids 1 to 6 follow the list order.
        val catalog = listOf("Matrix (1999)", "The Matrix Reloaded (2003)", "Thematrix", "Up (2009)", "Up and Away", "Cars 2 (2011)")
            .mapIndexed { index, name -> MovieItem(index + 1, name, "mp4", "") }
        fun find(title: String, original: String = "") =
            await { CinemaTitleIndex.find(catalog, credit("movie", title, original), { it.id }, { it.name }) }.map { it.id }
        // Only id 1 is returned, whose title equals the query apart from the year, even though id
        // 2's title holds the query as a whole word.
        assertEquals(listOf(1), find("Matrix"))
        // No title equals this query; id 2 holds it as whole words, while id 3 holds the same
        // letters without a word break.
        assertEquals(listOf(2), find("The Matrix"))
        // The two-letter query matches only the equal title, not id 5, which begins with it.
        assertEquals(listOf(4), find("Up"))
        // The four-letter query finds nothing, not even id 6.
        assertEquals(emptyList<Int>(), find("Cars"))
        // Both the title and the original title are searched, giving one match from each.
        assertEquals(listOf(1, 4), find("Up (2009)", "Matrix"))
    }

    @Test
    fun anActorsCreditsGiveMoviesAndSeriesPublishedAsFound() = CatalogStubServer().use { server ->
        useCatalog(server)
        val found = mutableStateOf(CinemaMatches(emptyList(), emptyList()))
        val credits = listOf(credit("movie", "Intouchables"), credit("tv", "Breaking Bad"), credit("movie", "Inception"),
            credit("tv", "Inconnue"), credit("movie", "Amélie"))
        val result = await {
            // cinemaActorMatches is private to its file, so it is reached by name through
            // callPrivate.
            coroutineScope { callPrivate("CinemaActorMatchesKt", "cinemaActorMatches", this, credits, server.username, server.password, found) }
        } as CinemaMatches
        // Ids are sorted before comparing, so only the set is checked; the two credits with no
        // catalog entry drop out.
        assertEquals(listOf(201, 203, 204), result.movies.map { it.id }.sorted())
        assertEquals(listOf(301), result.series.map { it.id })
        // The state ends up holding the same matches as the return value.
        assertEquals(result, found.value)
    }

    @Test
    fun aCreditsTrailerOpensInTheVideoViewerOrTheUserIsTold() = CinemaStubServer().use { cinema ->
        CinemaApi.baseUrl = cinema.baseUrl
        SatmidTrailerResolver.watchUrl = cinema.watchUrl("")
        val app = RuntimeEnvironment.getApplication()
        val busy = mutableStateOf(false)
        // Starts non-empty so that a successful load visibly clears it.
        val error = mutableStateOf("x")
        fun load(kind: String, id: Int) = await {
            callPrivate("CinemaCreditTrailerLoadKt", "cinemaCreditTrailerLoad", credit(kind, "Intouchables", id = id), app, busy, error)
        }
        load("movie", 1001)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("${cinema.baseUrl}/media/iNtOuChAbL1-360.mp4" to "video/*", intent.dataString to intent.type)
        assertEquals("Intouchables", intent.getStringExtra(Intent.EXTRA_TITLE))
        // Android requires this flag when an activity is started from a non-activity context, such
        // as the application passed in here.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        assertEquals(false to "", busy.value to error.value)
        load("tv", 2002)
        // Another credit ends with a message and no activity, and busy is reset.
        assertEquals(false to "Aucune bande-annonce disponible en français.", busy.value to error.value)
        load("tv", 404)
        // A credit the stub does not know gets a different message.
        assertEquals(false to "Bande-annonce indisponible.", busy.value to error.value)
        // Neither failed load started an activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun youtubeVideoIdsAreReadFromIdsAndLinksOnly() {
        // Accepted forms: a bare id, a watch link with v not first and with outer spaces, a
        // short-host link without a scheme, a shorts path, and an embed path on the no-cookie
        // host.
        listOf("iNtOuChAbL1", " https://www.youtube.com/watch?feature=x&v=iNtOuChAbL1 ", "youtu.be/iNtOuChAbL1",
            "https://m.youtube.com/shorts/iNtOuChAbL1", "https://www.youtube-nocookie.com/embed/iNtOuChAbL1")
            .forEach { assertEquals(it, "iNtOuChAbL1", extractYoutubeVideoId(it)) }
        // Rejected forms: another host, a v value much shorter than the id, an ftp scheme, and
        // plain text.
        listOf("https://vimeo.com/iNtOuChAbL1", "https://www.youtube.com/watch?v=court", "ftp://youtu.be/iNtOuChAbL1", "bande annonce")
            .forEach { assertNull(it, extractYoutubeVideoId(it)) }
    }
}
