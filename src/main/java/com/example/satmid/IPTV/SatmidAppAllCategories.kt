/*
 * Fetches live categories on the IO dispatcher, using credentials taken from two mutable states.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun satmidAppAllCategories(
    usernameState: MutableState<String>,
    passwordState: MutableState<String>
): List<Category> = withContext(Dispatchers.IO) {
    // Both values are read once before the fetch, so later edits to either state don't change this
    // request.
    val username = usernameState.value
    val password = passwordState.value
    getCategories(username, password, CategoryType.LIVE)
}
