/*
 * Fetches live categories for the given credentials, moving the call onto the IO dispatcher.
 */
package com.example.satmid.IPTV

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun allLiveCategories(username: String, password: String): List<Category> = withContext(Dispatchers.IO) {
    getCategories(username, password, CategoryType.LIVE)
}
