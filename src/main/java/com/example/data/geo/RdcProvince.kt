/*
 * Groups a named province with its ordered list of localities.
 */
package com.example.data.geo

data class RdcProvince(
    val name: String,
    val localities: List<RdcLocality>
)
