/*
 * Hosts the Compose UI in a screen-on activity locked to landscape. Television mode is detected
 * once in onCreate and then drives two things: hiding the system bars and supplying a TV scroll
 * spec to the composition. Resume and pause are forwarded to the playback registry. The catalog
 * disk store is initialized before any content is set.
 */
package com.example.satmid.IPTV

import android.app.UiModeManager
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate before any bar hiding happens; while it stays false, hideTvSystemBars
     * does nothing.
     */
    private var televisionMode = false

    private fun hideTvSystemBars() {
        if (!televisionMode) return
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // An edge swipe shows the bars only briefly, after which they hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onResume() {
        super.onResume()
        SatmidPlaybackRegistry.foreground()
    }

    override fun onPause() {
        // Runs before super.onPause, the reverse of onResume, where the registry is notified after
        // super.
        SatmidPlaybackRegistry.background(applicationContext)
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Hides the bars again whenever focus returns, because the transient swipe behavior can
        // bring them back.
        if (hasFocus) hideTvSystemBars()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SatmidCatalogDisk.initialize(applicationContext)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        televisionMode = uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
        if (televisionMode) hideTvSystemBars()

        // Every device type is locked to landscape.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        setContent {
            SatmidTheme {
                if (televisionMode) {
                    // Only TV compositions get this scroll spec; other devices use the default
                    // bring-into-view behavior.
                    CompositionLocalProvider(LocalBringIntoViewSpec provides SatmidTvScrollSpec) {
                        SatmidApp()
                    }
                } else {
                    SatmidApp()
                }
            }
        }
    }
}
