package com.example.satmid.IPTV

import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

private val cinemaRegexes = ConcurrentHashMap<String, Regex>()

/** The compiled [Regex] of [pattern], built once and reused, since the title rules run per row. */
internal fun cinemaRegex(pattern: String): Regex = cinemaRegexes.getOrPut(pattern) { Regex(pattern) }

/**
 * The key a title is indexed and looked up under: the year in parentheses dropped, accents
 * removed, lower case (root locale), every run of other characters than letters and digits made
 * one space, trimmed. "Le Fabuleux Destin d'Amélie Poulain (2001)" gives
 * "le fabuleux destin d amelie poulain".
 */
internal fun cinemaTitle(text: String): String {
    val withoutYear = cinemaRegex("\\((?:19|20)\\d{2}\\)").replace(text, " ")
    val plain = cinemaRegex("\\p{Mn}+").replace(Normalizer.normalize(withoutYear, Normalizer.Form.NFD), "")
    return cinemaRegex("[^\\p{L}\\p{N}]+").replace(plain.lowercase(Locale.ROOT), " ").trim()
}

/** The year of a "(1999)" mark: "1999"; "" when [text] holds no year of 1900 to 2099. */
internal fun cinemaYear(text: String): String = cinemaRegex("(?:19|20)\\d{2}").find(text)?.value ?: ""

/**
 * The title rule of CinemaTitleIndex.findMany for one catalog name against the [names] of a
 * credit (normalized here too, which leaves a normalized name as it is): the normalized title is
 * one of them, or else holds one of them of 5 characters or more as whole words ("the matrix" in
 * "the matrix reloaded", not in "thematrix").
 */
internal fun cinemaTitleMatches(title: String, names: Set<String>): Boolean {
    val key = cinemaTitle(title)
    if (key.isBlank()) return false
    val keys = names.map(::cinemaTitle).filter { it.isNotBlank() }
    if (key in keys) return true
    return keys.any { name -> name.length >= 5 && " $key ".contains(" $name ") }
}
