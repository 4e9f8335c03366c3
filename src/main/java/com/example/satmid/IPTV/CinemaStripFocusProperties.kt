/*
 * Sets focus moves for a credit strip. Up from a tv strip goes to movies when they exist.
 * Otherwise up goes to actions on a credit screen, else to header. Down goes from a movie strip to
 * series, and FocusRequester.Cancel blocks it elsewhere.
 */
package com.example.satmid.IPTV

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

private class CinemaStripFocusProperties(
    private val kind: String,
    private val nav: CinemaFocusLinks,
) : (FocusProperties) -> Unit {
    override fun invoke(it: FocusProperties) {
        it.up =
            when {
                kind != "tv" -> if (nav.isCredit) nav.actions else nav.header
                nav.hasMovies -> nav.movies
                else -> if (nav.isCredit) nav.actions else nav.header
            }
        it.down =
            when {
                kind == "movie" && nav.hasSeries -> nav.series
                else -> FocusRequester.Cancel
            }
    }
}
