package com.example.satmid.IPTV

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val youtubeVideoId = Regex("[A-Za-z0-9_-]{11}")

/**
 * Resolves [trailer] (a YouTube id or link, or a direct video link) with SatmidTrailerResolver on
 * the IO pool, then hands the resolved video to the device's video viewer, titled [title]. When
 * the resolver returns separate video and audio, only the video address can be handed over.
 * Resolution and launch errors reach the caller.
 */
internal suspend fun openTrailer(context: Context, trailer: String, title: String) {
    val source = withContext(Dispatchers.IO) { SatmidTrailerResolver.resolve(trailer) }
    val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(Uri.parse(source.videoUrl), "video/*")
        putExtra(Intent.EXTRA_TITLE, title)
        // Outside an activity, a new task is needed to start one.
        if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

/**
 * The 11-character video id of a bare id or of a YouTube link (watch?v=, youtu.be/, embed/,
 * shorts/, v/, live/, also on youtube-nocookie.com); null for anything else.
 */
internal fun extractYoutubeVideoId(raw: String): String? {
    val text = raw.trim()
    if (youtubeVideoId.matches(text)) return text
    val uri = runCatching { URI(if ("://" in text) text else "https://$text") }.getOrNull() ?: return null
    if (uri.scheme?.lowercase() !in setOf("http", "https")) return null
    val host = uri.host?.lowercase().orEmpty()
    val segments = uri.path.orEmpty().split('/').filter { it.isNotEmpty() }
    val candidate = when {
        host == "youtu.be" -> segments.firstOrNull()
        host == "youtube.com" || host.endsWith(".youtube.com") ||
            host == "youtube-nocookie.com" || host.endsWith(".youtube-nocookie.com") -> {
            uri.rawQuery.orEmpty().split('&')
                .firstOrNull { it.startsWith("v=") }
                ?.removePrefix("v=")
                ?: segments.takeIf { it.size >= 2 && it[0] in setOf("embed", "shorts", "v", "live") }?.get(1)
        }
        else -> null
    }
    return candidate?.takeIf { youtubeVideoId.matches(it) }
}
