/*
 * Immutable record of a city's weather: whole-number temperature and description text.
 */
package com.example.satmid.IPTV

data class HomeWeather(
    val city: String,
    val temperature: Int,
    val description: String
)
