/*
 * Keeps process-wide navigation memory in string-keyed maps, so positions, people, selections and
 * loaded movie and series snapshots persist beyond one screen instance.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.mutableStateOf

internal object CinemaActorNavigation {
    data class Position(val vertical: Int, val movieIndex: Int, val movieOffset: Int, val seriesIndex: Int, val seriesOffset: Int)
    data class Snapshot(val movies: List<MovieItem>, val series: List<SeriesItem>, val matches: CinemaMatches)

    val positions = mutableMapOf<String, Position>()
    /**
     * Held in Compose state so readers of restoredKey recompose when it changes, unlike the plain
     * maps.
     */
    private val restoredKeyState = mutableStateOf<String?>(null)
    var restoredKey: String?
        get() = restoredKeyState.value
        set(value) { restoredKeyState.value = value }
    val actors = mutableMapOf<String, CinemaPerson>()
    val selections = mutableMapOf<String, String>()
    val snapshots = mutableMapOf<String, Snapshot>()
}
