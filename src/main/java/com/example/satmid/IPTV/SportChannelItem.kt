/*
 * Bundles a Category and a LiveChannel together as one value.
 */
package com.example.satmid.IPTV

data class SportChannelItem(val category: Category, val channel: LiveChannel)
