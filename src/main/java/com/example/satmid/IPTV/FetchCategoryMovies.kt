/*
 * Fetches one category's movies, passing only the category's id onward.
 */
package com.example.satmid.IPTV

private suspend fun fetchCategoryMovies(username: String, password: String, category: Category): List<MovieItem> {
    return getMovies(username, password, category.id)
}
