/*
 * Loads one live category's channels through the side-panel loader on the IO dispatcher, passing
 * the shared categories state through unchanged.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadLiveCategoryChannels(
    username: String,
    password: String,
    categories: MutableState<List<Category>>,
    cat: Category
): List<LiveChannel> = withContext(Dispatchers.IO) {
    satmidLiveSidePanelLoadCategory(username, password, categories, cat)
}
