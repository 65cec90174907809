/*
 * Orders conversations newest first by lastTimestamp; swapping the arguments reverses natural
 * order.
 */
package com.example.data.network

import com.example.data.model.Conversation

class ConversationLastTimestampDescendingComparator : Comparator<Conversation> {
    override fun compare(a: Conversation, b: Conversation): Int {
        return compareValues(b.lastTimestamp, a.lastTimestamp)
    }
}
