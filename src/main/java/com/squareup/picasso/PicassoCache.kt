package com.squareup.picasso

/**
 * Empties Picasso's memory cache of decoded thumbnails. Picasso keeps the cache in a
 * package-private field, hence this package.
 */
fun Picasso.clearCache() = cache.clear()
