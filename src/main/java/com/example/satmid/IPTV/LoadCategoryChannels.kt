package com.example.satmid.IPTV

/**
 * A failed fetch yields an empty list; each channel keeps its category.
 */
suspend fun loadCategoryChannels(
    user: String,
    pass: String,
    category: Category
): List<Pair<Category, LiveChannel>> =
    runCatching { getLiveChannels(user, pass, category.id) }
        .getOrDefault(emptyList())
        .map { category to it }
