package com.example.satmid.IPTV

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The one thread that runs libVLC's blocking native stops, so that they never block the caller.
 */
internal val satmidVlcReleaseExecutor: ExecutorService = Executors.newSingleThreadExecutor { task ->
    Thread(task, "SatmidVlcRelease").apply { isDaemon = true }
}
