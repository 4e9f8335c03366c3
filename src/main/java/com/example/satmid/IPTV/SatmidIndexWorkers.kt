/*
 * Gives one shared coroutine scope whose work runs on the IO dispatcher.
 */
package com.example.satmid.IPTV

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object SatmidIndexWorkers {
    /**
     * With SupervisorJob, one failing child does not cancel the scope's other children.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
