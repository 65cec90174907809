/*
 * Exposes a list flow as a Unit flow, so collectors learn only that the source emitted, not what
 * it emitted.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RemoteConversationUnitFlow(
    private val source: Flow<List<*>>
) : Flow<Unit> {
    override suspend fun collect(collector: FlowCollector<Unit>) {
        source.collect(RemoteConversationUnitCollector(collector))
    }
}
