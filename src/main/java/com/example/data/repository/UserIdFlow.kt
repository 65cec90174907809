/*
 * Maps a flow of users to a flow of their ids by collecting the source through
 * UserIdFlowCollector.
 */
package com.example.data.repository

import com.example.data.model.User
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserIdFlow(
    private val source: Flow<User?>
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(UserIdFlowCollector(collector))
    }
}
