/*
 * Tests the live-quality helpers against CatalogStubServer: how variants of a channel are gathered
 * and ranked, how switching to a variant loads its category through the private
 * satmidLiveQualityClick, and the name parsing behind both. callPrivate reaches that private
 * suspend function by reflection, handing it the caller's continuation as the trailing argument
 * every suspend function takes on the JVM. Each catalog test points the app at a fresh stub with
 * useCatalog and reads results through await.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.mutableStateOf
import java.lang.reflect.InvocationTargetException
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.CatalogStubServer

/** Calls [name], a suspend function private to the app file whose class is [fileClass]. */
internal suspend fun callPrivate(fileClass: String, name: String, vararg args: Any?): Any? =
    suspendCoroutineUninterceptedOrReturn { continuation ->
        val method = Class.forName("com.example.satmid.IPTV.$fileClass").declaredMethods.single { it.name == name }
        // The method is invoked with a null receiver, so fileClass must be the file class holding
        // a top-level function. single throws if no method or several methods carry the name.
        method.isAccessible = true
        // Reflection wraps the function's own exception, and unwrapping rethrows the original. The
        // returned value is either the result or the suspended marker, which
        // suspendCoroutineUninterceptedOrReturn passes on so the caller suspends until the
        // continuation resumes.
        try { method.invoke(null, *args, continuation) } catch (e: InvocationTargetException) { throw e.targetException }
    }

@RunWith(RobolectricTestRunner::class)
class LiveQualityTest {
    /**
     * Both categories are named SPORTS, one in FR and one in BE, so variant lookup has to filter
     * by region.
     */
    private val sports = Category("1", "FR| SPORTS")
    private val beSports = Category("2", "BE| SPORTS")

    @Test
    fun variantsOfAChannelAreItsQualitiesInItsRegionRankedSdHdFhd() = CatalogStubServer().use { server ->
        useCatalog(server)
        val categories = listOf(sports, beSports)
        // Reduces each variant to its channel id and label for comparison.
        fun variants(channel: LiveChannel, category: Category?) = await {
            SatmidQualityIndex.variants(server.username, server.password, channel, category, categories)
        }.map { it.channel.id to it.label }
        // For FR channel 101 the variants are the three FR qualities, ordered SD, HD, FHD
        // regardless of their ids. Each label is the quality joined to the category name.
        assertEquals(
            listOf(103 to "SD · FR| SPORTS", 101 to "HD · FR| SPORTS", 102 to "FHD · FR| SPORTS"),
            variants(LiveChannel(101, "FR: BEIN SPORTS 1 HD", "ts", ""), sports)
        )
        // A current channel missing from the index is still offered, in its quality's place.
        assertEquals(listOf(103, 101, 102, 999), variants(LiveChannel(999, "FR: BEIN SPORTS 1 UHD", "ts", ""), sports).map { it.first })
        // No region in the name: the current category's region filters.
        assertEquals(listOf(104 to "HD · BE| SPORTS", 500 to "HD · BE| SPORTS"),
            variants(LiveChannel(500, "BEIN SPORTS 1 HD", "ts", ""), beSports))
    }

    @Test
    fun switchingToAVariantLoadsItsCategoryAndFindsIt() = CatalogStubServer().use { server ->
        useCatalog(server)
        // Each commit records the category, its channel list and the index of the chosen channel;
        // no new commit means no switch happened.
        val commits = mutableListOf<Triple<Category, List<LiveChannel>, Int>>()
        val onCommit: (Category, List<LiveChannel>, Int) -> Unit = { c, l, i -> commits += Triple(c, l, i) }
        val loading = mutableStateOf(true)
        // error starts non-empty and loading true, so the assertions show the click reset both.
        val error = mutableStateOf("x")
        val categories = mutableStateOf(emptyList<Category>())
        fun click(channel: LiveChannel, category: Category, currentChannels: List<LiveChannel>) = await {
            // Arguments follow satmidLiveQualityClick's parameter order: the FHD variant, the
            // current category beSports, the channels now shown, then the callback, the states and
            // the account.
            callPrivate("SatmidLiveQualityClickKt", "satmidLiveQualityClick", SatmidLiveVariant(channel, category, "FHD"),
                beSports, currentChannels, onCommit, loading, error, server.username, server.password, categories)
        }
        val be = listOf(LiveChannel(104, "BE: BEIN SPORTS 1 HD", "ts", ""))
        // The variant's category, sports, differs from the current beSports, so its channels come
        // from the stub catalog.
        click(LiveChannel(102, "FR: BEIN SPORTS 1 FHD", "ts", ""), sports, be)
        val (category, channels, index) = commits.single()
        assertEquals(sports, category)
        // The ids are compared sorted, so the catalog's order does not matter, while index must
        // still point at 102 in the unsorted list.
        assertEquals(listOf(101, 102, 103, 105, 106), channels.map { it.id }.sorted())
        assertEquals(102, channels[index].id)
        // The click also fills the empty categories state, with the stub's four categories.
        assertEquals(4, categories.value.size)
        assertEquals(false to "", loading.value to error.value)
        // A variant gone from its bouquet: no switch, the user is told.
        click(LiveChannel(999, "FR: BEIN SPORTS 1 4K", "ts", ""), sports, be)
        // Still one commit: 999 is absent from the loaded FR SPORTS list.
        assertEquals(1, commits.size)
        assertEquals(false to "Cette version n’est plus disponible dans le bouquet.", loading.value to error.value)
        // A variant of the current category reuses the channels shown.
        click(be[0], beSports, be)
        assertEquals(be to 0, commits.last().second to commits.last().third)
        // The bouquet cannot be loaded.
        server.refusing = true
        runBlocking { SatmidCatalogDisk.invalidate() }
        SatmidCatalogMemory.liveChannelsByCategory.clear()
        click(LiveChannel(107, "FR: GULLI", "ts", ""), Category("3", "FR| KIDS"), be)
        assertEquals(false to "Impossible d’ouvrir ce bouquet. Réessayez.", loading.value to error.value)
    }

    @Test
    fun liveNamesGiveOneIdentityPerChannelAndTheirRegion() {
        // Region prefixes, bars, colons, brackets, quality words such as HD, FHD, 4K and UHD, and
        // letter case all fall away, leaving one lower-case name.
        listOf("FR: TF1 HD", "|FR| TF1 (FHD)", "tf1 4K", "HD | TF1", "BE : Tf1 uhd").forEach { assertEquals(it, "tf1", satmidLiveIdentity(it)) }
        assertEquals("canal+ sport", satmidLiveIdentity("FR: Canal+ Sport SD"))
        // Accents are removed: é becomes e.
        assertEquals("france televisions", satmidLiveIdentity("FR: France Télévisions"))
        // HDMI and SDTV survive whole, so quality words are removed only as separate words, not as
        // parts of words.
        assertEquals("hdmi sdtv", satmidLiveIdentity("HDMI SDTV"))
        // A region is found only as a leading prefix. HD before a bar is not one, and a name
        // without a prefix gives an empty string.
        assertEquals(listOf("FR", "BE", "BE", "", ""), listOf("fr: TF1", "|BE| TF1", "BE : Tf1", "HD | TF1", "TF1 HD").map(::satmidLiveRegion))
        // When the channel name has no quality, the label takes the quality from the category
        // name. With a blank category the label is the quality alone, UHD being shown as 4K.
        assertEquals("FHD · FR| SPORTS FHD", satmidVariantLabel("FR: TF1", "FR| SPORTS FHD"))
        assertEquals("4K", satmidVariantLabel("TF1 UHD", " "))
    }
}
