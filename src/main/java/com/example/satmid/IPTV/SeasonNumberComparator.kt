package com.example.satmid.IPTV

/**
 * Orders seasons by number, ascending; equal numbers are ties.
 */
class SeasonNumberComparator<T> : Comparator<SeasonItem> {
    override fun compare(
        s1: SeasonItem,
        s2: SeasonItem
    ): Int = s1.number.compareTo(s2.number)
}
