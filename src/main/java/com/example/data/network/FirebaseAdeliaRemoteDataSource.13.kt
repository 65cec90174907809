package com.example.data.network

import android.util.Log
import com.example.data.model.Conversation
import com.example.data.model.Message
import com.example.data.repository.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class FirebaseAdeliaRemoteDataSource : AdeliaRemoteDataSource {

    override suspend fun getMessagesForConversation(
        conversationId: String,
        minTimestamp: Long
    ): Result<List<Message>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")

        try {
            val currentUser = auth.currentUser
                ?: return@withContext Result.Error("Session Firebase introuvable.")

            // Messages are fetched in two queries: those sent and those received by the current user.
            val collRef = firestore.collection("messages")
            val senderSnapshot = collRef
                .whereEqualTo("conversationId", conversationId)
                .whereEqualTo("senderId", currentUser.uid)
                .get()
                .await()
            val receiverSnapshot = collRef
                .whereEqualTo("conversationId", conversationId)
                .whereEqualTo("receiverId", currentUser.uid)
                .get()
                .await()

            val allDocs = senderSnapshot.documents + receiverSnapshot.documents
            // A message whose sender and receiver are both the current user appears in both
            // snapshots, so it is kept once by document id. The timestamp filter runs here on the
            // client, so both queries still fetch every matching message in the conversation.
            val remoteMessages = allDocs
                .distinctBy { it.id }
                .map { doc -> docToMessage(doc) }
                .filter { it.timestamp >= minTimestamp }
                .sortedBy { it.timestamp }
            Result.Success(remoteMessages)
        } catch (e: Exception) {
            Log.e("AdeliaFirebase", "getMessagesForConversation failed", e)
            Result.Error(e.localizedMessage ?: "Erreur lors de la récupération des messages.")
        }
    }

    fun listenUserConversations(userId: String): Flow<List<Conversation>> = callbackFlow {
        // Only the signed-in user's own id is served; any other id closes the flow with an
        // exception that reaches the collector.
        if (!isFirebaseConfigured() || auth.currentUser?.uid != userId) {
            close(IllegalStateException("Session Firebase introuvable."))
            return@callbackFlow
        }

        var asBuyer: List<Conversation> = emptyList()
        var asSeller: List<Conversation> = emptyList()

        // Merges both sides, drops duplicates and sends the newest conversations first.
        fun emit() {
            val merged = (asBuyer + asSeller)
                .distinctBy { it.id }
                .sortedByDescending { it.lastTimestamp }
            trySend(merged)
        }

        val collRef = firestore.collection("conversations")
        val buyerReg = collRef.whereEqualTo("buyerId", userId).addSnapshotListener { snap, err ->
            if (err != null) {
                Log.e("AdeliaFirebase", "listen(conversations/buyer) failed: ${err.message}")
                return@addSnapshotListener
            }
            asBuyer = snap?.documents?.map { docToConversation(it) } ?: emptyList()
            emit()
        }
        val sellerReg = collRef.whereEqualTo("sellerId", userId).addSnapshotListener { snap, err ->
            if (err != null) {
                Log.e("AdeliaFirebase", "listen(conversations/seller) failed: ${err.message}")
                return@addSnapshotListener
            }
            asSeller = snap?.documents?.map { docToConversation(it) } ?: emptyList()
            emit()
        }

        // Both listeners are removed when collection stops.
        awaitClose {
            buyerReg.remove()
            sellerReg.remove()
        }
    }

}
