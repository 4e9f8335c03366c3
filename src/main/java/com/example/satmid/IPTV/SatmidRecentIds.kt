package com.example.satmid.IPTV

import android.content.Context
import android.content.SharedPreferences

/*
 * Per-account keys and the recent ids of opened cards, kept in the "satmid_session" preferences.
 */

/**
 * [key] scoped to the account saved in [prefs] (the server and user refreshActivation stores), so
 * two accounts on one device keep their values apart.
 */
internal fun scopedFavoriteKey(prefs: SharedPreferences, key: String): String {
    val server = prefs.getString(SESSION_SERVER_URL, "").orEmpty()
    val username = prefs.getString(SESSION_USERNAME, "").orEmpty()
    return "$key|$server|$username"
}

private fun recentIdsKey(prefs: SharedPreferences, kind: String): String =
    scopedFavoriteKey(prefs, "recent_ids_v1_$kind")

/**
 * The ids of the recently opened cards of [kind] ("movie", "series") for the current account, most
 * recent first; empty when nothing was recorded.
 */
internal fun loadRecentIds(context: Context, kind: String): List<Int> {
    val prefs = context.getSharedPreferences("satmid_session", Context.MODE_PRIVATE)
    return prefs.getString(recentIdsKey(prefs, kind), "").orEmpty()
        .split(',')
        .mapNotNull(String::toIntOrNull)
}

/**
 * Puts [id] first in the recent ids of [kind] for the current account, removing its earlier place,
 * so each id is listed once.
 */
internal fun saveRecentId(context: Context, kind: String, id: Int) {
    val prefs = context.getSharedPreferences("satmid_session", Context.MODE_PRIVATE)
    val ids = listOf(id) + loadRecentIds(context, kind).filter { it != id }
    prefs.edit().putString(recentIdsKey(prefs, kind), ids.joinToString(",")).apply()
}
