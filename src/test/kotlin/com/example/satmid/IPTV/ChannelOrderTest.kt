/*
 * Checks the comparator chains that order sport channels and categories. Sport channels are
 * compared as pairs of category and channel through four wrapped comparators. Categories go
 * through the kids or radio priority comparator, then by name.
 */
package com.example.satmid.IPTV

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelOrderTest {
    @Test
    fun sportChannelsSortCanalPlusFirstThenNumberThenQualityThenName() {
        // The expected order shows that the innermost comparator decides first and each outer one
        // only breaks its ties.
        val chain = SportChannelNameComparator<Any>(SportChannelQualityComparator<Any>(
            SportChannelNaturalNumberComparator<Any>(SportChannelPriorityComparator<Any>())))
        val sport = Category("1", "FR| SPORTS")
        val names = listOf(
            "FR: EUROSPORT", "FR: BEIN SPORTS 10 HD", "FR: BEIN SPORTS 1 FHD", "FR: RMC SPORT 1 HD", "CANAL + FOOT",
            "FR: BEIN SPORTS 2 HD", "FR: BEIN SPORTS 1 HD", "FR: CANAL+ SPORT HD", "FR: BEIN SPORTS 1 SD"
        )
        val sorted = names.map { sport to LiveChannel(0, it, "ts", "") }.sortedWith(chain).map { it.second.name }
        // The priority names lead. Numbers then compare as values, so 2 precedes 10. Within number
        // 1, quality runs SD, HD, FHD, with the two HD entries ordered by name, and the unnumbered
        // channel comes last.
        assertEquals(listOf(
            "FR: CANAL+ SPORT HD", "CANAL + FOOT", "FR: BEIN SPORTS 1 SD", "FR: BEIN SPORTS 1 HD", "FR: RMC SPORT 1 HD",
            "FR: BEIN SPORTS 1 FHD", "FR: BEIN SPORTS 2 HD", "FR: BEIN SPORTS 10 HD", "FR: EUROSPORT"
        ), sorted)
    }

    @Test
    fun kidsAndRadioCategoriesComeFirstThenByName() {
        fun sort(names: List<String>, chain: Comparator<Category>) =
            names.map { Category(it, it) }.sortedWith(chain).map { it.name }
        // The names the kids comparator puts first, including the lowercase one, lead the list and
        // are ordered by name among themselves.
        assertEquals(
            listOf("Dessins animés", "FR| JEUNESSE", "fr| Kids", "FR| Films", "FR| SPORTS"),
            sort(listOf("FR| SPORTS", "fr| Kids", "FR| Films", "FR| JEUNESSE", "Dessins animés"),
                ThenByNameComparator(KidsCategoryPriorityComparator()))
        )
        @Suppress("UNCHECKED_CAST") // the app's radio priority comparator is private to its file
        val radio = Class.forName("com.example.satmid.IPTV.CategoryPriorityComparator").getDeclaredConstructor()
            .apply { isAccessible = true }.newInstance() as Comparator<Category>
        // Radio names lead, then the rest follow by name; the kids category gets no priority here.
        assertEquals(
            listOf("FR| RADIO", "Radio Musique", "FR| KIDS", "FR| SPORTS"),
            sort(listOf("FR| SPORTS", "Radio Musique", "FR| KIDS", "FR| RADIO"), ThenByCategoryNameComparator(radio))
        )
    }
}
