/*
 * Builds and queries a per-account SQLite cache of the server's live stream list, then uses it to
 * find other versions of the current channel. initialize must run first to set the cache
 * directory, or path throws. prepare runs under a mutex and reuses a database younger than six
 * hours whose schema version is 3. Otherwise it streams the get_live_streams JSON into a temporary
 * database and renames that file into place. variants calls prepare, reads the rows that share the
 * current channel's identity, drops rows from a different region and returns the rest sorted by
 * quality rank.
 */
package com.example.satmid.IPTV

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest

internal object SatmidQualityIndex {
    /**
     * Cache lifetime in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000, or six hours, measured
     * against the file's last-modified time.
     */
    private const val TTL = 6 * 60 * 60 * 1000L
    /**
     * Makes concurrent prepare calls run one at a time, so a later caller finds the file an
     * earlier one built.
     */
    private val gate = Mutex()
    /**
     * Stays null until initialize runs; until then clear does nothing and path throws.
     */
    private var directory: File? = null

    fun initialize(context: Context) {
        directory = File(context.cacheDir, "satmid_quality_v1").also(File::mkdirs)
    }

    fun clear() {
        // Deletes every file in the cache directory, covering every account's index; a null
        // listFiles result becomes an empty list.
        directory?.listFiles().orEmpty().forEach(File::delete)
    }

    fun path(username: String, password: String): File {
        // The name is the SHA-256 of the server family, username and password joined by '|', so
        // each server and account pair gets its own database file.
        val key = MessageDigest.getInstance("SHA-256")
            .digest("${satmidServerFamily()}|$username|$password".toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return File(directory ?: error("Required value was null."), "$key.db")
    }

    suspend fun prepare(username: String, password: String): File = gate.withLock {
        withContext(Dispatchers.IO) {
            val destination = path(username, password)
            // A cached index is reused while it is fresh and has the expected schema version.
            val valid = destination.exists() &&
                System.currentTimeMillis() - destination.lastModified() < TTL &&
                runCatching {
                    // Any failure to open counts as invalid, so an unreadable file is rebuilt
                    // instead of raising an error.
                    SQLiteDatabase.openDatabase(destination.path, null, SQLiteDatabase.OPEN_READONLY)
                        .use { it.version == 3 }
                }.getOrDefault(false)
            if (!valid) {
                // Writing into a fresh .tmp file keeps a half-built index from ever sitting at the
                // destination path.
                val temporary = File("${destination.path}.tmp")
                temporary.delete()
                // Captured because the reader callback cannot suspend; calling ensureActive on
                // this context lets cancellation stop the long parse with a CancellationException.
                val jobContext = currentCoroutineContext()
                try {
                    SQLiteDatabase.openOrCreateDatabase(temporary, null).use { db ->
                        db.execSQL(
                            "CREATE TABLE variants (id INTEGER PRIMARY KEY, identity TEXT NOT NULL, " +
                                "name TEXT NOT NULL, category TEXT NOT NULL, extension TEXT NOT NULL, " +
                                "icon TEXT NOT NULL, archive INTEGER NOT NULL, days INTEGER NOT NULL, " +
                                "epg TEXT NOT NULL, direct TEXT NOT NULL)"
                        )
                        // The value returned by read is not used here; the callback's empty list
                        // carries nothing, because the rows go straight into the table.
                        SatmidCatalogDisk.read(
                            "$SERVER_URL/player_api.php?username=${enc(username)}" +
                                "&password=${enc(password)}&action=get_live_streams"
                        ) { reader ->
                            db.beginTransaction()
                            // All inserts share one transaction; if parsing or cancellation
                            // throws, endTransaction runs without setTransactionSuccessful and the
                            // rows roll back.
                            try {
                                // INSERT OR REPLACE means a repeated stream_id keeps the last
                                // object seen.
                                db.compileStatement(
                                    "INSERT OR REPLACE INTO variants VALUES (?,?,?,?,?,?,?,?,?,?)"
                                ).use { statement ->
                                    reader.beginArray()
                                    while (reader.hasNext()) {
                                        jobContext.ensureActive()
                                        // Defaults cover keys an object lacks; a missing or
                                        // non-numeric stream_id stays 0, and that object is
                                        // skipped below.
                                        var id = 0
                                        var name = ""
                                        var category = ""
                                        var extension = "ts"
                                        var icon = ""
                                        var archive = false
                                        var days = 0
                                        var epg = ""
                                        var direct = ""
                                        reader.beginObject()
                                        while (reader.hasNext()) {
                                            when (reader.nextName()) {
                                                "stream_id" -> id = readSatmidScalar(reader).toIntOrNull() ?: 0
                                                "name" -> name = readSatmidScalar(reader)
                                                "category_id" -> category = readSatmidScalar(reader)
                                                "container_extension" -> extension = readSatmidScalar(reader)
                                                "stream_icon" -> icon = readSatmidScalar(reader)
                                                "tv_archive" -> archive = readSatmidScalar(reader) == "1"
                                                "tv_archive_duration" -> days = readSatmidScalar(reader).toIntOrNull() ?: 0
                                                "epg_channel_id" -> epg = readSatmidScalar(reader)
                                                "direct_source" -> direct = readSatmidScalar(reader)
                                                else -> reader.skipValue()
                                            }
                                        }
                                        reader.endObject()
                                        // Only positive ids are stored.
                                        if (id > 0) {
                                            statement.clearBindings()
                                            statement.bindLong(1, id.toLong())
                                            statement.bindString(2, satmidLiveIdentity(name))
                                            statement.bindString(3, name)
                                            statement.bindString(4, category)
                                            // Example: "" or the literal text "null" is stored as
                                            // "ts", while "mkv" stays "mkv".
                                            statement.bindString(5, extension.ifBlank { "ts" }.takeUnless { it == "null" } ?: "ts")
                                            statement.bindString(6, normalizeImageUrl(icon))
                                            statement.bindLong(7, if (archive) 1L else 0L)
                                            statement.bindLong(8, days.toLong())
                                            statement.bindString(9, epg)
                                            statement.bindString(10, direct)
                                            statement.executeInsert()
                                        }
                                    }
                                    reader.endArray()
                                }
                                // The index is built after the bulk insert and serves the identity
                                // = ? lookup in variants.
                                db.execSQL("CREATE INDEX quality_identity ON variants(identity)")
                                // The freshness check requires version 3, so the version is set
                                // inside the transaction that commits.
                                db.version = 3
                                db.setTransactionSuccessful()
                            } finally {
                                db.endTransaction()
                            }
                            emptyList<Unit>()
                        }
                    }
                    // Checked again after the database closes, so a cancelled build does not
                    // replace the existing file.
                    jobContext.ensureActive()
                    if (destination.exists()) destination.delete()
                    // If renameTo fails, check throws an IllegalStateException carrying this
                    // message.
                    check(temporary.renameTo(destination)) { "Index qualité indisponible" }
                } finally {
                    // Runs on success and failure alike; after a successful rename the temporary
                    // path is gone, so this clears only what a failed build leaves behind,
                    // including the SQLite journal.
                    temporary.delete()
                    File("${temporary.path}-journal").delete()
                }
            }
            destination
        }
    }

    suspend fun variants(
        username: String,
        password: String,
        current: LiveChannel,
        currentCategory: Category?,
        categories: List<Category>
    ): List<SatmidLiveVariant> {
        val index = prepare(username, password)
        return withContext(Dispatchers.IO) {
            val names = categories.associateBy(Category::id)
            val identity = satmidLiveIdentity(current.name)
            // If the channel name yields no region, the region is taken from its category's name.
            val region = satmidLiveRegion(current.name).ifBlank {
                satmidLiveRegion(currentCategory?.name.orEmpty())
            }
            val result = mutableListOf<SatmidLiveVariant>()
            // If identity is blank, the loop condition stops before reading any row.
            SQLiteDatabase.openDatabase(index.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.query(
                    "variants", null, "identity = ?", arrayOf(identity),
                    null, null, "id"
                ).use { rows ->
                    while (identity.isNotBlank() && rows.moveToNext()) {
                        val category = names[rows.getString(3)] ?: Category(rows.getString(3), "Bouquet ${rows.getString(3)}")
                        val name = rows.getString(2)
                        val rowRegion = satmidLiveRegion(name).ifBlank { satmidLiveRegion(category.name) }
                        // A row is dropped only when both regions are known and differ; if either
                        // is blank, the row is kept.
                        if (region.isNotBlank() && rowRegion.isNotBlank() && region != rowRegion) continue
                        // The column positions follow the CREATE TABLE order, skipping identity at
                        // index 1.
                        val channel = LiveChannel(
                            rows.getInt(0), name, rows.getString(4), rows.getString(5),
                            rows.getInt(6) != 0, rows.getInt(7), rows.getString(8),
                            rows.getString(9)
                        )
                        result.add(SatmidLiveVariant(channel, category, satmidVariantLabel(name, category.name)))
                    }
                }
            }
            // The current channel is always in the result, even when it is not in the index or was
            // filtered out by region.
            if (result.none { it.channel.id == current.id }) {
                result.add(
                    SatmidLiveVariant(
                        current,
                        currentCategory ?: Category("", "Version actuelle"),
                        satmidVariantLabel(current.name, currentCategory?.name.orEmpty())
                    )
                )
            }
            // distinctBy keeps the first entry for each id; sortedWith is stable, so rows with the
            // same rank and category name stay in id order.
            result.distinctBy { it.channel.id }.sortedWith(
                compareBy<SatmidLiveVariant> { satmidQualityRank(it.label) }.thenBy { it.category.name }
            )
        }
    }
}
