package com.example.satmid.IPTV

import android.content.Context
import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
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

    /**
     * Loads the image once through Coil at width x height and stores it as PNG at path(). A file
     * already prepared is kept; a failed load throws its error; nothing is written when clear()
     * came during the load.
     */
    private suspend fun warmArtwork(url: String, width: Int, height: Int, context: Context) {
        val file = path(url, width, height) ?: return
        // Equal keys always share one of the 4 mutexes, so a second warm of the same image waits
        // and then finds the file.
        locks[file.name.hashCode().mod(locks.size)].withLock {
            if (file.isFile && file.length() > 0L) return
            // Captured before loading so that a clear() during the load is detected before
            // anything is written.
            val startedGeneration = synchronized(this) { generation }
            val request = ImageRequest.Builder(context)
                .data(url)
                .size(width, height)
                .allowHardware(false)
                .build()
            val bitmap = when (val result = Coil.imageLoader(context).execute(request)) {
                is SuccessResult -> result.drawable.toBitmap()
                is ErrorResult -> throw result.throwable
            }
            currentCoroutineContext().ensureActive()
            synchronized(this) {
                if (generation != startedGeneration) return
                // Written aside and then renamed so local() never returns a partial image.
                val temporary = File("${file.path}.tmp")
                try {
                    temporary.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    if (!temporary.renameTo(file)) error("Préparation : impossible d’enregistrer une image.")
                } finally {
                    temporary.delete()
                }
            }
        }
    }
}
