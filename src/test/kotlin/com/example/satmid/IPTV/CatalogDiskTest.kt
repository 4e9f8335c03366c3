/*
 * Checks the catalog download path through SatmidCatalogDisk. A refusing server is passed over and
 * SERVER_URL moves to the one that answered. A copy under six hours old is reused without any
 * request, an aged copy is served only when no server answers, and a truncated JSON answer never
 * replaces it. downloadedCatalogFiles reaches the private folder by reflection, and ageCatalog
 * backdates its files past the freshness limit. The last two tests cover the order of the failover
 * candidates built for a URL and how readSatmidScalar turns any JSON value into text.
 */
package com.example.satmid.IPTV

import android.util.JsonReader
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CatalogStubServer

/** The downloaded catalog files (SatmidCatalogDisk keeps its folder private). */
internal fun downloadedCatalogFiles(): List<File> {
    // Reads the field named directory by reflection, so renaming that field breaks every test
    // using this helper. If listFiles() returns null, as it does for a missing folder, the helper
    // throws. Only .json files count, which leaves out the .idx5 index files kept beside them.
    val field = SatmidCatalogDisk::class.java.getDeclaredField("directory").apply { isAccessible = true }
    return (field.get(SatmidCatalogDisk) as File).listFiles()!!.filter { it.extension == "json" }
}

/** Makes every downloaded copy older than the 6 h freshness limit. */
private fun ageCatalog() = downloadedCatalogFiles().forEach { it.setLastModified(System.currentTimeMillis() - 7 * 3_600_000L) }

@RunWith(RobolectricTestRunner::class)
class CatalogDiskTest {
    private fun CatalogStubServer.movieCategories() = await { getCategories(username, password, CategoryType.MOVIE) }

    @Test
    fun deadServerIsPassedOverAndTheFreshCopyIsReused() {
        CatalogStubServer().use { dead -> CatalogStubServer().use { live ->
            dead.refusing = true
            // The refusing server is passed first, so the first read has to fail over.
            useCatalog(dead, live)
            assertEquals(listOf(Category("10", "FR| ACTION"), Category("11", "FR| COMÉDIE")), live.movieCategories())
            assertEquals(live.baseUrl, SERVER_URL)
            val movies = await { getAllMovies(live.username, live.password) }
            assertEquals(listOf("Intouchables (2011)", "Inception (2010)", "Amélie (2001)", "The Matrix (1999)"), movies.map { it.name })
            assertEquals(1, dead.requests("get_vod_categories"))
            live.movieCategories()
            await { getAllMovies(live.username, live.password) }
            // The repeated reads add no request anywhere, because both answers come from the fresh
            // copies.
            assertEquals(1, live.requests("get_vod_categories"))
            assertEquals(1, live.requests("get_vod_streams"))
            assertEquals(1, dead.requests("get_vod_categories"))
        } }
    }

    @Test
    fun everyServerRefusingFallsBackToTheOldCopyElseFails() {
        CatalogStubServer().use { server ->
            useCatalog(server)
            val categories = server.movieCategories()
            ageCatalog()
            server.refusing = true
            // The aged copy is served once the only server refuses; the request count of 2 is the
            // first download plus the refused retry.
            assertEquals(categories, server.movieCategories())
            assertEquals(2, server.requests("get_vod_categories"))
            useCatalog(server)
            // After useCatalog runs again the old copy is no longer served, and with the server
            // still refusing, the read throws.
            assertThrows(IOException::class.java) { server.movieCategories() }
        }
    }

    @Test
    fun brokenAnswerNeverReplacesTheCachedCopy() {
        val asked = AtomicInteger()
        val broken = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                asked.incrementAndGet()
                // A JSON array cut off mid-object is sent with status 200 and its exact length, so
                // the transfer succeeds and only parsing fails.
                val body = """[{"category_id":"66","category_name":"cut""".toByteArray()
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
        try {
            CatalogStubServer().use { server ->
                useCatalog(server)
                ACTIVE_SERVER_URLS = listOf("http://127.0.0.1:${broken.address.port}", server.baseUrl)
                SERVER_URL = ACTIVE_SERVER_URLS.first()
                // The broken server is tried first and its answer rejected; the stub's two
                // categories are kept and SERVER_URL moves to the stub.
                val categories = server.movieCategories()
                assertEquals(2, categories.size)
                assertEquals(server.baseUrl, SERVER_URL)
                ageCatalog()
                server.refusing = true
                // Moving SERVER_URL back makes the broken server the first one tried again.
                SERVER_URL = ACTIVE_SERVER_URLS.first()
                assertEquals(categories, server.movieCategories())
                // The broken server was asked once per read, and its second answer did not replace
                // the aged copy.
                assertEquals(2, asked.get())
            }
        } finally {
            broken.stop(0)
        }
    }

    @Test
    fun failoverCandidatesStartWithTheCurrentServer() {
        ACTIVE_SERVER_URLS = listOf("http://a.invalid:8080/", " b.invalid ", "http://c.invalid")
        SERVER_URL = "http://b.invalid"
        // The current server comes first, then the others in list order. Entries are trimmed, get
        // a scheme if bare and lose a trailing slash. The host matches regardless of case, and the
        // path and query are carried over.
        assertEquals(
            listOf("http://b.invalid" to "http://b.invalid/p.php?x=1", "http://a.invalid:8080" to "http://a.invalid:8080/p.php?x=1", "http://c.invalid" to "http://c.invalid/p.php?x=1"),
            buildApiFailoverCandidates("HTTP://A.invalid:8080/p.php?x=1"),
        )
        // A host that is not in the list gives a single pair with a null base and the URL
        // unchanged; c.invalid.example does not match c.invalid.
        assertEquals(listOf(null to "http://c.invalid.example/p"), buildApiFailoverCandidates("http://c.invalid.example/p"))
        assertEquals(listOf(null to "http://d.invalid/p"), buildApiFailoverCandidates("http://d.invalid/p"))
    }

    @Test
    fun scalarsReadAsText() {
        val reader = JsonReader(StringReader("""[" x ", 8.70, true, null, {"a": [1]}, [2, 3], 4]"""))
        reader.beginArray()
        // Each call consumes one whole value. Strings keep their spaces and numbers keep their
        // text as written, so 8.70 stays 8.70. Null, objects and arrays give an empty string, and
        // the next read lands on 4.
        assertEquals(listOf(" x ", "8.70", "true", "", "", "", "4"), List(7) { readSatmidScalar(reader) })
        reader.endArray()
    }
}
