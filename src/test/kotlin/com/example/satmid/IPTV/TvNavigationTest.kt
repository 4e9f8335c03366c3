/*
 * Tests D-pad handling on a Robolectric ComponentActivity by composing content and driving it with
 * key events. Each composing test first runs freeComposeDispatcher so its composition can run at
 * all. press sends a key down and up, then turns frames with idle; the grid and list tests read
 * the result back through the grid navigation's focused index and a focus callback. The
 * live-category test calls the key handler directly, and the scroll test checks a pure distance
 * function with no UI.
 */
package com.example.satmid.IPTV

import android.os.Looper
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** D-pad navigation of a poster grid, a TV list and the live categories. */
@RunWith(RobolectricTestRunner::class)
class TvNavigationTest {
    /**
     * JUnit makes a new test instance for each test, so every test composes into a fresh activity.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /** Turns a few frames; state written outside composition (the key handlers) is announced first. */
    private fun idle() = repeat(5) {
        // Key handlers write state outside composition; without this flush, recomposition would
        // not see those writes during the frames below.
        Snapshot.sendApplyNotifications()
        // Advances the paused main looper by 20 ms so pending frames and posted focus work run;
        // the five turns cover about 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    @Before
    fun free() {
        // Clears the dispatcher left blocked by an earlier test; otherwise nothing composed here
        // would run.
        freeComposeDispatcher()
        idle()
    }

    /** Presses a key (down, then up) and tells whether the down was consumed. */
    private fun press(code: Int, repeat: Int = 0): Boolean {
        // A repeat count above 0 marks the event as a held key, which the grid treats differently
        // at its top edge.
        val consumed = activity.dispatchKeyEvent(KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, code, repeat))
        activity.dispatchKeyEvent(KeyEvent(0L, 0L, KeyEvent.ACTION_UP, code, 0))
        idle()
        return consumed
    }

    @Test
    fun dpadMovesThroughTheGridAndTheListAndClampsAtTheirEdges() {
        lateinit var grid: SatmidGridNavigation
        var listFocus = ""
        activity.setContent {
            Row {
                val state = rememberLazyGridState()
                grid = rememberSatmidGridNavigation(state, 10)
                // Four columns over ten items give rows 0–3, 4–7 and 8–9. From 0: down reaches 4,
                // right reaches 5, and down reaches 9.
                LazyVerticalGrid(GridCells.Fixed(4), Modifier.width(240.dp).then(grid.container(10, 4)), state) {
                    items(10) { Box(satmidGridItemModifier(grid, it).size(50.dp).focusable()) }
                }
                // The lambda that writes listFocus receives the focused row, which the assertions
                // below read as the list's focus.
                SatmidNativeTvList(listOf("A", "B", "C"), null, 0, { it }, { it }, { listFocus = it }, {}, Modifier.width(200.dp))
            }
        }
        idle()
        // getValue throws if no requester exists for index 0, so this needs the grid composed by
        // the idle above.
        grid.requesters.getValue(0).requestFocus()
        idle()
        // Down a row, right a cell, down to the last row, then held at the bottom.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(4, grid.focused)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(9, grid.focused)
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals(9, grid.focused)
        // Up at the top row: a held key stays, a single press is left to the screen.
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(press(KeyEvent.KEYCODE_DPAD_UP, repeat = 1))
        assertEquals(1, grid.focused)
        assertFalse(press(KeyEvent.KEYCODE_DPAD_UP))

        // Right from the last column leaves the grid for the list, which stops at its last row.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(3, grid.focused)
        assertEquals("A", listFocus)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        // A, B and C are reached by two downs; the third down is still consumed and focus stays on
        // C.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN))
        assertEquals("C", listFocus)
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("B", listFocus)
    }

    @Test
    fun rightFromTheLiveCategoriesJumpsToTheRestoredChannel() {
        val channel = FocusRequester()
        var channelFocused = false
        activity.setContent {
            Box(Modifier.size(50.dp).focusRequester(channel).onFocusChanged { channelFocused = it.isFocused }.focusable())
        }
        idle()
        val channels = mutableStateOf(emptyList<LiveChannel>())
        // The focus request goes through the Main scope, so the channel only gains focus after
        // idle runs it.
        val handler = GoogleTvLiveKeyHandler(true, CoroutineScope(Dispatchers.Main), channels, channel)
        fun key(action: Int, code: Int = KeyEvent.KEYCODE_DPAD_RIGHT) =
            handler(androidx.compose.ui.input.key.KeyEvent(KeyEvent(action, code)))
        // With no channels yet, right is not handled.
        assertFalse(key(KeyEvent.ACTION_DOWN))
        channels.value = listOf(LiveChannel(1, "TF1", "ts", ""))
        // A down press and a right release are both left unhandled even once a channel exists.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        assertFalse(key(KeyEvent.ACTION_UP))
        idle()
        assertFalse(channelFocused)
        assertTrue(key(KeyEvent.ACTION_DOWN))
        idle()
        assertTrue(channelFocused)
        // With the first argument false, right is not handled even with channels present.
        assertFalse(GoogleTvLiveKeyHandler(false, CoroutineScope(Dispatchers.Main), channels, channel)(
            androidx.compose.ui.input.key.KeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))))
    }

    @Test
    fun tvScrollBringsOnlyTheClippedEdgeIntoView() {
        // The item spans 100 to 300, inside the 1000 viewport, so no scroll is needed.
        assertEquals(0f, SatmidTvScrollSpec.calculateScrollDistance(100f, 200f, 1000f))
        // An item of 1200 is taller than the viewport of 1000, and no scroll results.
        assertEquals(0f, SatmidTvScrollSpec.calculateScrollDistance(-10f, 1200f, 1000f))
        // The item spans 900 to 1100, so it is clipped by 100 at the bottom and scrolls by exactly
        // 100.
        assertEquals(100f, SatmidTvScrollSpec.calculateScrollDistance(900f, 200f, 1000f))
        assertEquals(-50f, SatmidTvScrollSpec.calculateScrollDistance(-50f, 200f, 1000f))
    }
}
