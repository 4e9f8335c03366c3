/*
 * Orders categories by a base comparator, and breaks its ties by name compared case-insensitively
 * in the root locale.
 */
package com.example.satmid.IPTV

import java.util.Comparator
import java.util.Locale

internal class ThenByCategoryNameComparator(
    private val base: Comparator<Category>
) : Comparator<Category> {
    override fun compare(
        a: Category,
        b: Category
    ): Int = base.compare(a, b).takeIf { it != 0 }
        ?: compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
}
