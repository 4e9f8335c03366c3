/*
 * Holds a person's id, name and photo, with role defaulting to empty.
 */
package com.example.satmid.IPTV

internal data class CinemaPerson(
    val id: Int,
    val name: String,
    val photo: String,
    val role: String = ""
)
