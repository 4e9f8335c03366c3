/*
 * Checks that the live and VOD address memories put the candidate address that last worked first.
 * The live memory also carries a success over to other channels on the same endpoint. The VOD
 * memory drops repeated candidates, keeps a software flag for the address it recorded, and can
 * forget a success. A recorded success stops counting after an hour on the Robolectric shadow
 * clock.
 */
package com.example.satmid.IPTV

import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** An address that worked is tried first next time. */
@RunWith(RobolectricTestRunner::class)
class AddressMemoryTest {
    @Test
    fun liveAddressesThatWorkedComeFirstForTheSameSetAndTheSameEndpoint() {
        val a = "http://live-a.test/live/u/p/7.ts"
        val b = "http://live-b.test/live/u/p/7.m3u8"
        assertEquals(listOf(a, b), SatmidLiveAddressMemory.order(listOf(a, b)))
        // Recording an address that is not among the candidates leaves the given order unchanged.
        SatmidLiveAddressMemory.record(listOf(a, b), "http://elsewhere.test/7.ts")
        assertEquals(listOf(a, b), SatmidLiveAddressMemory.order(listOf(a, b)))
        SatmidLiveAddressMemory.record(listOf(a, b), b)
        assertEquals(listOf(b, a), SatmidLiveAddressMemory.order(listOf(a, b)))
        // Another channel on the endpoint that worked (same directory and extension) goes first too.
        val other = listOf("http://live-a.test/live/u/p/9.ts", "http://live-b.test/live/u/p/9.m3u8")
        // Channel 9's addresses were never recorded, yet they follow channel 7's success, so [a9,
        // b9] comes back as [b9, a9].
        assertEquals(other.reversed(), SatmidLiveAddressMemory.order(other))
    }

    @Test
    fun vodAddressThatWorkedComesFirstForAnHour() {
        val a = "http://vod-a.test/movie/u/p/3.mkv"
        val b = "http://vod-b.test/movie/u/p/3.mkv"
        SatmidVodAddressMemory.record(listOf(a, b), "http://elsewhere.test/3.mkv", software = true)
        // Besides keeping the order, the VOD memory drops the repeated a, so three candidates give
        // two.
        assertEquals(listOf(a, b), SatmidVodAddressMemory.order(listOf(a, b, a)))
        SatmidVodAddressMemory.record(listOf(a, b), b, software = true)
        assertEquals(listOf(b, a), SatmidVodAddressMemory.order(listOf(a, b, a)))
        // The software flag is stored only for the address that was recorded as working.
        assertTrue(SatmidVodAddressMemory.software(b))
        assertFalse(SatmidVodAddressMemory.software(a))
        // The candidates passed to forget may come in any order.
        SatmidVodAddressMemory.forget(listOf(b, a))
        assertEquals(listOf(a, b), SatmidVodAddressMemory.order(listOf(a, b)))

        SatmidVodAddressMemory.record(listOf(a, b), b, software = false)
        assertTrue(SatmidVodAddressMemory.hasRecentSuccess(listOf(b, a)))
        // 61 minutes is one minute past the hour, so the success has expired and the order returns
        // to the input order.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61))
        assertFalse(SatmidVodAddressMemory.hasRecentSuccess(listOf(a, b)))
        assertEquals(listOf(a, b), SatmidVodAddressMemory.order(listOf(a, b)))
    }
}
