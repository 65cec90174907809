/*
 * Forwards each user's id downstream and turns a null user into a null id rather than dropping it.
 */
package com.example.data.repository

import com.example.data.model.User
import kotlinx.coroutines.flow.FlowCollector

class UserIdFlowCollector(
    private val downstream: FlowCollector<String?>
) : FlowCollector<User?> {
    override suspend fun emit(value: User?) {
        downstream.emit(value?.id)
    }
}
