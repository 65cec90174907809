/*
 * Sets isRead to true on the given Firestore message documents in sequential batches of at most
 * 400 updates. A missing Firebase configuration or any batch failure is reported as an error
 * result.
 */
package com.example.data.network

import android.util.Log
import com.example.data.repository.Result
import kotlinx.coroutines.tasks.await

internal class MarkMessagesReadAction(
    private val messageIds: List<String>,
    private val source: FirebaseAdeliaRemoteDataSource
) {
    suspend operator fun invoke(): Result<Unit> {
        // An empty list succeeds before the configuration check.
        if (messageIds.isEmpty()) return Result.Success(Unit)
        if (!source.isFirebaseConfigured()) return Result.Error("Firebase non configuré.")

        // Batches are awaited one at a time, so 900 ids commit as 400, 400 and 100; if one batch
        // fails, later batches are skipped but earlier ones stay committed.
        return try {
            val firestore = source.getFirestore()
            // Mise à jour par lots de 400 messages
            messageIds.chunked(400).forEach { chunk ->
                firestore.runBatch { batch ->
                    chunk.forEach { messageId ->
                        batch.update(
                            firestore.collection("messages").document(messageId),
                            "isRead",
                            true
                        )
                    }
                }.await()
            }
            Result.Success(Unit)
        } catch (e: Exception) {
            Log.e("AdeliaFirebase", "markMessagesRead failed", e)
            Result.Error(e.localizedMessage ?: "Erreur lors du marquage des messages comme lus.")
        }
    }
}
