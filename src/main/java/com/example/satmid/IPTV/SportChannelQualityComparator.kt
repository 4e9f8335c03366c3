package com.example.satmid.IPTV

// Sport priority -> number -> quality
class SportChannelQualityComparator<T>(
    private val fallback: Comparator<Pair<Category, LiveChannel>>
) : Comparator<Pair<Category, LiveChannel>> {

    override fun compare(
        p1: Pair<Category, LiveChannel>,
        p2: Pair<Category, LiveChannel>
    ): Int {
        // Number order comes first; quality priority only splits pairs the fallback chain treats
        // as equal.
        val byNumber = fallback.compare(p1, p2)

        return if (byNumber != 0) {
            byNumber
        } else {
            sportChannelQualityPriority(p1.second.name)
                .compareTo(sportChannelQualityPriority(p2.second.name))
        }
    }
}
