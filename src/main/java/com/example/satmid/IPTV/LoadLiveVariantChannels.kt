/*
 * Loads the channels for a live variant's category through the side-panel loader on the IO
 * dispatcher.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadLiveVariantChannels(
    item: SatmidLiveVariant,
    username: String,
    password: String,
    categories: MutableState<List<Category>>
): List<LiveChannel> = withContext(Dispatchers.IO) {
    // Only the variant's category picks what is loaded, and its channel is not used here.
    satmidLiveSidePanelLoadCategory(username, password, categories, item.category)
}
