package com.example.data.network

import android.util.Log
import com.example.data.model.Conversation
import com.example.data.model.Message
import com.example.data.repository.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class FirebaseAdeliaRemoteDataSource : AdeliaRemoteDataSource {
    fun listenConversationMessages(conversationId: String): Flow<List<Message>> = callbackFlow {
        // Without configured Firebase or a signed-in user, the flow fails at once and no listener
        // is attached.
        val uid = if (isFirebaseConfigured()) getAuth().currentUser?.uid else null
        if (uid == null) {
            close(IllegalStateException("Session Firebase introuvable."))
            return@callbackFlow
        }
        val col = getFirestore().collection("messages")
        // Each listener replaces only its own list, so every update re-merges with the other
        // query's latest result.
        var sent = emptyList<Message>()
        var received = emptyList<Message>()

        // Merges sent and received messages, drops duplicates and orders them by time.
        fun push() {
            // A message whose sender and receiver are both the current user comes back from both
            // queries, so it is kept only once here.
            val merged = (sent + received).distinctBy { it.id }.sortedBy { it.timestamp }
            trySend(merged)
        }

        val reg1 = col
            .whereEqualTo("conversationId", conversationId)
            .whereEqualTo("senderId", uid)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    Log.e("AdeliaFirebase", "listen(sent) failed: ${err.message}")
                    // On error the flow stays open and keeps emitting the last merged list.
                    return@addSnapshotListener
                }
                sent = snap?.documents?.map { docToMessage(it) } ?: emptyList()
                push()
            }
        val reg2 = col
            .whereEqualTo("conversationId", conversationId)
            .whereEqualTo("receiverId", uid)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    Log.e("AdeliaFirebase", "listen(received) failed: ${err.message}")
                    return@addSnapshotListener
                }
                received = snap?.documents?.map { docToMessage(it) } ?: emptyList()
                push()
            }

        // Both listeners stay attached until the collector cancels.
        awaitClose {
            reg1.remove()
            reg2.remove()
        }
    }

    override suspend fun markMessagesRead(messageIds: List<String>): com.example.data.repository.Result<Unit> =
        withContext(Dispatchers.IO) {
            if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
            try {
                val firestore = getFirestore()
                // The batch applies all updates or none, so one missing document fails the whole
                // call.
                val batch = firestore.batch()
                messageIds.forEach { id ->
                    batch.update(firestore.collection("messages").document(id), "read", true)
                }
                batch.commit().await()
                Result.Success(Unit)
            } catch (e: Exception) {
                Result.Error(e.localizedMessage ?: "Erreur lors de la mise à jour des messages.")
            }
        }

    override suspend fun getUserConversations(userId: String): Result<List<Conversation>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val col = getFirestore().collection("conversations")
            val snap1 = col.whereEqualTo("buyerId", userId).get().await()
            val snap2 = col.whereEqualTo("sellerId", userId).get().await()
            // A user who is both buyer and seller gets one conversation from each query, so
            // duplicates are dropped before sorting newest first.
            val all = (snap1.documents + snap2.documents)
                .distinctBy { it.id }
                .map { docToConversation(it) }
                .sortedByDescending { it.lastMessageTimestamp }
            Result.Success(all)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors du chargement des conversations.")
        }
    }

}
