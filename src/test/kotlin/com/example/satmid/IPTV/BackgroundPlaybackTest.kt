/*
 * Drives MainActivity under Robolectric, with the activation API pointed at a stub server and a
 * player aimed at a socket that never answers. Pausing with no player starts nothing. Pausing with
 * a playing player starts SatmidPlaybackService, whose foreground notification and single action
 * are checked. Releasing the player while the app is in the background is deferred until the app
 * resumes; resuming stops the service, which stops itself within two seconds of main-looper time.
 */
package com.example.satmid.IPTV

import android.app.Notification
import android.os.Looper
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ActivationStubServer

/** A playing player keeps playing in the background under a notification. */
@RunWith(RobolectricTestRunner::class)
class BackgroundPlaybackTest {
    @Test
    fun pausingWhilePlayingStartsTheServiceUntilTheLastPlayerLeaves() {
        // The stream server accepts the connection and never answers, so the player stays buffering.
        ActivationStubServer().use { activation ->
            ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
                ActivationApi.BASE_URL = activation.baseUrl
                val app = RuntimeEnvironment.getApplication()
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
                activity.pause()
                // With no player yet, pausing starts no service.
                assertNull(shadowOf(app).nextStartedService)
                activity.resume()

                val player = app.createPlayer(
                    "http://127.0.0.1:${silent.localPort}/movie/u/p/1.mp4", VideoProfileMode.QUALITE_MAX,
                    autoPlay = true, useRecovery = true, useHardware = true, needsFocusAudio = false
                )
                // The registry counts the auto-playing player as playing even though no data
                // arrives.
                assertTrue(SatmidPlaybackRegistry.isPlaying())
                activity.pause()
                // Robolectric only records the started intent; it does not run the service.
                val intent = shadowOf(app).nextStartedService
                assertEquals(SatmidPlaybackService::class.java.name, intent.component?.className)

                // The service is built from the captured intent and taken through onCreate and
                // onStartCommand by hand.
                val service = Robolectric.buildService(SatmidPlaybackService::class.java, intent).create().startCommand(0, 1).get()
                val notification = shadowOf(service).lastForegroundNotification
                assertEquals("Lecture en arrière-plan", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
                assertEquals("Arrêter", notification.actions.single().title.toString())

                // Released in the background, the player is kept until the app comes back.
                SatmidExoPlayerReleaseGuard.release(player)
                // While the app is in the background, the release is deferred and the player stays
                // alive.
                assertFalse(SatmidExoPlayerReleaseGuard.isReleased(player))
                activity.resume()
                // Resuming carries out the deferred release and stops the service.
                assertTrue(SatmidExoPlayerReleaseGuard.isReleased(player))
                assertEquals(SatmidPlaybackService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
                // Runs the main-looper tasks due within two seconds; by then the service must have
                // stopped itself.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
                assertTrue(shadowOf(service).isStoppedBySelf)
                // Nothing of the app is left running for the next test.
                activity.pause().stop().destroy()
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }
}
