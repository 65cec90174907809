/*
 * Describes a product listed by a seller's shop, with a whole-number Long price, category,
 * location, sale state, images, view count and a deletion flag.
 */
package com.example.data.model

/**
 * imagesJson defaults to the empty JSON array "[]"; createdAt and updatedAt each read the clock
 * separately, so they can differ slightly.
 */
data class Product(
    val id: String,
    val shopId: String,
    val sellerId: String,
    val title: String,
    val description: String,
    val priceFc: Long,
    val category: String,
    val subcategory: String = "",
    val province: String,
    val city: String,
    val commune: String = "",
    val neighborhood: String = "",
    val availability: ProductAvailability = ProductAvailability.AVAILABLE,
    val imagesJson: String = "[]",
    val viewsCount: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false
)
