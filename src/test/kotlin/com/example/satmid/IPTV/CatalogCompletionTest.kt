/*
 * Drives catalogCompletion against a catalog stub server and checks what it leaves in
 * SatmidCatalogMemory and in a Ref stage holder that starts at "categories". A call returns true
 * and moves the stage to "catalog" when a section's categories and list both load under the
 * session key passed in. A key that no longer equals SatmidCatalogMemory.sessionKey makes it
 * return false without writing memory. A refused download throws IOException, and the stage shows
 * which step failed. The last test runs configurationRefresh against an activation stub and checks
 * that it empties memory and the disk copies and records the activation answer.
 */
package com.example.satmid.IPTV

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ActivationStubServer
import stubs.CatalogStubServer

/** The catalog into memory per section, a stale session discarded, and the configuration refresh. */
@RunWith(RobolectricTestRunner::class)
class CatalogCompletionTest {
    /**
     * Read from a path relative to the working directory when the test class is instantiated; the
     * assertions compare memory with its rows, so it has to hold the rows the catalog stub answers
     * with.
     */
    private val data = JSONObject(File("stubs/servers/catalog.json").readText())

    /** The [fields] of every row of the data file's list [name], joined by '|'. */
    private fun rows(name: String, vararg fields: String) = data.getJSONArray(name).let { list ->
        (0 until list.length()).map { i -> fields.joinToString("|") { list.getJSONObject(i).getString(it) } }
    }

    /** Runs what state writes posted to Compose's main dispatcher before the looper is reset. */
    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A fresh holder is made for each call, because catalogCompletion writes its progress into
     * element and a shared holder would carry over the previous section's stage.
     */
    private fun stage() = Ref.ObjectRef<String>().apply { element = "categories" }

    @Test
    fun catalogCompletionFillsMemoryForEachSection() = CatalogStubServer().use { catalog ->
        useCatalog(catalog)
        // Read once before the loop, so every section is loaded under the key that is current at
        // the start.
        val session = SatmidCatalogMemory.sessionKey
        val user = mutableStateOf(catalog.username)
        val pass = mutableStateOf(catalog.password)
        for (type in CategoryType.values()) {
            val stage = stage()
            assertTrue(await { catalogCompletion(type, stage, session, user, pass) })
            assertEquals("catalog", stage.element)
        }
        val memory = SatmidCatalogMemory
        // Categories are compared in file order, so loading must keep that order.
        assertEquals(rows("live_categories", "category_id", "category_name"), memory.liveCategories.map { "${it.id}|${it.name}" })
        assertEquals(rows("vod_categories", "category_id", "category_name"), memory.movieCategories.map { "${it.id}|${it.name}" })
        assertEquals(rows("series_categories", "category_id", "category_name"), memory.seriesCategories.map { "${it.id}|${it.name}" })
        // Lists are compared only as sorted id sets; movies, for one, come out as 204, 201, 203,
        // 202 rather than in file order.
        assertEquals(rows("live_streams", "stream_id").sorted(), memory.allLiveChannels.map { "${it.id}" }.sorted())
        assertEquals(rows("vod_streams", "stream_id").sorted(), memory.allMovies.map { "${it.id}" }.sorted())
        assertEquals(rows("series", "series_id").sorted(), memory.allSeries.map { "${it.id}" }.sorted())
    }

    @Test
    fun staleSessionLeavesMemoryUntouched() = CatalogStubServer().use { catalog ->
        useCatalog(catalog)
        // One sentinel list is shared by all three sections, so assertSame below proves that none
        // of them was replaced.
        val kept = listOf(Category("0", "kept"))
        SatmidCatalogMemory.liveCategories = kept
        SatmidCatalogMemory.movieCategories = kept
        SatmidCatalogMemory.seriesCategories = kept
        val user = mutableStateOf(catalog.username)
        val pass = mutableStateOf(catalog.password)
        // A session that changed while loading (configurationRefresh blanks the key, an account switch).
        for (type in CategoryType.values()) {
            assertFalse(await { catalogCompletion(type, stage(), SatmidCatalogMemory.sessionKey + "-old", user, pass) })
        }
        assertSame(kept, SatmidCatalogMemory.liveCategories)
        assertSame(kept, SatmidCatalogMemory.movieCategories)
        assertSame(kept, SatmidCatalogMemory.seriesCategories)
        // The lists are never assigned in this test, so empty means that no section wrote them.
        assertTrue(SatmidCatalogMemory.allLiveChannels.isEmpty() && SatmidCatalogMemory.allMovies.isEmpty() && SatmidCatalogMemory.allSeries.isEmpty())
    }

    @Test
    fun failedDownloadKeepsStageAndMemory() = CatalogStubServer().use { catalog ->
        useCatalog(catalog)
        val session = SatmidCatalogMemory.sessionKey
        val user = mutableStateOf(catalog.username)
        val pass = mutableStateOf(catalog.password)
        // The server refuses before anything has been downloaded, so the very first step fails.
        catalog.refusing = true
        val categoriesStage = stage()
        assertThrows(IOException::class.java) { await { catalogCompletion(CategoryType.MOVIE, categoriesStage, session, user, pass) } }
        // The stage still reads "categories", which marks the category step as the one that
        // failed.
        assertEquals("categories", categoriesStage.element)
        // Categories already on disk, the movie list refused: the failure is in the "catalog" stage.
        catalog.refusing = false
        await { getCategories(catalog.username, catalog.password, CategoryType.MOVIE) }
        catalog.refusing = true
        val catalogStage = stage()
        assertThrows(IOException::class.java) { await { catalogCompletion(CategoryType.MOVIE, catalogStage, session, user, pass) } }
        assertEquals("catalog", catalogStage.element)
        // The category step passed in the second call, yet movieCategories stays empty: a section
        // that fails writes nothing to memory.
        assertTrue(SatmidCatalogMemory.movieCategories.isEmpty() && SatmidCatalogMemory.allMovies.isEmpty())
    }

    @Test
    fun configurationRefreshDropsCachesAndAsksActivationAgain() = CatalogStubServer().use { catalog ->
        ActivationStubServer().use { activation ->
            ActivationApi.BASE_URL = activation.baseUrl
            useCatalog(catalog)
            val (u, p) = catalog.username to catalog.password
            // Two reads cause one request, because the second read is answered from the disk copy
            // that the refresh must later delete.
            val live = await { getCategories(u, p, CategoryType.LIVE) }
            await { getCategories(u, p, CategoryType.LIVE) }
            assertEquals(1, catalog.requests("get_live_categories"))
            // Memory is filled first so the refresh has something to clear.
            SatmidCatalogMemory.liveCategories = live
            SatmidCatalogMemory.allMovies = await { getAllMovies(u, p) }

            val app = RuntimeEnvironment.getApplication()
            val message = mutableStateOf("")
            // Starts at 3 so that the single increment done by the refresh shows as 4.
            val attempt = mutableIntStateOf(3)
            val refreshMessage = mutableStateOf("")
            val config = mutableStateOf<ActivationConfig?>(null)
            await {
                configurationRefresh(mutableStateOf(SERVER_URL), mutableStateOf(u), DeviceIdentity.getOrCreate(app),
                    app.getSharedPreferences("satmid_session", Context.MODE_PRIVATE), mutableStateOf(false), message,
                    mutableStateOf(p), config, attempt, refreshMessage)
            }
            assertTrue(SatmidCatalogMemory.liveCategories.isEmpty() && SatmidCatalogMemory.allMovies.isEmpty())
            assertEquals(4, attempt.intValue)
            // The activation stub answers with an inactive configuration, so active is false.
            assertEquals(false, config.value?.active)
            assertEquals("Appareil en attente d’activation", refreshMessage.value)
            // The refresh writes the same message to both states.
            assertEquals(message.value, refreshMessage.value)
            // The refresh leaves SERVER_URL on the catalog stub that was chosen before it.
            assertEquals(catalog.baseUrl, SERVER_URL)
            // The disk copy is gone: the next read asks the catalog server again.
            assertEquals(live, await { getCategories(u, p, CategoryType.LIVE) })
            assertEquals(2, catalog.requests("get_live_categories"))
        }
    }
}
