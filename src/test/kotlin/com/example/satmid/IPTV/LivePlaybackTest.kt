/*
 * Runs the shared live player pool and the player screen's listener against a local HTTP server.
 * The server answers 403 on every path except /hls/, where it serves a one-segment HLS playlist.
 * The first test acquires a player for the first of two addresses and attaches a listener built
 * like the screen's. It waits for that listener to step to the second address, then checks that
 * acquiring the second address gives the same player with a new session, and that the old
 * session's listener no longer changes its state. The second test plays an HLS address on a fresh
 * pool and after a switch from a .ts address.
 */
package com.example.satmid.IPTV

import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The shared live player and the player screen's listener, against a server that refuses. */
@RunWith(RobolectricTestRunner::class)
class LivePlaybackTest {
    /**
     * Bound to loopback on port 0 so the system picks a free port, read later through
     * address.port; a backlog of 0 lets HttpServer use its default.
     */
    private val refusing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // A length of -1 sends the 403 with no body. HttpServer routes each request to the longest
        // matching context prefix, so /hls/ requests reach the next handler and everything else is
        // refused.
        createContext("/") { it.sendResponseHeaders(403, -1L); it.close() }
        createContext("/hls/") {
            // One 2-second segment and no end-list tag, so by the HLS rules the playlist describes
            // a live stream.
            val playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.0,\n0.ts\n".toByteArray()
            it.responseHeaders.add("Content-Type", "application/vnd.apple.mpegurl")
            it.sendResponseHeaders(200, playlist.size.toLong())
            it.responseBody.use { body -> body.write(playlist) }
        }
        start()
    }

    @After
    fun close() {
        // The pool is emptied before the server stops with no delay, so the next test acquires
        // from an empty pool.
        SatmidLivePlayerPool.clear()
        refusing.stop(0)
    }

    /** The state one player screen gives its listener, as in the screen: auto fallback, live. */
    private class Screen(urls: List<String>, active: String, player: ExoPlayer, session: Long) {
        /**
         * Starts at the position of active in urls; an address missing from the list would give
         * -1.
         */
        val index = mutableIntStateOf(urls.indexOf(active))
        val loading = mutableStateOf(true)
        val error = mutableStateOf("")
        val frame = mutableStateOf(false)
        val rejected = mutableStateOf(false)
        /**
         * Arguments are positional in PlayerScreenListener's order. The same index state is passed
         * both wrapped in another state and bare. frame, loading, error, index and rejected are
         * the states the test reads back, and the rest are fresh states no assertion reads.
         */
        val listener = PlayerScreenListener(
            active, 0L, player, true, true, null, RuntimeEnvironment.getApplication(), session, frame,
            loading, error, mutableStateOf(false), mutableStateOf(urls), mutableStateOf(index), index,
            PlayerMode.MEDIA3, mutableIntStateOf(0), mutableStateOf(null), mutableStateOf(true), 0L, urls, rejected
        )
    }

    /**
     * Polls done, advancing the main looper by 100 ms of virtual time per pass. The 5 ms real
     * sleep lets the player's network threads progress, and the loop gives up after 30 s of
     * wall-clock time.
     */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        // done is checked once more, so a condition first met on the last pass still passes.
        assertTrue("not reached in 30 s", done())
    }

    @Test
    fun oneSharedPlayerMovesToTheNextAddressAndShowsTheRefusal() {
        val context = RuntimeEnvironment.getApplication()
        val base = "http://127.0.0.1:${refusing.address.port}/live/u/p"
        val urls = listOf("$base/1.ts", "$base/2.ts")
        // Both addresses differ only in their last segment, and both hit the 403 handler.
        val player = SatmidLivePlayerPool.acquire(context, urls[0])
        val firstSession = SatmidLivePlayerPool.sessionId()
        // Right after acquire, the pool's current session id is the one the player belongs to.
        assertTrue(player.ownsLiveSession(true, firstSession))
        val first = Screen(urls, urls[0], player, firstSession)
        player.addListener(first.listener)
        // A refused address that is not the last one only moves on to the next address.
        until { first.index.intValue == 1 }
        assertEquals("", first.error.value)

        // The next address reuses the one player with a new source and a new session.
        assertSame(player, SatmidLivePlayerPool.acquire(context, urls[1]))
        // The second acquire keeps the instance but replaces its media item with urls[1].
        assertEquals(urls[1], player.currentMediaItem?.localConfiguration?.uri.toString())
        val second = Screen(urls, urls[1], player, SatmidLivePlayerPool.sessionId())
        player.addListener(second.listener)
        // Once the second acquire has run, the first session id no longer owns the player.
        assertFalse(player.ownsLiveSession(true, firstSession))

        // The last address ending shows the French error; its first frame records it as working.
        second.listener.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals("Aucune source de cette chaîne ne répond. Réessayez plus tard.", second.error.value)
        // A first frame sets frame, clears error, and moves the working address to the front of
        // the remembered order: 2.ts, then 1.ts.
        second.listener.onRenderedFirstFrame()
        assertTrue(second.frame.value)
        assertEquals("", second.error.value)
        assertEquals(listOf(urls[1], urls[0]), SatmidLiveAddressMemory.order(urls))

        // The stale session's listener changes nothing any more.
        first.loading.value = true
        first.listener.onRenderedFirstFrame()
        assertFalse(first.frame.value)
        // The real player keeps requesting urls[1]. Its 403 reaches the second listener, which
        // reports the HTTP status and marks the source rejected.
        until { second.error.value.isNotEmpty() }
        assertEquals("Serveur refuse ce flux (HTTP 403). Réessayez plus tard.", second.error.value)
        assertTrue(second.rejected.value)
        assertTrue(first.loading.value)

        // Any other failure of the last address shows its error code.
        second.listener.onPlayerError(PlaybackException("x", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        assertEquals("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", second.error.value)
    }

    @Test
    fun hlsAddressesPlayOnAFreshPoolAndAfterASwitch() {
        val context = RuntimeEnvironment.getApplication()
        val base = "http://127.0.0.1:${refusing.address.port}"
        val hls = "$base/hls/live.m3u8"
        // On a fresh pool the player handed out is owned by the pool, and its item is the HLS
        // address itself.
        val fresh = SatmidLivePlayerPool.acquire(context, hls)
        assertTrue(SatmidLivePlayerPool.owns(fresh))
        assertEquals(hls, fresh.currentMediaItem?.localConfiguration?.uri.toString())

        // The second case starts from an empty pool. A .ts player switched to the HLS address must
        // stay the same instance and carry the new address.
        SatmidLivePlayerPool.clear()
        val player = SatmidLivePlayerPool.acquire(context, "$base/live/u/p/1.ts")
        assertSame(player, SatmidLivePlayerPool.acquire(context, hls))
        assertEquals(hls, player.currentMediaItem?.localConfiguration?.uri.toString())
    }
}
