package com.example.satmid.IPTV

import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** 片名索引（按媒体类型一份，弱引用源列表避免泄漏）。 */
internal object CinemaTitleIndex {
    class Slot {
        val gate = Mutex()
        var source: WeakReference<Any?> = WeakReference(null)
        var titles: Map<String, List<Entry>> = emptyMap()
    }
    val movies = Slot()
    val series = Slot()

    data class Entry(val id: Int, val year: String)  // year 取自片名中的 (19xx)/(20xx)；无则空

    suspend fun <T> find(
        source: List<T>, credit: CinemaCredit,
        id: (T) -> Int, name: (T) -> String
    ): List<T> = findMany(source, listOf(credit), id, name)

    /**
     * 把一组片单凭证映射成 [source] 中命中的条目（按源顺序）。
     *
     * 源列表变化时重建片名索引。先按片名/原片名精确匹配；无命中时对长度 ≥ 5 的片名做整词子串匹配。
     * 有新增命中时回调 [onProgress]（首次立即，之后至少间隔 150ms），最后再回调一次完整结果。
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
                val title = credit.title
                val keys = listOf(title, credit.original).map { cinemaTitle(it) }.filter { !it.isBlank() }.distinct()
                val exact = keys.flatMap { slot.titles[it] ?: emptyList() }.map { it.id }
                // Keys are space-padded for the whole-word match: "the matrix" hits "the matrix
                // reloaded" but not "thematrix"; keys under 5 chars are never tried.
                if (exact.isNotEmpty()) {
                    found.addAll(exact)
                } else {
                    // 精确无命中时，按整词包含匹配较长的片名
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
