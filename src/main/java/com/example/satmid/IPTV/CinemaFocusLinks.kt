/*
 * Groups one FocusRequester per page section with mutable presence flags and an optional scroll
 * state, so code sharing one instance can direct focus and scrolling between sections.
 */
package com.example.satmid.IPTV

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.focus.FocusRequester

internal class CinemaFocusLinks {
    val header = FocusRequester()
    val actions = FocusRequester()
    val summary = FocusRequester()
    val seasons = FocusRequester()
    val actors = FocusRequester()
    val movies = FocusRequester()
    val series = FocusRequester()
    val results = FocusRequester()
    var pageScroll: ScrollState? = null
    var hasSummary = false
    var hasSeasons = false
    var hasActors = false
    var hasMovies = false
    var hasSeries = false
    var isCredit = false
}
