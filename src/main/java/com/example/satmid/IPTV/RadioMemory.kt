/*
 * Holds shared radio browsing state: loaded categories, channels per category and load time, plus
 * the chosen category, the search texts and both lists' scroll positions.
 */
package com.example.satmid.IPTV

internal object RadioMemory {
  var username: String = ""
  var categories: List<Category> = emptyList()
  val channelsByCategory: MutableMap<String, List<LiveChannel>> = mutableMapOf()
  var loadedAtMs: Long = 0L

  var categoryId: String = ""
  var categorySearch: String = ""
  var channelSearch: String = ""

  var categoryScrollIndex: Int = 0
  var categoryScrollOffset: Int = 0

  var channelScrollIndex: Int = 0
  var channelScrollOffset: Int = 0
}
