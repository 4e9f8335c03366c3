/*
 * Loads the categories and the full item list for one catalog type, then stores both in
 * SatmidCatalogMemory. Nothing is stored if the coroutine was cancelled or the session key changed
 * while loading. stage becomes "catalog" once the categories have loaded. The result is true only
 * when the lists were stored.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

suspend fun catalogCompletion(
    type: CategoryType,
    stage: Ref.ObjectRef<String>,
    expectedSession: String,
    username: MutableState<String>,
    password: MutableState<String>
): Boolean {
    // Username and password are read from their states again for the second fetch, so both calls
    // use whatever values are current.
    val categories = getCategories(
        username.value,
        password.value,
        type
    )

    stage.element = "catalog"

    // Results are discarded if the session changed while loading
    return when (type) {
        CategoryType.LIVE -> {
            val value = getAllLiveChannels(username.value, password.value)
            // If the job was cancelled during the fetch, this throws CancellationException before
            // the session check or any store.
            currentCoroutineContext().ensureActive()
            if (SatmidCatalogMemory.sessionKey != expectedSession) return false
            SatmidCatalogMemory.allLiveChannels = value
            SatmidCatalogMemory.liveCategories = categories
            true
        }
        CategoryType.MOVIE -> {
            val value = getAllMovies(username.value, password.value)
            currentCoroutineContext().ensureActive()
            if (SatmidCatalogMemory.sessionKey != expectedSession) return false
            SatmidCatalogMemory.allMovies = value
            SatmidCatalogMemory.movieCategories = categories
            true
        }
        CategoryType.SERIES -> {
            val value = getAllSeries(username.value, password.value)
            currentCoroutineContext().ensureActive()
            if (SatmidCatalogMemory.sessionKey != expectedSession) return false
            SatmidCatalogMemory.allSeries = value
            SatmidCatalogMemory.seriesCategories = categories
            true
        }
    }
}
