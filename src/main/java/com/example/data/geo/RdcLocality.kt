/*
 * Pairs a city name with its commune names, which default to empty.
 */
package com.example.data.geo

data class RdcLocality(
    val city: String,
    val communes: List<String> = emptyList()
)
