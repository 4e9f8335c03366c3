package com.example.satmid.IPTV

/**
 * One category of the catalog server (category_id, category_name); [id] is kept as text.
 */
data class Category(val id: String, val name: String)
