/*
 * Holds a title's credit, genre, duration, trailer and people list.
 */
package com.example.satmid.IPTV

internal data class CinemaInfo(
    val credit: CinemaCredit,
    val genre: String,
    val duration: String,
    val trailer: String,
    val people: List<CinemaPerson>
)
