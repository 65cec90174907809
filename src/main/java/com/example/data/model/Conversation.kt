/*
 * Chat thread between a buyer and a seller, optionally tied to a product; both timestamps default
 * to construction time.
 */
package com.example.data.model

data class Conversation(
    val id: String,
    val buyerId: String,
    val sellerId: String,
    val productId: String? = null,
    val productTitle: String? = null,
    val lastMessage: String = "",
    val lastTimestamp: Long = System.currentTimeMillis(),
    val createdAt: Long = System.currentTimeMillis()
)
