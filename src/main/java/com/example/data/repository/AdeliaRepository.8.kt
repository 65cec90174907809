package com.example.data.repository

import com.example.data.local.ConversationDao
import com.example.data.local.MessageDao
import com.example.data.local.ReviewDao
import com.example.data.local.ShopDao
import com.example.data.model.Conversation
import com.example.data.model.Message
import com.example.data.model.Review
import com.example.data.model.User
import com.example.data.model.UserRole
import com.example.data.network.AdeliaRemoteDataSource
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class AdeliaRepository(
    val remoteDataSource: AdeliaRemoteDataSource,
    private val shopDao: ShopDao,
    private val productDao: ProductDao,
    private val messageDao: MessageDao,
    private val orderDao: OrderDao,
    private val deliveryDao: DeliveryDao,
    private val reviewDao: ReviewDao,
    private val conversationDao: ConversationDao,
    private val notificationDao: NotificationDao,
    private val notificationHelper: NotificationHelper,
    val networkMonitor: NetworkMonitor,
    private val customOrderDao: CustomOrderDao,
    private val scope: CoroutineScope
) {
    /**
     * A null value means no user is signed in, and methods that need a user return an Error.
     */
    private val _currentUser = MutableStateFlow<User?>(null)

    // =========================================================================
    // SHOPS
    // =========================================================================

    suspend fun submitReview(shopId: String, rating: Int, comment: String): Result<Review> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) {
            return@withContext Result.Error("Connexion Internet requise pour laisser un avis.")
        }
        val currentUserVal = _currentUser.value ?: return@withContext Result.Error("Veuillez vous connecter pour laisser une évaluation.")
        
        if (currentUserVal.role == UserRole.SELLER) {
            return@withContext Result.Error("Action refusée : Les vendeurs ne peuvent pas évaluer d'autres vendeurs ou boutiques.")
        }

        val shop = getShopById(shopId) ?: return@withContext Result.Error("Boutique introuvable.")
        if (shop.sellerId == currentUserVal.id) {
            return@withContext Result.Error("Action refusée : Vous ne pouvez pas évaluer votre propre boutique.")
        }

        if (rating !in 1..5) {
            return@withContext Result.Error("La note doit être comprise entre 1 et 5 étoiles.")
        }

        // The id is "rev_" plus the first 8 characters of a random UUID.
        val newReview = Review(
            id = "rev_" + UUID.randomUUID().toString().take(8),
            buyerId = currentUserVal.id,
            buyerName = currentUserVal.name,
            sellerId = shop.sellerId,
            shopId = shopId,
            rating = rating,
            comment = comment.trim(),
            timestamp = System.currentTimeMillis()
        )

        // The server is written first, and the local review row and shop counters change only when
        // it succeeds, so a rejected review is never stored locally.
        val remoteRes = remoteDataSource.submitReview(newReview)
        if (remoteRes is Result.Error) return@withContext Result.Error(remoteRes.message)

        reviewDao.insertReview(newReview)

        // Mettre à jour les compteurs de la boutique locale
        val avgRating = reviewDao.getAverageRating(shopId)?.toFloat() ?: rating.toFloat()
        val reviewCount = reviewDao.getReviewsCount(shopId).toInt()
        shopDao.updateShop(shop.copy(averageRating = avgRating, reviewCount = reviewCount))

        Result.Success(newReview)
    }

    /**
     * The returned Flow reads only the local table. When online, a background fetch in the
     * repository scope inserts the remote reviews into that table. When offline, only cached
     * reviews are returned.
     */
    fun getReviewsForShopFlow(shopId: String): Flow<List<Review>> {
        scope.launch {
            if (networkMonitor.isOnline.value) {
                val remoteRes = remoteDataSource.getReviewsForShop(shopId)
                if (remoteRes is Result.Success) {
                    remoteRes.data.forEach { reviewDao.insertReview(it) }
                }
            }
        }
        return reviewDao.getReviewsForShopFlow(shopId)
    }

    // =========================================================================
    // MESSAGERIE ET CONVERSATIONS
    // =========================================================================

    suspend fun sendMessage(
        receiverId: String,
        receiverName: String,
        productId: String? = null,
        productTitle: String? = null,
        content: String,
        clientMessageId: String? = null
    ): Result<Message> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) {
            return@withContext Result.Error("Connexion Internet requise pour envoyer un message.")
        }
        val sender = _currentUser.value ?: return@withContext Result.Error("Veuillez vous connecter pour discuter.")
        
        if (content.isBlank()) return@withContext Result.Error("Le message ne peut pas être vide.")
        // The length is checked after trimming, so surrounding whitespace does not count toward
        // the 2000 limit.
        if (content.trim().length > 2000) return@withContext Result.Error("Message trop long (2000 caractères maximum).")

        // Both participants get the same conversation id whichever one sends, because the smaller
        // id always comes first: users "a" and "b" give "a_b" in both directions.
        val conversationId = if (sender.id < receiverId) {
            "${sender.id}_${receiverId}"
        } else {
            "${receiverId}_${sender.id}"
        }
        
        val eventTimestamp = System.currentTimeMillis()
        // A caller that passes the same clientMessageId again gets the same message id, "msg_"
        // followed by that value.
        val generatedId = clientMessageId ?: UUID.randomUUID().toString()
        val msg = Message(
            id = "msg_" + generatedId,
            conversationId = conversationId,
            senderId = sender.id,
            senderName = sender.name,
            receiverId = receiverId,
            receiverName = receiverName,
            productId = productId,
            productTitle = productTitle,
            content = content.trim(),
            timestamp = eventTimestamp,
            createdTimestamp = Long.MAX_VALUE,
            isRead = false
        )

        val remoteRes = remoteDataSource.sendMessage(msg)
        if (remoteRes is Result.Error) return@withContext Result.Error(remoteRes.message)
        val resMessage = (remoteRes as Result.Success).data
        messageDao.insertMessage(resMessage)

        val buyerId: String
        val sellerId: String
        // The sender's role decides which side is the buyer. Any other role ends with an error,
        // and no conversation row is written.
        when (sender.role) {
            UserRole.BUYER -> {
                buyerId = sender.id
                sellerId = receiverId
            }
            UserRole.SELLER -> {
                buyerId = receiverId
                sellerId = sender.id
            }
            else -> return@withContext Result.Error("Une conversation Adelia doit relier un acheteur et un vendeur.")
        }

        val convoEntity = Conversation(
            id = conversationId,
            buyerId = buyerId,
            sellerId = sellerId,
            productId = productId,
            productTitle = productTitle,
            lastMessageContent = resMessage.content,
            lastMessageTimestamp = resMessage.timestamp,
            createdTimestamp = eventTimestamp
        )
        conversationDao.insertConversation(convoEntity)

        Result.Success(msg)
    }

}
