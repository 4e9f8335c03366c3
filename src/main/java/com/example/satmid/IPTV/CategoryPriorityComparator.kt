/*
 * Orders categories ascending by what radioCategoryPriority() returns for each category name.
 */
package com.example.satmid.IPTV

import java.util.Comparator

import kotlin.comparisons.compareValues

private class CategoryPriorityComparator : Comparator<Category> {
    override fun compare(a: Category, b: Category): Int =
        compareValues(a.name.radioCategoryPriority(), b.name.radioCategoryPriority())
}
