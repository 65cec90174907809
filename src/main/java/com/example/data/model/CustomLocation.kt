/*
 * Location record where province and city are required and commune and neighborhood default to
 * blank.
 */
package com.example.data.model

data class CustomLocation(
    val id: String,
    val province: String,
    val city: String,
    val commune: String = "",
    val neighborhood: String = ""
)
