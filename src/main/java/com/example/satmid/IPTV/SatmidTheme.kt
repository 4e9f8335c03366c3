package com.example.satmid.IPTV

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Background of a selected row in the group dialogs. */
internal val PRO_SELECTED = Color(0xFF3A2A10)

/** Text colour of a selected row, readable on [PRO_SELECTED]. */
internal val ORANGE = Color(0xFFFF9800)

/** The app's dark Material 3 theme. */
@Composable
fun SatmidTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFFFFB43B),
            secondary = Color(0xFF7250C7),
            background = Color(0xFF070707),
            surface = Color(0xFF121212)
        ),
        content = content
    )
}

/** The rule MainActivity uses: the UI mode manager reports a television. */
fun isTelevisionDevice(context: Context): Boolean {
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
}
