/*
 * Drives MainActivity in Robolectric against ActivationStubServer, QrStubServer and small local
 * servers. It checks the activation screen, refreshActivation's outcomes, and the app's response
 * to network callbacks. Screens are read with screenTexts and clicked through their semantics
 * tree, while waitFor polls the texts and pump advances the main looper. freeComposeDispatcher and
 * a pump before each test, a pump after it, and another inside withApp after the destroy keep
 * Compose work from being stranded when Robolectric resets the looper. States mirrors the app's
 * activation states so refreshActivation can be called directly.
 */
package com.example.satmid.IPTV

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.ActivationStubServer
import stubs.QrStubServer

/** The start and device activation, and the network followed while the app runs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class StartTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun free() {
        // Runs before any pump of the test, so the pump turns the looper with the dispatcher
        // already set up.
        freeComposeDispatcher()
        pump()
    }

    /** Leaves no Compose work posted when the looper is reset (see freeComposeDispatcher). */
    @After
    fun idle() = pump()

    @Test
    fun startShowsIdentityAndStatusAndRefreshAsksAgain() {
        val identity = DeviceIdentity.getOrCreate(app)
        // A second call returns an equal identity rather than a new one.
        assertEquals(identity, DeviceIdentity.getOrCreate(app))
        // Six upper-case hex pairs joined by colons for the id, and six digits with no leading
        // zero for the key.
        assertTrue(identity.deviceId.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        assertTrue(identity.deviceKey.matches(Regex("[1-9][0-9]{5}")))
        QrStubServer().use { qr ->
            ActivationStubServer().use { activation ->
                ActivationApi.BASE_URL = activation.baseUrl
                ACTIVATION_QR_URL = qr.baseUrl
                withApp { root ->
                    var texts = waitFor(root, "attente")
                    assertTrue(texts.toString(), "Appareil en attente d’activation" in texts)
                    assertTrue(identity.deviceId in texts && identity.deviceKey in texts)
                    // The QR code asked for carries the client link with this device's id and key.
                    val deadline = System.currentTimeMillis() + 30_000
                    // Polls until the QR stub has received at least one request.
                    while (qr.asked.isEmpty() && System.currentTimeMillis() < deadline) pump()
                    // Both values are URL-encoded, so the colons of the device id appear as %3A in
                    // the expected link.
                    val link = "https://client.portal.example/#device_id=" + URLEncoder.encode(identity.deviceId, "UTF-8") +
                        "&device_key=" + URLEncoder.encode(identity.deviceKey, "UTF-8")
                    // distinct, because the QR image may be requested more than once.
                    assertEquals(listOf(link), qr.asked.distinct())
                    // The refresh button asks the server again: now unreachable, so the status changes.
                    ActivationApi.BASE_URL = closedAddress()
                    click(root, "↻ RAFRAÎCHIR")
                    texts = waitFor(root, "injoignable")
                    assertTrue(texts.toString(), texts.any { "injoignable" in it })
                    // ACCUEIL absent shows the app stayed on the activation screen.
                    assertTrue(identity.deviceId in texts && "ACCUEIL" !in texts)
                }
            }
        }
    }

    @Test
    fun refreshActivationKeepsAnInactiveDeviceOffTheCatalog() {
        SERVER_URL = "http://catalog.kept"
        ACTIVE_SERVER_URLS = listOf(SERVER_URL)
        val pending = States()
        // A pending device: refresh sets the waiting message and loading false, but neither fills
        // serverUrl nor writes the server URL to the preferences.
        ActivationStubServer().use { ActivationApi.BASE_URL = it.baseUrl; await { pending.refresh() } }
        assertEquals("Appareil en attente d’activation", pending.message.value)
        assertEquals(false, pending.activation.value?.active)
        assertFalse(pending.loading.value)
        assertEquals("", pending.serverUrl.value)
        assertFalse(pending.preferences.contains(SESSION_SERVER_URL))

        val expired = States()
        // An expired answer gives a message carrying the expiration date and no ✓ mark, and leaves
        // SERVER_URL and ACTIVE_SERVER_URLS as set beforehand.
        Answering(200, """{"status":"expired","active":false,"expires_at":"2025-01-31"}""").use {
            ActivationApi.BASE_URL = it.baseUrl
            await { expired.refresh() }
        }
        assertEquals("Abonnement expiré (expiration : 2025-01-31)", expired.message.value)
        assertFalse(expired.message.value.startsWith("✓"))
        assertEquals("http://catalog.kept", SERVER_URL)
        assertEquals(listOf("http://catalog.kept"), ACTIVE_SERVER_URLS)
    }

    @Test
    fun refreshActivationReportsAnUnreachableServer() {
        SERVER_URL = "http://catalog.kept"
        // Three failures: a refused port (null), a 500, and a 200 whose JSON has no status. Each
        // must give the same unreachable message.
        val answers = listOf(null, Answering(500, "down"), Answering(200, """{"device":"x"}"""))
        for (answer in answers) {
            val states = States()
            val before = ActivationConfig(status = "pending")
            states.activation.value = before
            ActivationApi.BASE_URL = answer?.baseUrl ?: closedAddress()
            await { states.refresh() }
            // Closed only after refresh returns, so the server is up for the whole request.
            answer?.close()
            assertEquals("Serveur d’activation injoignable. Vérifiez la connexion.", states.message.value)
            assertFalse(states.loading.value)
            // assertSame: the previous ActivationConfig instance is kept, not replaced by a new
            // value.
            assertSame(before, states.activation.value)
            assertEquals("http://catalog.kept", SERVER_URL)
        }
    }

    @Test
    fun networkIsFollowedWhileTheAppRuns() {
        ActivationStubServer().use { activation ->
            val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Started without network, the activation server out of reach.
            shadowOf(manager).setDefaultNetworkActive(false)
            // No default network, no active network info and a refused activation address, so the
            // screen starts on the unreachable status.
            shadowOf(manager).setActiveNetworkInfo(null)
            ActivationApi.BASE_URL = closedAddress()
            var callback: SatmidNetworkCallback? = null
            withApp { root ->
                assertTrue(waitFor(root, "injoignable").any { "injoignable" in it })
                // single: exactly one SatmidNetworkCallback must be registered while the activity
                // runs.
                callback = shadowOf(manager).networkCallbacks.filterIsInstance<SatmidNetworkCallback>().single()
                val network = ShadowNetwork.newInstance(7)

                // The network arrives: the activation stand-in is asked again.
                ActivationApi.BASE_URL = activation.baseUrl
                // The callback is called directly. A network becoming available makes the app ask
                // the activation server again, now the stub.
                callback!!.onAvailable(network)
                assertTrue("Appareil en attente d’activation" in waitFor(root, "attente"))
                val internet = ShadowNetworkCapabilities.newInstance()
                    .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }

                // Lost, with no active network that reaches the internet; back: activation is asked again.
                assertFalse(manager.getNetworkCapabilities(manager.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
                ActivationApi.BASE_URL = closedAddress()
                callback!!.onLost(network)
                pump()
                callback!!.onCapabilitiesChanged(network, internet)
                assertTrue(waitFor(root, "injoignable").any { "injoignable" in it })

                // Internet gone from the network, then a network available: asked again.
                ActivationApi.BASE_URL = activation.baseUrl
                // Capabilities without internet, then an available network: the app asks again and
                // this time reaches the stub.
                callback!!.onCapabilitiesChanged(network, ShadowNetworkCapabilities.newInstance())
                pump()
                callback!!.onAvailable(network)
                assertTrue("Appareil en attente d’activation" in waitFor(root, "attente"))
            }
            // The activity destroyed, the callback is unregistered.
            assertFalse(shadowOf(manager).networkCallbacks.contains(callback))
        }
    }

    /** The activation states SatmidApp holds, with refreshActivation on them. */
    private inner class States {
        val preferences = app.getSharedPreferences("satmid_session", Context.MODE_PRIVATE)
        val loading = mutableStateOf(false)
        val message = mutableStateOf("")
        val serverUrl = mutableStateOf("")
        val activation = mutableStateOf<ActivationConfig?>(null)
        /**
         * States go in refreshActivation's parameter order; the two fresh states between serverUrl
         * and activation are not read here.
         */
        suspend fun refresh() = refreshActivation(DeviceIdentity.getOrCreate(app), preferences, loading, message,
            serverUrl, mutableStateOf(""), mutableStateOf(""), activation)
    }

    /** An activation server that answers every request with [code] and [body] (never active). */
    private class Answering(code: Int, body: String) : AutoCloseable {
        private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                exchange.requestBody.readBytes()
                // The request body is read before the answer is sent.
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val baseUrl = "http://127.0.0.1:${server.address.port}"
        override fun close() = server.stop(0)
    }


    /**
     * Runs [block] on a started MainActivity's root view, then destroys the activity and turns the
     * looper once more: Compose's main dispatcher has work queued by the destroy, and a looper reset
     * by the next test would strand it (every later composition in this JVM would then stall).
     */
    private fun withApp(block: (View) -> Unit) {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            // setup has already run create, start, resume and visible, so block sees a laid-out
            // window.
            block(controller.get().window.decorView)
        } finally {
            // Lifecycle order pause, stop, destroy; the pump then runs the work the destroy
            // posted.
            controller.pause().stop().destroy()
            pump()
        }
    }

    private fun closedAddress() =
        "http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }

    /**
     * Ten steps of 16 ms, roughly one frame each: 160 ms of looper time.
     */
    private fun pump() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    /** Turns the main looper until a text of the screen contains [part] (30 s at most); the texts. */
    private fun waitFor(root: View, part: String): List<String> {
        // Returns the last texts even on timeout, so the caller's assertion fails and shows them.
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            pump()
            val texts = screenTexts(root)
            if (texts.any { part in it } || System.currentTimeMillis() > deadline) return texts
            Thread.sleep(10)
        }
    }

    /** Performs the click of the clickable node whose merged text contains [label]. */
    private fun click(root: View, label: String) {
        fun owner(view: View): ViewRootForTest? = when (view) {
            is ViewRootForTest -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { owner(view.getChildAt(it)) }
            else -> null
        }
        // Depth-first: the node itself if it has an OnClick action and one of its texts contains
        // label, otherwise the first match among its children.
        fun find(node: SemanticsNode): SemanticsNode? =
            node.takeIf { n -> SemanticsActions.OnClick in n.config && n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { label in it.text } }
                ?: node.children.firstNotNullOfOrNull(::find)
        // Searches the merged tree, where a button's text is merged into the clickable node;
        // screenTexts reads the unmerged tree.
        val node = checkNotNull(find(owner(root)!!.semanticsOwner.rootSemanticsNode)) { "no button $label" }
        // The click action is invoked directly, and the pump afterwards lets the screen recompose.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        pump()
    }
}
