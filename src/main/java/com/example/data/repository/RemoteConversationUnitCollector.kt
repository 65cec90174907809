/*
 * Turns every list it receives, whatever its size or contents, into one Unit signal downstream.
 */
package com.example.data.repository

import kotlinx.coroutines.flow.FlowCollector

class RemoteConversationUnitCollector(
    private val downstream: FlowCollector<Unit>
) : FlowCollector<List<*>> {
    override suspend fun emit(value: List<*>) {
        downstream.emit(Unit)
    }
}
