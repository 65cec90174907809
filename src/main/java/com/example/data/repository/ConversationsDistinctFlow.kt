/*
 * Wraps a message-list flow so that each collection passes every upstream list through
 * ConversationsDistinctCollector before it reaches the caller.
 */
package com.example.data.repository

import com.example.data.model.Message
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConversationsDistinctFlow(
    private val source: Flow<List<Message>>
) : Flow<List<Message>> {
    override suspend fun collect(collector: FlowCollector<List<Message>>) {
        source.collect(ConversationsDistinctCollector(collector))
    }
}
