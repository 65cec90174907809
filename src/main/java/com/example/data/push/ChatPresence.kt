package com.example.data.push

/**
 * Tracks which conversation is open in the foreground so push notifications
 * are not shown for messages the user is already reading in-app.
 */
object ChatPresence {
    /**
     * Volatile, because push delivery reads this on another thread. null means no conversation
     * open.
     */
    @Volatile
    var activeConversationId: String? = null
}
