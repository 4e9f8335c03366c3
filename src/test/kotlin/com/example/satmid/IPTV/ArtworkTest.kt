/*
 * Runs a loopback HTTP server that serves one small PNG and counts the requests for each path. The
 * tests check that SatmidPreparedArtwork.warm writes a poster file for one size and that
 * satmidImageRequest then uses that file instead of the URL. They check that the poster window
 * worker reads prepared posters from disk, fetches the others and survives a 404, and that clear
 * removes prepared files. Two latches hold a /slow request open, so a clear can happen while a
 * load is still in flight.
 */
package com.example.satmid.IPTV

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Posters prepared on disk, through Coil, from a local image server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArtworkTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Per-path request counts; exact counts prove that a prepared poster is read from disk and not
     * fetched again.
     */
    private val hits = ConcurrentHashMap<String, Int>()
    /**
     * Counted down once the server has received a /slow request, so the test knows the load is in
     * flight.
     */
    private val held = CountDownLatch(1)
    /**
     * Lets the held /slow request answer; the handler gives up waiting after 10 seconds.
     */
    private val release = CountDownLatch(1)
    /**
     * An 8×12 PNG, so a fetched file can be decoded back into a bitmap.
     */
    private val png = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Serves the PNG; /missing* answers 404 and /slow* waits until the test releases it. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            hits.merge(path, 1, Int::plus)
            if (path.startsWith("/slow")) { held.countDown(); release.await(10, TimeUnit.SECONDS) }
            val body = png.takeUnless { path.startsWith("/missing") }
            // With com.sun.net.httpserver, a length of -1 means the response has no body, which
            // fits the 404 case.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1L)
            exchange.responseBody.use { out -> body?.let(out::write) }
        }
        start()
    }

    /**
     * The server was bound to port 0, so the port the system picked is read back from the server's
     * address.
     */
    private fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    @After
    fun close() {
        // Releases any handler still waiting on /slow, so stopping the server does not wait for
        // the 10-second timeout.
        release.countDown()
        server.stop(0)
    }

    @Test
    fun warmPreparesThePosterFileThatRequestsAndThePosterWindowUse() {
        SatmidCatalogDisk.initialize(context)
        SatmidPreparedArtwork.initialize(context)
        val poster = url("a.png")
        await { SatmidPreparedArtwork.warm(context, poster, 240, 360) }
        val file = SatmidPreparedArtwork.local(poster, 240, 360)
        // The stored bytes must decode as an image, not merely exist.
        assertNotNull(BitmapFactory.decodeByteArray(file!!.readBytes(), 0, file.length().toInt()))
        // Once the file for this size is prepared, the image request's data is that File.
        assertEquals(file, satmidImageRequest(context, poster, 240, 360).data)
        // Another size is another file, not prepared yet: the request still asks the URL.
        assertNull(SatmidPreparedArtwork.local(poster, 120, 180))
        assertEquals(poster, satmidImageRequest(context, poster, 120, 180).data)

        // Worker 0 takes posters 0 and 2: the prepared one is read from disk, the other is fetched;
        // worker 1 takes the failing one and does not throw.
        val posters = listOf(poster, url("missing.png"), url("b.png"))
        await { satmidPosterWindowWorker(posters, 0, context) }
        // The single hit on /a.png is the warm call above, so worker 0 read poster 0 from disk.
        assertEquals(mapOf("/a.png" to 1, "/b.png" to 1), hits.toMap())
        await { satmidPosterWindowWorker(posters, 1, context) }
        // The 404 was requested once, and the worker returned normally.
        assertEquals(1, hits["/missing.png"])
        await { SatmidPreparedArtwork.warm(context, poster, 240, 360) }
        // Warming a poster that is already prepared makes no new request.
        assertEquals(1, hits["/a.png"])

        SatmidPreparedArtwork.clear()
        assertNull(SatmidPreparedArtwork.local(poster, 240, 360))
        // After a clear, the request falls back to the URL.
        assertEquals(poster, satmidImageRequest(context, poster, 240, 360).data)
    }

    @Test
    fun aFailedLoadOrAClearDuringTheLoadWritesNothing() {
        SatmidCatalogDisk.initialize(context)
        SatmidPreparedArtwork.initialize(context)
        val missing = url("missing.png")
        // A 404 makes warm fail, and no file is left behind for that size.
        assertTrue(runCatching { await { SatmidPreparedArtwork.warm(context, missing, 240, 360) } }.isFailure)
        assertNull(SatmidPreparedArtwork.local(missing, 240, 360))

        val slow = url("slow.png")
        await {
            coroutineScope {
                val warming = async { SatmidPreparedArtwork.warm(context, slow, 240, 360) }
                // The wait runs on the IO pool, so the coroutine running the warm is not blocked
                // while the test waits for the server.
                withContext(Dispatchers.IO) { held.await(10, TimeUnit.SECONDS) }
                // The clear happens while the request is held open, before the image arrives.
                SatmidPreparedArtwork.clear()
                release.countDown()
                warming.await()
            }
        }
        assertEquals(1, hits["/slow.png"])
        // The image was fetched once, but because the clear came during the load, no file was
        // kept.
        assertNull(SatmidPreparedArtwork.local(slow, 240, 360))
    }
}
