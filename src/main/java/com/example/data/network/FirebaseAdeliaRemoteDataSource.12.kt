package com.example.data.network

import android.util.Log
import com.example.data.model.Message
import com.example.data.repository.Result
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

// This file shows part 12 of 16 of the class FirebaseAdeliaRemoteDataSource. This part holds the
// sendMessage operation, which stores a message and updates its conversation in Firestore.
// Members used here but declared in other parts:
//   fun isFirebaseConfigured(): Boolean
//   val firestore: FirebaseFirestore
//   private fun docToMessage(doc: DocumentSnapshot): Message
class FirebaseAdeliaRemoteDataSource : AdeliaRemoteDataSource {

    // ================= MESSAGERIE =================

    override suspend fun sendMessage(message: Message): Result<Message> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val db = firestore
            val sentAt = System.currentTimeMillis()
            // The device clock replaces the caller's timestamp, and this copy, not the input, is
            // what callers get back.
            val safeMessage = message.copy(timestamp = sentAt, expiresAt = Long.MAX_VALUE)
            val msgMap = hashMapOf<String, Any?>(
                "id" to safeMessage.id,
                "conversationId" to safeMessage.conversationId,
                "senderId" to safeMessage.senderId,
                "senderName" to safeMessage.senderName,
                "receiverId" to safeMessage.receiverId,
                "receiverName" to safeMessage.receiverName,
                "productId" to safeMessage.productId,
                "productTitle" to safeMessage.productTitle,
                "content" to safeMessage.content,
                "timestamp" to safeMessage.timestamp,
                "isRead" to false
            )
            val messageRef = db.collection("messages").document(safeMessage.id)
            // Idempotent resend: if a message with this id already exists, the stored copy is
            // returned and neither the message nor the conversation is written again.
            val existingMessage = messageRef.get().await()
            if (existingMessage.exists()) {
                return@withContext Result.Success(docToMessage(existingMessage))
            }

            val sender = db.collection("users").document(safeMessage.senderId).get().await()
            val receiver = db.collection("users").document(safeMessage.receiverId).get().await()
            // Both user documents must exist to derive the roles.
            if (!sender.exists() || !receiver.exists()) {
                return@withContext Result.Error("Impossible de déterminer les participants de la conversation.")
            }
            val senderRole = sender.getString("role")
            val receiverRole = receiver.getString("role")
            val buyerId: String
            val sellerId: String
            // Exactly one buyer and one seller are required; two of the same role or a missing
            // role ends here with nothing written.
            when {
                senderRole == "BUYER" && receiverRole == "SELLER" -> {
                    buyerId = safeMessage.senderId
                    sellerId = safeMessage.receiverId
                }
                senderRole == "SELLER" && receiverRole == "BUYER" -> {
                    buyerId = safeMessage.receiverId
                    sellerId = safeMessage.senderId
                }
                else -> {
                    return@withContext Result.Error("Une conversation Adelia doit relier un acheteur et un vendeur.")
                }
            }

            val convRef = db.collection("conversations").document(safeMessage.conversationId)
            // Keep participants stable after creation. Mutable context may be refreshed safely.
            val convMap = hashMapOf<String, Any?>(
                "id" to safeMessage.conversationId,
                "buyerId" to buyerId,
                "sellerId" to sellerId,
                "productId" to safeMessage.productId,
                "productTitle" to safeMessage.productTitle,
                "lastMessage" to safeMessage.content,
                "lastTimestamp" to safeMessage.timestamp,
                "createdAt" to safeMessage.timestamp
            )

            val convSnapshot = convRef.get().await()
            // The batch commits the message and the conversation change together, so neither is
            // stored without the other.
            db.runBatch { batch ->
                batch.set(messageRef, msgMap)
                // On an existing conversation only the mutable context changes; buyerId, sellerId
                // and createdAt keep their first values.
                if (convSnapshot.exists()) {
                    val update = mutableMapOf<String, Any?>(
                        "lastMessage" to safeMessage.content,
                        "lastTimestamp" to safeMessage.timestamp
                    )
                    // A message without productId leaves the stored product untouched instead of
                    // clearing it; the title is only replaced when one is given.
                    if (safeMessage.productId != null) {
                        update["productId"] = safeMessage.productId
                        safeMessage.productTitle?.let { update["productTitle"] = it }
                    }
                    batch.update(convRef, update)
                } else {
                    batch.set(convRef, convMap)
                }
            }.await()
            Result.Success(safeMessage)
        } catch (e: Exception) {
            Log.e("AdeliaFirebase", "sendMessage failed", e)
            // Any failure, including network errors, becomes a Result.Error, with a fixed text
            // when the exception has no message.
            Result.Error(e.localizedMessage ?: "Erreur lors de l'envoi du message.")
        }
    }

}
