/*
 * Turns a raw trailer reference into playable addresses. Non-YouTube http(s) links pass through
 * unchanged, while YouTube links are resolved with NewPipe. NewPipe is set up once, on first use,
 * with a downloader built on HttpURLConnection. Stream choice falls back in order: a muxed
 * progressive stream, then the HLS manifest, then a separate video-only and audio pair.
 */
package com.example.satmid.IPTV

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.stream.DeliveryMethod
import org.schabi.newpipe.extractor.stream.StreamInfo

object SatmidTrailerResolver {
    /**
     * Set only after NewPipe.init returns, so a setup that throws is tried again on the next call.
     */
    private var initialized = false
    /** The watch page address of a video id; a setting, so that a local server can stand in. */
    internal var watchUrl = "https://www.youtube.com/watch?v="

    @Synchronized
    private fun initialize() {
        if (initialized) return

        NewPipe.init(object : Downloader() {
            override fun execute(request: Request): Response {
                val connection = URL(request.url()).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 12_000
                    connection.readTimeout = 15_000
                    connection.requestMethod = request.httpMethod()
                    connection.setRequestProperty("User-Agent", "Mozilla/5.0")
                    // Several values for one header are joined with commas into a single header
                    // line.
                    request.headers().forEach { (name, values) ->
                        connection.setRequestProperty(name, values.joinToString(separator = ", "))
                    }

                    request.dataToSend()?.let { payload ->
                        connection.doOutput = true
                        connection.outputStream.use { out -> out.write(payload) }
                    }

                    val responseCode = connection.responseCode
                    // Error responses are read from errorStream, which may be null; the body is
                    // then empty instead of the call failing.
                    val stream = if (responseCode < 400) connection.inputStream else connection.errorStream
                    val body = stream?.bufferedReader()?.use { reader -> reader.readText() }.orEmpty()
                    // HttpURLConnection reports the status line under a null key, and dropping it
                    // lets the remaining keys be cast to String.
                    val headers = connection.headerFields
                        .filterKeys { key -> key != null }
                        .mapKeys { (key, _) -> key as String }

                    return Response(
                        responseCode,
                        connection.responseMessage ?: "",
                        headers,
                        body,
                        connection.url.toString()
                    )
                } finally {
                    connection.disconnect()
                }
            }
        })
        initialized = true
    }

    @Throws(IOException::class, URISyntaxException::class, ExtractionException::class)
    fun resolve(raw: String): SatmidTrailerSource {
        // An extracted video id is rewritten to the watch address; otherwise the trimmed input is
        // used as it stands.
        val trailerUrl = extractYoutubeVideoId(raw)
            ?.let { videoId -> "$watchUrl$videoId" }
            ?: raw.trim()
        val host = URI(trailerUrl).host?.lowercase().orEmpty()
        // Matches the watch prefix, youtube.com and youtube-nocookie.com with their subdomains,
        // and youtu.be exactly.
        val isYoutube = trailerUrl.startsWith(watchUrl) || host == "youtube.com" || host.endsWith(".youtube.com") ||
            host == "youtu.be" || host == "youtube-nocookie.com" ||
            host.endsWith(".youtube-nocookie.com")

        if (!isYoutube) {
            // Any other link must be http or https; an ftp link, for example, throws
            // IllegalArgumentException.
            require(trailerUrl.startsWith("https://") || trailerUrl.startsWith("http://"))
            return SatmidTrailerSource(videoUrl = trailerUrl)
        }

        initialize()
        val streamInfo = StreamInfo.getInfo(trailerUrl)
        streamInfo.videoStreams
            .filter { stream -> stream.isUrl && stream.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
            .sortedByDescending { stream -> minOf(stream.height, 1080) }
            .firstOrNull()
            ?.let { stream -> return SatmidTrailerSource(videoUrl = stream.content) }

        // When no usable muxed stream exists, a non-blank HLS manifest is returned as the only
        // address.
        streamInfo.hlsUrl.takeIf { url -> url.isNotBlank() }?.let { url ->
            return SatmidTrailerSource(videoUrl = url)
        }

        val video = streamInfo.videoOnlyStreams
            .filter { stream -> stream.isUrl && stream.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
            .sortedByDescending { stream -> minOf(stream.height, 1080) }
            .firstOrNull()
        // The first usable progressive audio stream is taken, with no ranking.
        val audio = streamInfo.audioStreams
            .firstOrNull { stream -> stream.isUrl && stream.deliveryMethod == DeliveryMethod.PROGRESSIVE_HTTP }
        // If either half is missing, IllegalArgumentException is thrown with this message.
        require(video != null && audio != null) {
            "Aucun flux vidéo et audio exploitable pour cette bande-annonce."
        }
        return SatmidTrailerSource(
            videoUrl = video.content,
            audioUrl = audio.content
        )
    }
}
