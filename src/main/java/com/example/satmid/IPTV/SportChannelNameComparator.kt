package com.example.satmid.IPTV

import java.util.Locale

class SportChannelNameComparator<T>(
    private val fallback: Comparator<Pair<Category, LiveChannel>>
) : Comparator<Pair<Category, LiveChannel>> {

    override fun compare(
        p1: Pair<Category, LiveChannel>,
        p2: Pair<Category, LiveChannel>
    ): Int {
        val byCanalPlusPriority = fallback.compare(p1, p2)

        return if (byCanalPlusPriority != 0) {
            byCanalPlusPriority
        } else {
            // Final tiebreak by lowercased name; Locale.ROOT keeps the order the same on every
            // device locale.
            p1.second.name.lowercase(Locale.ROOT)
                .compareTo(p2.second.name.lowercase(Locale.ROOT))
        }
    }
}
