/*
 * Immutable record of one credited title; role defaults to empty when none is given.
 */
package com.example.satmid.IPTV

internal data class CinemaCredit(
    val id: Int,
    val kind: String,
    val title: String,
    val original: String,
    val poster: String,
    val backdrop: String,
    val plot: String,
    val date: String,
    val rating: Double,
    val role: String = ""
)
