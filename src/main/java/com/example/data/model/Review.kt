/*
 * Holds one buyer's rating and comment for a seller and shop; createdAt defaults to construction
 * time.
 */
package com.example.data.model

data class Review(
    val id: String,
    val buyerId: String,
    val buyerName: String,
    val sellerId: String,
    val shopId: String,
    val rating: Int,
    val comment: String,
    val createdAt: Long = System.currentTimeMillis()
)
