/*
 * Syncs the current push token whenever a non-null value arrives and ignores null values; the
 * value itself is not passed on.
 */
package com.example.data.repository

import com.example.data.push.PushTokenManager
import kotlinx.coroutines.flow.FlowCollector

internal object TokenSyncCollector : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            PushTokenManager.syncCurrentToken()
        }
    }
}
