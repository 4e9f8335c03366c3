package com.example.satmid.IPTV

/**
 * Orders pairs by sportChannelPriority of the channel name, lower first.
 */
class SportChannelPriorityComparator<T> : Comparator<Pair<Category, LiveChannel>> {

    override fun compare(
        p1: Pair<Category, LiveChannel>,
        p2: Pair<Category, LiveChannel>
    ): Int =
        sportChannelPriority(p1.second.name)
            .compareTo(sportChannelPriority(p2.second.name))
}
