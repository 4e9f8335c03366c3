package com.example.satmid.IPTV

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest

internal object SatmidPreparedArtwork {
    private var directory: File? = null
    private val locks = Array(4) { Mutex() }
    private var generation = 0L

    fun initialize(context: Context) {
        directory = File(context.filesDir, "satmid_artwork_v1").apply { mkdirs() }
    }

    @Synchronized
    fun clear() {
        generation += 1
        directory?.listFiles().orEmpty().forEach { it.delete() }
    }

    /**
     * Returns null until initialize() has set the directory.
     */
    private fun path(url: String, width: Int, height: Int): File? {
        val root = directory ?: return null
        // The trimmed URL and the size make up the key, so each size gets its own file. The
        // 32-byte digest becomes a 64-character hex name.
        val key = MessageDigest.getInstance("SHA-256")
            .digest("${url.trim()}|$width|$height".toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
        return File(root, "$key.png")
    }

    fun local(url: String, width: Int, height: Int): File? =
        path(url, width, height)?.takeIf { it.isFile && it.length() > 0L }

    suspend fun warm(context: Context, url: String, width: Int, height: Int) {
        // Blank URLs are skipped and never reach the IO dispatcher.
        if (url.isBlank()) return
        withContext(Dispatchers.IO) { warmArtwork(url, width, height, context) }
    }
}
