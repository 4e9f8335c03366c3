package com.example.satmid.IPTV

class KidsCategoryPriorityComparator : Comparator<Category> {
    override fun compare(a: Category, b: Category): Int {
        val priorityA = kidsCategoryPriority(a.name)
        val priorityB = kidsCategoryPriority(b.name)

        // Lower priority values sort first; equal priorities compare as 0.
        return compareValues(priorityA, priorityB)
    }
}
