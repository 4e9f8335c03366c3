package com.example.satmid.IPTV

import java.text.Normalizer
import java.util.Locale

/*
 * Readings of a live channel name shared by the quality index, its memory and the sport order: the
 * region prefix ("FR:", "FR |", "|FR|"), the quality tag (SD, HD, FHD, 4K, UHD) and what is left,
 * the identity that every quality and region version of one channel shares.
 */

/** A leading region code of two or three letters closed by ":" or "|", maybe opened by "|". */
private val REGION_PREFIX = Regex("""^\s*\|?\s*([A-Za-z]{2,3})\s*[:|]\s*""")

/** A quality tag standing as a word of its own. */
private val QUALITY_TAG =
    Regex("""(?<![A-Za-z0-9])(SD|HD|FHD|4K|UHD)(?![A-Za-z0-9])""", RegexOption.IGNORE_CASE)

/** The region code at the start of [name], or null; a quality tag there ("HD |") is no region. */
private fun regionPrefix(name: String): MatchResult? =
    REGION_PREFIX.find(name)?.takeUnless { QUALITY_TAG.matches(it.groupValues[1]) }

/**
 * One key for every quality and region version of a channel: lower case, accents removed, region
 * prefix and quality tags removed, other punctuation (except "+", as in "Canal+") collapsed to
 * single spaces. "FR: TF1 HD", "|FR| TF1 (FHD)" and "tf1 4K" all give "tf1".
 */
internal fun satmidLiveIdentity(name: String): String {
    val withoutRegion = regionPrefix(name)?.let { name.substring(it.range.last + 1) } ?: name
    return Normalizer.normalize(withoutRegion, Normalizer.Form.NFD)
        .replace(Regex("""\p{Mn}+"""), "")
        .replace(QUALITY_TAG, " ")
        .lowercase(Locale.ROOT)
        .replace(Regex("""[^\p{L}\p{N}+]+"""), " ")
        .trim()
}

/** The region prefix of [name] in upper case ("fr: TF1" gives "FR"), or "" when there is none. */
internal fun satmidLiveRegion(name: String): String =
    regionPrefix(name)?.groupValues?.get(1)?.uppercase(Locale.ROOT).orEmpty()

/**
 * The quality tag of [name] in upper case: "SD", "HD", "FHD" or "4K" (UHD reads as 4K), or "" when
 * the name carries none. The first tag found wins.
 */
internal fun satmidQualityTag(name: String): String =
    when (val tag = QUALITY_TAG.find(name)?.value?.uppercase(Locale.ROOT).orEmpty()) {
        "UHD" -> "4K"
        else -> tag
    }

/**
 * Rank of a quality label by its prefix, the order SatmidQualityIndex sorts variants by:
 * SD 0, HD 1, FHD 2, 4K 3, anything else 4.
 */
internal fun satmidQualityRank(label: String): Int = when {
    label.startsWith("SD") -> 0
    label.startsWith("HD") -> 1
    label.startsWith("FHD") -> 2
    label.startsWith("4K") -> 3
    else -> 4
}

/**
 * The label of a live variant: its quality tag first (taken from the category name when the
 * channel name has none, as the region is), then the category name, e.g. "FHD · FR| SPORTS".
 * Either part is left out when blank.
 */
internal fun satmidVariantLabel(name: String, categoryName: String): String =
    listOf(satmidQualityTag(name).ifBlank { satmidQualityTag(categoryName) }, categoryName.trim())
        .filter(String::isNotBlank)
        .joinToString(" · ")
