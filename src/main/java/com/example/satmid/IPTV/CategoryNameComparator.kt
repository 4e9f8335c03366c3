/*
 * Orders categories by a supplied primary comparator, then by name ignoring case.
 */
package com.example.satmid.IPTV

import java.util.Comparator
import java.util.Locale

import kotlin.comparisons.compareValues

private class CategoryNameComparator(
    private val primary: Comparator<Category>
) : Comparator<Category> {
    /**
     * Any nonzero primary result decides; only a tie falls through to comparing names lowercased
     * with the root locale, so "news" sorts before "Sports".
     */
    override fun compare(a: Category, b: Category): Int =
        primary.compare(a, b).takeIf { it != 0 }
            ?: compareValues(
                a.name.lowercase(Locale.ROOT),
                b.name.lowercase(Locale.ROOT)
            )
}
