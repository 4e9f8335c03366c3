/*
 * A blank search returns the channel list as it is; otherwise satmidVisibleCatalog gets it with
 * the search text and name key.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState

internal fun visibleChannelsSearch(
    search: MutableState<String>,
    channels: MutableState<List<LiveChannel>>
): List<LiveChannel> = if (search.value.isBlank()) channels.value else satmidVisibleCatalog(
    channels.value,
    search.value,
    CatalogSortMode.ADDED,
    { it.name },
    { items, _ -> items }
)
