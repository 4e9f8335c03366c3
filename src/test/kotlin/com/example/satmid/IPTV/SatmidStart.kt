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
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ActivationStubServer

/**
 * The start command (see README): runs the app in Robolectric, its host here, against the activation
 * stand-in, prints the texts of the screen and saves a screenshot. Not a test: surefire runs it only
 * when named with -Dtest=SatmidStart.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class SatmidStart {
    @Test
    fun start() {
        ActivationStubServer().use { activation ->
            ActivationApi.BASE_URL = activation.baseUrl
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val statuses = listOf("✓", "attente", "expiré", "injoignable")
            var texts = screenTexts(activity.window.decorView)
            val deadline = System.currentTimeMillis() + 30_000
            while (texts.none { text -> statuses.any { it in text } } && System.currentTimeMillis() < deadline) {
                Thread.sleep(100)
                shadowOf(Looper.getMainLooper()).idle()
                texts = screenTexts(activity.window.decorView)
            }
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
