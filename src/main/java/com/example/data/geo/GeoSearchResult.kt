/*
 * Holds one place-search result as province, city and commune, plus a display string.
 */
package com.example.data.geo

data class GeoSearchResult(
    val province: String,
    val city: String,
    val commune: String,
    val fullDisplay: String
)
