package com.example.data.network

import android.util.Log
import com.example.data.model.Review
import com.example.data.repository.Result
import com.google.firebase.firestore.AggregateSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

// Firestore-backed implementation of AdeliaRemoteDataSource.
class FirebaseAdeliaRemoteDataSource : AdeliaRemoteDataSource {

    override suspend fun isFollowingShop(buyerId: String, shopId: String): Result<Boolean> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        return@withContext try {
            // Following means a document with this buyer_shop id exists.
            val docId = "${buyerId}_${shopId}"
            val doc = firestore.collection("followers").document(docId).get().await()
            Result.Success(doc.exists())
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur de vérification d'abonnement.")
        }
    }

    override suspend fun getShopFollowersCount(shopId: String): Result<Int> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        return@withContext try {
            // The count is computed on the server, and its Long result is narrowed to Int.
            val query = firestore.collection("followers").whereEqualTo("shopId", shopId).count().get(AggregateSource.SERVER).await()
            Result.Success(query.count.toInt())
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur de comptage des abonnés.")
        }
    }

    override suspend fun submitReview(review: Review): Result<Review> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        return@withContext try {
            val fs = firestore
            // The document id is review.id, so a second submit with the same id replaces the first
            // review.
            val reviewRef = fs.collection("reviews").document(review.id)
            val shopRef = fs.collection("shops").document(review.shopId)

            val reviewData = hashMapOf<String, Any>(
                "id" to review.id,
                "buyerId" to review.buyerId,
                "buyerName" to review.buyerName,
                "sellerId" to review.sellerId,
                "shopId" to review.shopId,
                "rating" to review.rating,
                "comment" to review.comment,
                "createdAt" to review.createdAt
            )

            // Only the review write is inside the transaction. The shop totals are written
            // afterwards, so if that update fails the review stays stored while Error is returned.
            fs.runTransaction { transaction ->
                transaction.set(reviewRef, reviewData)
            }.await()

            // Recompute ratingAverage and reviewsCount for the shop
            val reviewsSnapshot = fs.collection("reviews").whereEqualTo("shopId", review.shopId).get().await()
            // Only reviews whose rating reads as a whole number are counted, so both the count and
            // the average skip the others. For example, ratings 4 and 5 give count 2 and average
            // 4.5.
            val ratings = reviewsSnapshot.documents.mapNotNull { it.getLong("rating")?.toFloat() }
            val newCount = ratings.size
            // The zero check keeps 0/0 from producing NaN.
            val newAverage = if (newCount > 0) ratings.sum() / newCount.toFloat() else 0f

            shopRef.update(mapOf(
                "ratingAverage" to newAverage.toDouble(),
                "reviewsCount" to newCount
            )).await()

            Result.Success(review)
        } catch (e: Exception) {
            Log.e("AdeliaFirebase", "submitReview failed", e)
            Result.Error(e.localizedMessage ?: "Erreur lors de l'enregistrement de l'avis.")
        }
    }

    override suspend fun getReviewsForShop(shopId: String): Result<List<Review>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        return@withContext try {
            val snapshot = firestore.collection("reviews").whereEqualTo("shopId", shopId).get().await()
            val list = snapshot.documents.map { docToReview(it) }
            // Reviews are sorted here on the device, newest first.
            Result.Success(list.sortedByDescending { it.createdAt })
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors du chargement des avis.")
        }
    }

}
