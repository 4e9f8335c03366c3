package com.example.satmid.IPTV

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import coil.Coil
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ActivationStubServer
import stubs.QrStubServer

/**
 * The start command (see README): runs the app in Robolectric, its host here, against the activation
 * and QR stand-ins, prints the texts of the screen and saves a screenshot. Not a test: surefire runs it only
 * when named with -Dtest=SatmidStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class SatmidStart {
    @Test
    fun start() {
        QrStubServer().use { qr ->
            ActivationStubServer().use { activation ->
                ActivationApi.BASE_URL = activation.baseUrl
                ACTIVATION_QR_URL = qr.baseUrl
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                val statuses = listOf("✓", "attente", "expiré", "injoignable")
                var texts = screenTexts(activity.window.decorView)
                // Waits for the status and for the QR image (asked for, then in Coil's memory cache).
                fun qrLoaded() = qr.asked.isNotEmpty() && (Coil.imageLoader(activity).memoryCache?.size ?: 0) > 0
                val deadline = System.currentTimeMillis() + 30_000
                while ((texts.none { text -> statuses.any { it in text } } || !qrLoaded()) && System.currentTimeMillis() < deadline) {
                    Thread.sleep(100)
                    shadowOf(Looper.getMainLooper()).idle()
                    texts = screenTexts(activity.window.decorView)
                }
                repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
                texts.forEach(::println)
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${out.path} ${view.width}x${view.height}")
            }
        }
    }
}

/** The texts of the Compose tree under [view], in tree order. */
internal fun screenTexts(view: View): List<String> {
    fun root(view: View): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { root(view.getChildAt(it)) }
        else -> null
    }
    fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
    return root(view)?.let { texts(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
}
