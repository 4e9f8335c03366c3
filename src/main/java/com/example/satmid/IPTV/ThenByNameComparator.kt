/*
 * Orders categories by a base comparator and breaks its ties by case-insensitive name.
 */
package com.example.satmid.IPTV

class ThenByNameComparator(
    private val base: Comparator<Category>
) : Comparator<Category> {

    override fun compare(a: Category, b: Category): Int {
        val result = base.compare(a, b)

        return if (result != 0) {
            result
        } else {
            // Lowercasing first makes names differing only in case compare equal.
            compareValues(a.name.lowercase(), b.name.lowercase())
        }
    }
}
