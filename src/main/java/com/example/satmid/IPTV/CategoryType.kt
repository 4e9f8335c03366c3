/*
 * Distinguishes the three catalog content kinds: LIVE, MOVIE and SERIES.
 */
package com.example.satmid.IPTV

enum class CategoryType { LIVE, MOVIE, SERIES }
