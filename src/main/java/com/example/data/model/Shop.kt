/*
 * Holds one shop's data as an immutable value: the owner link via sellerId, contact details,
 * location, images, status and rating counters.
 */
package com.example.data.model

/**
 * createdAt takes the clock time at construction, and copy() keeps that value unless a new one is
 * passed.
 */
data class Shop(
    val id: String,
    val sellerId: String,
    val name: String,
    val description: String,
    val sellerName: String,
    val sellerPhone: String,
    val sellerEmail: String = "",
    val logoBase64: String? = null,
    val coverBase64: String? = null,
    val country: String = "RDC",
    val province: String,
    val city: String,
    val commune: String = "",
    val neighborhood: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val status: ShopStatus = ShopStatus.ACTIVE,
    val followersCount: Int = 0,
    val ratingAverage: Float = 0f,
    val reviewsCount: Int = 0
)
