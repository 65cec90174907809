/*
 * Holds a seller's phone and email, each an empty string when not given.
 */
package com.example.data.model

data class SellerContactInfo(
    val phone: String = "",
    val email: String = ""
)
