/*
 * Reduces each emitted message list to one message per conversation, newest first, and forwards
 * the reduced list to the wrapped collector.
 */
package com.example.data.repository

import com.example.data.model.Message
import kotlinx.coroutines.flow.FlowCollector

class ConversationsDistinctCollector(
    private val downstream: FlowCollector<List<Message>>
) : FlowCollector<List<Message>> {
    override suspend fun emit(value: List<Message>) {
        // Keeps only the newest message of each conversation
        val latest = value
            .sortedWith(TimestampDescendingComparator())
            .distinctBy { it.conversationId }
        downstream.emit(latest)
    }
}
