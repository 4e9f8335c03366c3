package com.example.satmid.IPTV

/*
 * Small ranks for the comparator chains of sport channels and of kids and radio categories; a lower
 * rank sorts first, equal ranks are left to the next comparator of the chain.
 */

/** Canal+ channels ("Canal+", "CANAL +", "Canal Plus") 0, every other channel 1. */
internal fun sportChannelPriority(name: String): Int {
    val folded = satmidLiveIdentity(name).replace(" ", "")
    return if ("canal+" in folded || "canalplus" in folded) 0 else 1
}

/**
 * The channel's number, the first run of digits once region and quality tags are removed
 * ("beIN SPORTS 2 HD" gives 2, "FR: RMC Sport 1 4K" gives 1); Int.MAX_VALUE when there is none, so
 * channels without a number come last.
 */
internal fun sportChannelNaturalNumber(name: String): Int =
    Regex("""\d+""").find(satmidLiveIdentity(name))?.value?.toIntOrNull() ?: Int.MAX_VALUE

/** The quality order of SatmidQualityIndex: SD 0, HD 1, FHD 2, 4K 3, no tag 4. */
internal fun sportChannelQualityPriority(name: String): Int =
    satmidQualityRank(satmidQualityTag(name))

/** Kids categories ("kids", "enfants", "jeunesse", "dessins animés") 0, other categories 1. */
internal fun kidsCategoryPriority(name: String): Int {
    val folded = satmidLiveIdentity(name)
    return if (listOf("kids", "enfant", "jeunesse", "dessin").any { it in folded }) 0 else 1
}

/** Categories whose name says "radio" 0, other categories 1. */
internal fun String.radioCategoryPriority(): Int = if ("radio" in satmidLiveIdentity(this)) 0 else 1
