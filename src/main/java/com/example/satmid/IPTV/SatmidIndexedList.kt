/*
 * Exposes the rows of an SQLite "items" table as a read-only List, filtered by an optional search
 * term, category and id set, and ordered by a sort mode. The row count is read once at
 * construction, and elements are fetched in pages of 64 rows through page(), which consults
 * SatmidCatalogPages before querying and stores each result there afterwards. get() loads the
 * needed page on the calling thread and queues a few neighbouring pages on
 * SatmidIndexWorkers.scope. view, select and category build derived lists over the same file and
 * mapper, and view keeps up to eight recent variants.
 */
package com.example.satmid.IPTV

import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.util.Locale
import java.util.RandomAccess
import kotlin.collections.AbstractList
import kotlinx.coroutines.launch

internal class SatmidIndexedList<T>(
    private val database: File,
    private val kind: String,
    private val mapper: (SatmidIndexRow) -> T,
    private val term: String = "",
    private val mode: CatalogSortMode = CatalogSortMode.ADDED,
    private val ids: Set<Int>? = null,
    private val categoryId: String? = null,
) : AbstractList<T>(), RandomAccess {
    /**
     * Clauses are joined with AND, so a term plus a category gives "instr(...) > 0 AND seq IN
     * (...)". An empty id set becomes "0", a WHERE that matches nothing, and ids are inlined as
     * plain integers.
     */
    private val selection = buildList {
        if (term.isNotBlank()) add("instr(search_name, ?) > 0")
        if (categoryId != null) add("seq IN (SELECT seq FROM category_membership WHERE category = ?)")
        ids?.let { selected -> add(if (selected.isEmpty()) "0" else "id IN (${selected.joinToString(",")})") }
    }.joinToString(" AND ")
    /**
     * The argument order must match the placeholder order in selection, term first and then
     * category. The term is lowercased with Locale.ROOT before instr compares it with search_name.
     */
    private val arguments = buildList {
        if (term.isNotBlank()) add(term.lowercase(Locale.ROOT))
        categoryId?.let(::add)
    }.toTypedArray()
    /**
     * Live lists ignore the mode. Every ordering ends on seq ASC so that tied rows keep a fixed
     * position across page queries.
     */
    private val order = if (kind == "live") "seq ASC" else when (mode) {
        CatalogSortMode.ADDED -> "added DESC, id DESC, seq ASC"
        CatalogSortMode.NUMBER -> "id ASC, seq ASC"
        CatalogSortMode.RATING -> "rating DESC, sort_name ASC, seq ASC"
        CatalogSortMode.AZ -> "sort_name ASC, seq ASC"
        CatalogSortMode.ZA -> "sort_name DESC, seq ASC"
    }
    /**
     * Constructing a list runs this query immediately, and size stays at this value even if the
     * file changes later.
     */
    private val count = open().use { database ->
        database.rawQuery(
            "SELECT COUNT(*) FROM items${if (selection.isBlank()) "" else " WHERE $selection"}",
            arguments,
        ).use { cursor ->
            cursor.moveToFirst()
            cursor.getInt(0)
        }
    }
    /**
     * Holds page numbers whose prefetch is in flight and is guarded by synchronized(this).
     */
    private val pending = HashSet<Int>()
    /**
     * Insertion order decides eviction, so the first key is the oldest view.
     */
    private val recentViews = LinkedHashMap<Pair<String, CatalogSortMode>, SatmidIndexedList<T>>()

    private fun open() = SQLiteDatabase.openDatabase(database.absolutePath, null, SQLiteDatabase.OPEN_READONLY)

    override val size: Int
        get() = count

    /**
     * Page n covers rows n*64 to n*64+63, so page 3 uses LIMIT "192,64". The last page may return
     * fewer than 64 elements.
     */
    fun page(number: Int): List<T> {
        SatmidCatalogPages.get<T>(this, number)?.let { return it }
        val result = open().use { database ->
            database.query(
                "items",
                arrayOf("id", "name", "extension", "poster", "added", "rating", "archive", "days", "epg"),
                selection.ifBlank { null },
                arguments,
                null,
                null,
                order,
                "${number * 64},64",
            ).use { cursor ->
                buildList {
                    // The column indices follow the projection order given to query.
                    while (cursor.moveToNext()) {
                        add(
                            mapper(
                                SatmidIndexRow(
                                    cursor.getInt(0),
                                    cursor.getString(1),
                                    cursor.getString(2),
                                    cursor.getString(3),
                                    cursor.getLong(4),
                                    cursor.getDouble(5),
                                    cursor.getInt(6) != 0,
                                    cursor.getInt(7),
                                    cursor.getString(8),
                                ),
                            ),
                        )
                    }
                }
            }
        }
        SatmidCatalogPages.put(this, number, result)
        return result
    }

    fun prime() {
        // Loads pages 0 to 3 synchronously and skips pages past the end. With size 100, only pages
        // 0 and 1 are loaded.
        repeat(4) { number -> if (number * 64 < size) page(number) }
    }

    fun warmAround(index: Int) {
        if (size == 0) return
        // An out-of-range index is clamped first. Index 700 gives center 10, so pages 10 to 15 are
        // loaded, then page 9.
        val center = index.coerceIn(0, size - 1) / 64
        for (number in center..(center + 5)) if (number * 64 < size) page(number)
        if (center > 0) page(center - 1)
    }

    override fun get(index: Int): T {
        if (index !in 0 until size) throw IndexOutOfBoundsException("$index / $size")
        val number = index / 64
        // This page load blocks the caller; only the neighbours below are loaded in the
        // background.
        val result = page(number)[index % 64]
        synchronized(this) {
            // Prefetches the previous page, the next page and the one after it.
            listOf(number - 1, number + 1, number + 2).forEach { target ->
                if (target >= 0 && target * 64 < size) {
                    // Cached pages are skipped, and pending.add returns false for a page already
                    // queued, so each page is queued at most once.
                    if (!SatmidCatalogPages.contains(this, target) && pending.size < 4 && pending.add(target)) {
                        // Load neighbouring pages in the background, at most four at a time.
                        SatmidIndexWorkers.scope.launch {
                            try {
                                page(target)
                            } catch (_: Exception) {
                                // A failed prefetch is dropped; get() loads the page itself when it is reached.
                            } finally {
                                // Locks the outer list explicitly, because inside launch "this" is
                                // the coroutine scope.
                                synchronized(this@SatmidIndexedList) { pending.remove(target) }
                            }
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * Looks for exact titles in cinema_lookup_v1 when that table exists. It falls back to a full
     * name scan with cinemaTitleMatches when the table is absent or nothing matches.
     */
    fun cinemaLookup(names: Set<String>, year: String): List<T> {
        if (names.isEmpty()) return emptyList()
        val indexed = SQLiteDatabase.openDatabase(database.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { database ->
            if (!database.rawQuery(
                    "SELECT 1 FROM sqlite_master WHERE type='table' AND name='cinema_lookup_v1'",
                    null,
                ).use { cursor -> cursor.moveToFirst() }
            ) return@use emptySet<Int>()
            // Builds one placeholder per name, so three names give "?,?,?".
            val markers = names.joinToString(",") { "?" }
            val sql = "SELECT id FROM cinema_lookup_v1 WHERE title IN ($markers)"
            database.rawQuery(sql, names.toTypedArray()).use { cursor ->
                buildSet { while (cursor.moveToNext()) add(cursor.getInt(0)) }
            }
        }
        // select keeps the current term, mode and category. toList then reads every element
        // through get, which loads each page.
        if (indexed.isNotEmpty()) return select(indexed).toList()
        return cinemaMatching { title -> cinemaTitleMatches(title, names) }
    }

    /**
     * Streams id and name for every row under the current filter, with no ORDER BY.
     */
    fun cinemaNames(consume: (Int, String) -> Unit) {
        open().use { database ->
            database.query(
                "items",
                arrayOf("id", "name"),
                selection.ifBlank { null },
                arguments,
                null,
                null,
                null,
            ).use { cursor ->
                while (cursor.moveToNext()) consume(cursor.getInt(0), cursor.getString(1))
            }
        }
    }

    /**
     * Works in two passes: it first scans names under the current filter, then fetches full rows
     * for the matching ids in the list's own order.
     */
    fun cinemaMatching(matches: (String) -> Boolean): List<T> {
        return open().use { database ->
            val ids = LinkedHashSet<Int>().also { matching ->
                database.query("items", arrayOf("id", "name"), selection.ifBlank { null }, arguments, null, null, null).use { cursor ->
                    while (cursor.moveToNext()) if (matches(cursor.getString(1))) matching += cursor.getInt(0)
                }
            }
            // This return leaves the whole function, and use still closes the database.
            if (ids.isEmpty()) return emptyList()
            database.query(
                "items",
                arrayOf("id", "name", "extension", "poster", "added", "rating", "archive", "days", "epg"),
                "id IN (${ids.joinToString(",")})",
                null,
                null,
                null,
                order,
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        add(
                            mapper(
                                SatmidIndexRow(
                                    cursor.getInt(0),
                                    cursor.getString(1),
                                    cursor.getString(2),
                                    cursor.getString(3),
                                    cursor.getLong(4),
                                    cursor.getDouble(5),
                                    cursor.getInt(6) != 0,
                                    cursor.getInt(7),
                                    cursor.getString(8),
                                ),
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * The search is trimmed before comparing, so " abc " with the same sort returns this list.
     */
    fun view(search: String, sort: CatalogSortMode): SatmidIndexedList<T> {
        val normalized = search.trim()
        if (normalized == term && sort == mode) return this
        val key = normalized to sort
        synchronized(recentViews) { recentViews[key] }?.let { return it }
        // Built and primed outside the lock. If another thread stored the same key meanwhile, that
        // stored list is returned instead.
        val view = SatmidIndexedList(database, kind, mapper, normalized, sort, ids, categoryId).also(SatmidIndexedList<*>::prime)
        return synchronized(recentViews) {
            recentViews[key] ?: view.also { list ->
                recentViews[key] = list
                // Keeps at most eight views by dropping the oldest key.
                if (recentViews.size > 8) recentViews.remove(recentViews.keys.first())
            }
        }
    }

    fun select(selectedIds: Set<Int>): SatmidIndexedList<T> =
        SatmidIndexedList(database, kind, mapper, term, mode, selectedIds, categoryId).also(SatmidIndexedList<*>::prime)

    /**
     * Returns null when category_membership has no rows, or when the category yields an empty
     * list. The new list drops the term, ids and sort mode, so it falls back to ADDED order.
     */
    fun category(id: String): SatmidIndexedList<T>? {
        if (!open().use { database ->
                database.rawQuery(
                    "SELECT 1 FROM category_membership LIMIT 1",
                    null,
                ).use { cursor -> cursor.moveToFirst() }
            }) return null
        return SatmidIndexedList(database, kind, mapper, categoryId = id).takeIf(SatmidIndexedList<*>::isNotEmpty)
    }

    /**
     * Scans ids in the current order and returns the position usable with get. It returns -1 for
     * null or for an id not found.
     */
    fun indexOfId(id: Int?): Int {
        if (id == null) return -1
        return open().use { database ->
            database.query("items", arrayOf("id"), selection.ifBlank { null }, arguments, null, null, order).use { cursor ->
                var index = 0
                while (cursor.moveToNext()) {
                    if (cursor.getInt(0) == id) return index
                    index += 1
                }
                -1
            }
        }
    }

    // Identity-based, unlike AbstractList's element-wise comparison.
    override fun equals(other: Any?): Boolean = this === other

    /**
     * Matches the identity equals, so lists with equal contents still act as distinct keys.
     */
    override fun hashCode(): Int = System.identityHashCode(this)
}
