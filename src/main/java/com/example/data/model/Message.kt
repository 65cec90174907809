/*
 * Holds one message in a conversation, with sender, receiver, an optional product and read and
 * expiry state.
 */
package com.example.data.model

/**
 * timestamp defaults to construction time in epoch milliseconds, and expiresAt defaults to
 * Long.MAX_VALUE.
 */
data class Message(
    val id: String,
    val conversationId: String,
    val senderId: String,
    val senderName: String,
    val receiverId: String,
    val receiverName: String,
    val productId: String? = null,
    val productTitle: String? = null,
    val content: String,
    val timestamp: Long = System.currentTimeMillis(),
    val expiresAt: Long = Long.MAX_VALUE,
    val isRead: Boolean = false
)
