/*
 * Logs the message of an interrupted real-time listener error under the AdeliaMessaging tag.
 */
package com.example.data.repository

import android.util.Log

internal suspend fun logRemoteConversationError(error: Throwable) {
    Log.e("AdeliaMessaging", "Écoute temps réel interrompue : ${error.message}")
}
