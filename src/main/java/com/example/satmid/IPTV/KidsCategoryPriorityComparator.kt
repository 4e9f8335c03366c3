/*
 * Orders categories by the kids priority value computed from each category's name.
 */
package com.example.satmid.IPTV

import java.util.Comparator

internal class KidsCategoryPriorityComparator : Comparator<Category> {
    override fun compare(
        a: Category,
        b: Category
    ): Int = compareValues(kidsCategoryPriority(a.name), kidsCategoryPriority(b.name))
}
