/*
 * Handles a tap on a live quality variant. It raises the shared loading flag, picks the channel
 * list for the variant's category, and finds the variant in that list. It then either passes the
 * category, list and index to onCommit or sets a French error message. Loading always ends
 * cleared.
 */
package com.example.satmid.IPTV

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun satmidLiveQualityClick(item: SatmidLiveVariant, currentCategory: Category?, currentChannels: List<LiveChannel>, onCommit: (Category, List<LiveChannel>, Int) -> Unit, loading: MutableState<Boolean>, error: MutableState<String>, username: String, password: String, categories: MutableState<List<Category>>) {
                        // Monotonic start time; both commit log lines report the milliseconds
                        // elapsed since this tap.
                        val qualityClickAt = SystemClock.elapsedRealtime()
                        Log.i("SatmidQualityTiming", "CLICK channelId=${item.channel.id}")
                        loading.value = true
                        error.value = ""
                        try {
                            // The on-screen category reuses its own list; otherwise the in-memory
                            // cache is tried, and only on a cache miss is the list loaded on the
                            // IO dispatcher.
                            val channels = if (item.category.id == currentCategory?.id) {
                                currentChannels
                            } else {
                                SatmidCatalogMemory.liveChannelsByCategory[item.category.id]
                                    ?: withContext(Dispatchers.IO) { loadLiveVariantChannels(item, username, password, categories) }
                            }
                            // The search runs on the Default dispatcher so a long list does not
                            // block the calling thread.
                            val targetIndex = withContext(Dispatchers.Default) {
                                findLiveChannelIndex(channels, item)
                            }
                            // A negative index means the variant is gone, so the user gets an
                            // error instead of a commit.
                            if (targetIndex < 0) {
                                error.value = "Cette version n’est plus disponible dans le bouquet."
                            } else {
                                Log.i("SatmidQualityTiming", "COMMIT channelId=${item.channel.id} elapsedMs=${SystemClock.elapsedRealtime() - qualityClickAt}")
                                Log.i("SatmidQualityTiming", "SINGLE_PLAYER_COMMIT elapsedMs=${SystemClock.elapsedRealtime() - qualityClickAt}")
                                onCommit(item.category, channels, targetIndex)
                            }
                        } catch (e: CancellationException) {
                            // Cancellation is rethrown so the coroutine really stops; any other
                            // Exception only sets the generic retry message.
                            throw e
                        } catch (_: Exception) {
                            error.value = "Impossible d’ouvrir ce bouquet. Réessayez."
                        } finally {
                            // Runs on success, error and cancellation alike, so the loading flag
                            // cannot stay set.
                            loading.value = false
                        }
                    }
