package com.example.data.network

/**
 * Arguments are swapped so the most recently active conversation comes first.
 */
class ConversationLastTimestampDescendingComparator : Comparator<com.example.data.model.Conversation> {
    override fun compare(a: com.example.data.model.Conversation, b: com.example.data.model.Conversation): Int {
        return compareValues(b.lastTimestamp, a.lastTimestamp)
    }
}
