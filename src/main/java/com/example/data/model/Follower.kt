/*
 * Pairs a buyer id with a shop id, timestamped at construction in epoch milliseconds.
 */
package com.example.data.model

data class Follower(
    val buyerId: String,
    val shopId: String,
    val createdAt: Long = System.currentTimeMillis()
)
