package com.example.satmid.IPTV

import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CatalogStubServer

/**
 * Points the app at catalog stand-ins the way refreshActivation does for an active device (the
 * activation stand-in never answers active): the first server is the current one. Caches of an
 * earlier test are dropped.
 */
internal fun useCatalog(vararg servers: CatalogStubServer) {
    SatmidCatalogDisk.initialize(RuntimeEnvironment.getApplication())
    runBlocking { SatmidCatalogDisk.invalidate() }
    ACTIVE_SERVER_URLS = servers.map { it.baseUrl }
    SERVER_URL = servers.first().baseUrl
    SatmidCatalogMemory.sessionKey = ""
    SatmidCatalogMemory.ensureSession(SERVER_URL, servers.first().username)
}

/**
 * Runs [block] off the main thread while the test thread (Robolectric's main thread) keeps the main
 * looper turning, so that code which switches to Dispatchers.Main can finish.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
internal fun <T> await(block: suspend () -> T): T {
    val result = GlobalScope.async(Dispatchers.IO) { block() }
    val deadline = System.currentTimeMillis() + 30_000
    while (!result.isCompleted && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
    check(result.isCompleted) { "not done in 30 s" }
    return runBlocking { result.await() }
}

/**
 * Compose's main dispatcher lives as long as the JVM; the looper is reset between tests. A test that
 * ended with Compose work posted leaves it waiting for a dropped callback, and nothing composed
 * afterwards would run: clear its flags and post again (its queue runs then). Called before each
 * test that composes a screen.
 */
internal fun freeComposeDispatcher() {
    val dispatcher = AndroidUiDispatcher.CurrentThread[ContinuationInterceptor] as AndroidUiDispatcher
    for (name in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
        AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
    }
    dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
    shadowOf(Looper.getMainLooper()).idle()
}
