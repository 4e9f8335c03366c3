package com.example.satmid.IPTV

/**
 * Same ascending season-number order as SeasonNumberComparator.
 */
class SeriesDetailsSeasonNumberComparator<T> : Comparator<SeasonItem> {
    override fun compare(s1: SeasonItem, s2: SeasonItem): Int = s1.number.compareTo(s2.number)
}
