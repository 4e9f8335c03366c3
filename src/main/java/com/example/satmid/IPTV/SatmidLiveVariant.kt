/*
 * Pairs a live channel with its category and a label.
 */
package com.example.satmid.IPTV

internal data class SatmidLiveVariant(
    val channel: LiveChannel,
    val category: Category,
    val label: String
)
