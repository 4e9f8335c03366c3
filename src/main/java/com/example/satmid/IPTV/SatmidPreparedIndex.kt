/*
 * Turns a JSON catalog file into an SQLite index so that lists can read rows from the database and
 * need not parse the whole JSON each time. open first looks in the in-memory ready map, keyed by
 * raw path and kind. Next it checks for an on-disk ".idx5" database that is at least as new as the
 * raw file and has version 5. Only if neither is usable does it call build. build streams the JSON
 * array into a temporary database and then renames it over the index. clear also empties
 * SatmidCatalogPages.
 */
package com.example.satmid.IPTV

import android.database.sqlite.SQLiteDatabase
import android.util.JsonReader
import android.util.JsonToken
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.LinkedHashSet
import java.util.Locale

internal object SatmidPreparedIndex {
    /**
     * Holds the raw file's modification time and size from when the list was opened, so a cached
     * list stops matching once the raw file changes.
     */
    private data class Ready(
        val stamp: Long,
        val bytes: Long,
        val list: SatmidIndexedList<*>
    )

    /**
     * Keys have the form "absolutePath|kind", so one raw file can have one entry per kind.
     */
    private val ready = mutableMapOf<String, Ready>()

    fun clear() {
        ready.clear()
        SatmidCatalogPages.clear()
    }

    /**
     * Drops the cached lists for every kind of this raw file; the ".idx5" file on disk stays. The
     * trailing "|" stops a path like /a/b from matching /a/bc.
     */
    fun forget(raw: File) {
        ready.keys.removeAll { it.startsWith(raw.absolutePath + "|") }
    }

    /**
     * True if any kind of this raw file has a cached list.
     */
    fun retains(raw: File): Boolean =
        ready.keys.any { it.startsWith(raw.absolutePath + "|") }

    @Suppress("UNCHECKED_CAST")
    fun <T> open(
        raw: File,
        kind: String,
        mapper: (SatmidIndexRow) -> T,
        checkActive: () -> Unit
    ): SatmidIndexedList<T> {
        val key = "${raw.absolutePath}|$kind"
        // The index sits beside the raw file, for example vod.json gets vod.json.idx5.
        val db = File(raw.parentFile, "${raw.name}.idx5")
        // A cache hit needs the database file to still exist and the raw file's current time and
        // size to equal the stored stamp; otherwise the code goes on to validate or rebuild.
        ready[key]?.takeIf {
            db.isFile &&
                it.stamp == raw.lastModified() &&
                it.bytes == raw.length()
        }?.let { return it.list as SatmidIndexedList<T> }

        // An index is reusable only if it is newer than the raw file and carries schema version 5.
        val valid = db.isFile && db.lastModified() >= raw.lastModified() && runCatching {
            // Any failure to open or read the database, such as a corrupt file, yields false
            // through getOrDefault and so forces a rebuild.
            SQLiteDatabase.openDatabase(
                db.absolutePath,
                null,
                SQLiteDatabase.OPEN_READONLY
            ).use { it.version == 5 }
        }.getOrDefault(false)
        // If build throws, for example from checkActive, the exception leaves open and nothing is
        // cached.
        if (!valid) build(raw, db, kind, checkActive)
        // The stamp is taken after any rebuild, so it matches the raw file that was just indexed.
        return SatmidIndexedList(db, kind, mapper).also {
            it.prime()
            ready[key] = Ready(raw.lastModified(), raw.length(), it)
        }
    }

    private fun build(
        raw: File,
        db: File,
        kind: String,
        checkActive: () -> Unit
    ) {
        val temporary = File(db.parentFile, "${db.name}.tmp")
        // Removes leftovers from an earlier interrupted run, so the CREATE TABLE statements start
        // on an empty file.
        temporary.delete()
        try {
            SQLiteDatabase.openOrCreateDatabase(temporary, null).use { out ->
                out.execSQL(
                    "CREATE TABLE items (" +
                        "seq INTEGER PRIMARY KEY, id INTEGER NOT NULL, " +
                        "name TEXT NOT NULL, extension TEXT NOT NULL, " +
                        "poster TEXT NOT NULL, added INTEGER NOT NULL, " +
                        "rating REAL NOT NULL, archive INTEGER NOT NULL, " +
                        "days INTEGER NOT NULL, epg TEXT NOT NULL, " +
                        "search_name TEXT NOT NULL, sort_name TEXT NOT NULL)"
                )
                // The composite primary key together with INSERT OR IGNORE drops a repeated
                // category for the same row without an error.
                out.execSQL(
                    "CREATE TABLE category_membership (" +
                        "category TEXT NOT NULL, seq INTEGER NOT NULL, " +
                        "PRIMARY KEY(category, seq))"
                )
                // All inserts and index creation share one transaction; if anything throws,
                // endTransaction runs without success and rolls it all back.
                out.beginTransaction()
                try {
                    out.compileStatement(
                        "INSERT OR IGNORE INTO category_membership VALUES (?,?)"
                    ).use { category ->
                        out.compileStatement(
                            "INSERT INTO items VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"
                        ).use { item ->
                            JsonReader(
                                BufferedReader(
                                    InputStreamReader(FileInputStream(raw), Charsets.UTF_8),
                                    8192
                                )
                            ).use { reader ->
                                var seq = 0L
                                // The raw file must be a top-level JSON array of objects; any
                                // other shape makes the reader throw.
                                reader.beginArray()
                                while (reader.hasNext()) {
                                    // Called once per entry, so a cancelled caller can stop
                                    // mid-parse; its exception reaches the outer finally, which
                                    // deletes the temporary file.
                                    checkActive()
                                    // Every field is reset for each entry, so a missing key gets
                                    // its default and never the previous entry's value.
                                    var id = 0
                                    var name = ""
                                    var extension = ""
                                    var icon = ""
                                    var cover = ""
                                    var coverBig = ""
                                    var movieImage = ""
                                    var added = 0L
                                    var lastModified = 0L
                                    var rating = 0.0
                                    var archive = false
                                    var days = 0
                                    var epg = ""
                                    val categories = LinkedHashSet<String>()
                                    reader.beginObject()
                                    while (reader.hasNext()) {
                                        // Keys can come in any order; any key not listed is
                                        // skipped along with its value.
                                        when (reader.nextName()) {
                                            "container_extension" -> extension = readSatmidScalar(reader)
                                            "rating" -> rating = readSatmidScalar(reader)
                                                .replace(",", ".")
                                                .toDoubleOrNull() ?: 0.0
                                            "movie_image" -> movieImage = readSatmidScalar(reader)
                                            "series_id" -> {
                                                val value = readSatmidScalar(reader)
                                                // For series the id comes from series_id and
                                                // stream_id is ignored; for other kinds it is the
                                                // reverse.
                                                if (kind == "series") id = value.toIntOrNull() ?: 0
                                            }
                                            "stream_id" -> {
                                                val value = readSatmidScalar(reader)
                                                if (kind != "series") id = value.toIntOrNull() ?: 0
                                            }
                                            "last_modified" -> lastModified =
                                                readSatmidScalar(reader).toLongOrNull() ?: 0L
                                            "name" -> name = readSatmidScalar(reader)
                                            "added" -> added = readSatmidScalar(reader).toLongOrNull() ?: 0L
                                            "cover" -> cover = readSatmidScalar(reader)
                                            "category_ids" -> {
                                                // category_ids may be an array or a single value.
                                                // Blank entries and the literal "null" are dropped,
                                                // and the set removes duplicates: category_id "12"
                                                // plus category_ids ["12","30"] gives {"12","30"}.
                                                if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                                    reader.beginArray()
                                                    while (reader.hasNext()) {
                                                        readSatmidScalar(reader)
                                                            .takeIf { it.isNotBlank() && it != "null" }
                                                            ?.let { categories.add(it) }
                                                    }
                                                    reader.endArray()
                                                } else {
                                                    readSatmidScalar(reader)
                                                        .takeIf { it.isNotBlank() && it != "null" }
                                                        ?.let { categories.add(it) }
                                                }
                                            }
                                            "tv_archive_duration" -> days =
                                                readSatmidScalar(reader).toIntOrNull() ?: 0
                                            "category_id" -> readSatmidScalar(reader)
                                                .takeIf { it.isNotBlank() && it != "null" }
                                                ?.let { categories.add(it) }
                                            "epg_channel_id" -> epg = readSatmidScalar(reader)
                                            "stream_icon" -> icon = readSatmidScalar(reader)
                                            "tv_archive" -> archive = readSatmidScalar(reader) == "1"
                                            "cover_big" -> coverBig = readSatmidScalar(reader)
                                            else -> reader.skipValue()
                                        }
                                    }
                                    reader.endObject()
                                    // Entries without a usable id are skipped.
                                    if (id > 0) {
                                        // Picks the poster candidates in a preference order that
                                        // depends on kind; live entries use only the stream icon.
                                        val source = when (kind) {
                                            "series" -> firstNonBlank(cover, icon, coverBig, movieImage)
                                            "live" -> icon
                                            else -> firstNonBlank(icon, cover, coverBig, movieImage)
                                        }
                                        val poster = normalizeImageUrl(source)
                                        // A blank or "null" extension, in any case, falls back to
                                        // "ts" for live and "mp4" otherwise.
                                        val container = extension
                                            .takeUnless { it.isBlank() || it.equals("null", true) }
                                            ?: if (kind == "live") "ts" else "mp4"
                                        // A blank name is replaced by a French placeholder that
                                        // depends on kind.
                                        val title = name.ifBlank {
                                            when (kind) {
                                                "live" -> "Cha\u00eene"
                                                "series" -> "S\u00e9rie"
                                                else -> "Film"
                                            }
                                        }
                                        item.clearBindings()
                                        // seq grows only for entries that are kept, so it stays
                                        // dense: entries with ids 5, 0 and 9 get seq 0 and 1.
                                        item.bindLong(1, seq)
                                        item.bindLong(2, id.toLong())
                                        item.bindString(3, title)
                                        item.bindString(4, container)
                                        item.bindString(5, poster)
                                        // For series a positive last_modified takes the place of
                                        // added in the added column.
                                        item.bindLong(
                                            6,
                                            if (kind == "series" && lastModified > 0L) lastModified else added
                                        )
                                        item.bindDouble(7, rating)
                                        item.bindLong(8, if (archive) 1 else 0)
                                        item.bindLong(9, days.toLong())
                                        item.bindString(10, epg)
                                        // search_name is lowercased in Locale.ROOT, while
                                        // sort_name uses the device locale, so the two can differ,
                                        // for example for "I" under a Turkish locale.
                                        item.bindString(11, title.lowercase(Locale.ROOT))
                                        item.bindString(12, title.lowercase(Locale.getDefault()))
                                        item.executeInsert()
                                        // Each membership row points back to the item through the
                                        // same seq.
                                        categories.forEach { categoryId ->
                                            category.clearBindings()
                                            category.bindString(1, categoryId)
                                            category.bindLong(2, seq)
                                            category.executeInsert()
                                        }
                                        seq++
                                    }
                                }
                                reader.endArray()
                            }
                        }
                    }
                    // The indexes are built after the bulk insert, inside the same transaction.
                    // Each ends in seq, which gives a fixed order when the sort keys tie.
                    out.execSQL(
                        "CREATE INDEX added_order ON items(added DESC,id DESC,seq ASC)"
                    )
                    out.execSQL(
                        "CREATE INDEX number_order ON items(id ASC,seq ASC)"
                    )
                    out.execSQL(
                        "CREATE INDEX rating_order ON items(rating DESC,sort_name ASC,seq ASC)"
                    )
                    out.execSQL(
                        "CREATE INDEX name_order ON items(sort_name ASC,seq ASC)"
                    )
                    out.setTransactionSuccessful()
                } finally {
                    out.endTransaction()
                }
                // The version is set only after the commit; open treats version 5 as proof that
                // the build finished.
                out.version = 5
            }
            // A second check comes before the live index is touched, so a cancellation after
            // parsing leaves the old database in place.
            checkActive()
            // The old file is deleted first because renameTo can fail when the target exists; a
            // failed rename raises IOException.
            if (db.exists()) db.delete()
            if (!temporary.renameTo(db)) throw IOException("Index indisponible")
        } finally {
            // After a successful rename the temporary file no longer exists, so these deletes only
            // remove a partial file and its rollback journal after a failure.
            temporary.delete()
            File("${temporary.path}-journal").delete()
        }
    }
}
