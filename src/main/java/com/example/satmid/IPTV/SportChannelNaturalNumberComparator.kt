package com.example.satmid.IPTV

class SportChannelNaturalNumberComparator<T>(
    private val fallback: Comparator<Pair<Category, LiveChannel>>
) : Comparator<Pair<Category, LiveChannel>> {

    override fun compare(
        p1: Pair<Category, LiveChannel>,
        p2: Pair<Category, LiveChannel>
    ): Int {
        val byPriority = fallback.compare(p1, p2)

        // Only pairs the fallback rates equal are ordered by sportChannelNaturalNumber, ascending.
        return if (byPriority != 0) {
            byPriority
        } else {
            sportChannelNaturalNumber(p1.second.name)
                .compareTo(sportChannelNaturalNumber(p2.second.name))
        }
    }
}
