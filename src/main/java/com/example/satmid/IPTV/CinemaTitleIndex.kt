package com.example.satmid.IPTV

import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Title index, one per media type; the source list is held weakly so that it is not leaked. */
internal object CinemaTitleIndex {
    class Slot {
        val gate = Mutex()
        var source: WeakReference<Any?> = WeakReference(null)
        var titles: Map<String, List<Entry>> = emptyMap()
    }
    val movies = Slot()
    val series = Slot()

    data class Entry(val id: Int, val year: String)  // year comes from a (19xx)/(20xx) in the title; empty if none

    suspend fun <T> find(
        source: List<T>, credit: CinemaCredit,
        id: (T) -> Int, name: (T) -> String
    ): List<T> = findMany(source, listOf(credit), id, name)

    /**
     * Maps a list of film credits to the entries of [source] they hit (in source order).
     *
     * The title index is rebuilt when the source list changes. Titles and original titles match
     * exactly first; without a hit, titles of length ≥ 5 match as whole-word substrings. New hits
     * are reported to [onProgress] (the first at once, then at least 150ms apart), and the full
     * result is reported once more at the end.
     */
    suspend fun <T> findMany(
        source: List<T>, credits: List<CinemaCredit>,
        id: (T) -> Int, name: (T) -> String,
        onProgress: (suspend (List<T>) -> Unit)? = null
    ): List<T> = withContext(Dispatchers.IO) {
        if (credits.isEmpty() || source.isEmpty()) return@withContext emptyList<T>()
        // Only the first credit's kind picks the slot, so a mixed list is searched in that one
        // index.
        val slot = if (credits.first().kind == "tv") series else movies
        // The lock covers rebuild and search, so no caller reads a half-swapped index.
        slot.gate.withLock {
            // Compared by identity, so a new list with the same rows still rebuilds; a collected
            // list reads as null and also rebuilds.
            if (slot.source.get() !== source) {
                val built = HashMap<String, MutableList<Entry>>()
                fun add(rowId: Int, rowName: String) {
                    val title = cinemaTitle(rowName)
                    if (title.isBlank()) return
                    val year = cinemaRegex("\\((?:19|20)\\d{2}\\)").find(rowName)?.value?.let { cinemaYear(it) } ?: ""
                    built.getOrPut(title) { ArrayList() }.add(Entry(rowId, year))
                }
                if (source is SatmidIndexedList) {
                    source.cinemaNames(::add)
                } else {
                    for (row in source) add(id(row), name(row))
                }
                slot.titles = built
                slot.source = WeakReference(source)
            }
            val found = LinkedHashSet<Int>()
            var reported = 0
            var lastReport = 0L
            for (credit in credits) {
                coroutineContext.ensureActive()
                val keys = listOf(credit.title, credit.original).map { cinemaTitle(it) }.filter { !it.isBlank() }.distinct()
                val exact = keys.flatMap { slot.titles[it] ?: emptyList() }.map { it.id }
                // Keys are space-padded for the whole-word match: "the matrix" hits "the matrix
                // reloaded" but not "thematrix"; keys under 5 chars are never tried.
                if (exact.isNotEmpty()) {
                    found.addAll(exact)
                } else {
                    // Without an exact hit, longer titles are matched by whole-word containment
                    slot.titles.entries
                        .filter { entry -> keys.any { key -> key.length >= 5 && " ${entry.key} ".contains(" $key ") } }
                        .forEach { entry -> entry.value.forEach { found.add(it.id) } }
                }
                val now = System.nanoTime()
                if (onProgress != null && found.size > reported) {
                    // 150_000_000 ns is 150 ms; the first hit is reported at once.
                    if (reported == 0 || now - lastReport >= 150_000_000L) {
                        onProgress(satmidSelectIds(source, found, id).toList())
                        lastReport = now
                        reported = found.size
                    }
                }
            }
            val result = if (found.isEmpty()) emptyList() else satmidSelectIds(source, found, id).toList()
            // Sent only if hits grew since the last report, so the same list is not sent twice.
            if (onProgress != null && found.size > reported) onProgress(result)
            result
        }
    }
}
