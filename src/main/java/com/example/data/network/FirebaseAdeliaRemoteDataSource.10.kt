package com.example.data.network

import android.util.Log
import com.example.data.model.Product
import com.example.data.repository.Result
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

class FirebaseAdeliaRemoteDataSource : AdeliaRemoteDataSource {

    override suspend fun searchProducts(
        query: String,
        category: String,
        province: String,
        city: String
    ): Result<List<Product>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            // On filtre isDeleted côté app plutôt qu'avec whereNotEqualTo("isDeleted", true),
            // qui exclurait les produits SANS ce champ.
            var firestoreQuery: Query = getFirestore().collection("products")

            // A blank category, province or city adds no constraint on that field.
            if (category.isNotBlank()) {
                firestoreQuery = firestoreQuery.whereEqualTo("category", category)
            }
            if (province.isNotBlank()) {
                firestoreQuery = firestoreQuery.whereEqualTo("province", province)
            }
            if (city.isNotBlank()) {
                firestoreQuery = firestoreQuery.whereEqualTo("city", city)
            }

            // The 200-document cap applies before deleted documents are dropped and before
            // sorting, so the newest-first order covers only those 200 and at most 100 are kept.
            val snapshot = firestoreQuery
                .limit(200) // borné net; on filtre & trie ensuite
                .get()
                .await()

            // Filtre isDeleted côté app (les docs supprimés sont marqués true, les autres false ou absent)
            var products = snapshot.documents
                .filter { doc -> doc.getBoolean("isDeleted") != true }
                .map { docToProduct(it) }
                .sortedByDescending { it.createdAt } // tri récent-d'abord
                .take(100)

            // Text matching runs only on the 100 kept products, so a match outside them is never
            // returned. A blank query returns them all.
            if (query.isNotBlank()) {
                val qLower = query.lowercase().trim()
                products = products.filter { product ->
                    listOf(
                        product.title,
                        product.description,
                        product.subcategory,
                        product.commune,
                        product.neighborhood
                    ).any { it.lowercase().contains(qLower) }
                }
            }

            Result.Success(products)
        } catch (e: Exception) {
            Log.e("AdeliaFirebase", "searchProducts failed", e)
            Result.Error(e.localizedMessage ?: "Erreur lors de la recherche des produits.")
        }
    }

    override suspend fun followShop(buyerId: String, shopId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
            try {
                val firestore = getFirestore()
                // The deterministic "buyer_shop" ID allows at most one follow document per pair,
                // so following twice cannot create a second record.
                val followDocId = "${buyerId}_$shopId"
                val followRef = firestore.collection("followers").document(followDocId)
                val shopRef = firestore.collection("shops").document(shopId)

                firestore.runTransaction { transaction ->
                    val existing = transaction.get(followRef)
                    if (!existing.exists()) {
                        // Firestore transactions need all reads before any write, so the shop is
                        // read here, ahead of the set and update.
                        val shopSnapshot = transaction.get(shopRef)
                        val sellerId = shopSnapshot.getString("sellerId")
                            ?: throw IllegalStateException("Boutique invalide : vendeur introuvable.")

                        val followData = hashMapOf(
                            "buyerId" to buyerId,
                            "sellerId" to sellerId,
                            "shopId" to shopId,
                            "createdAt" to System.currentTimeMillis()
                        )
                        transaction.set(followRef, followData)
                        // The counter goes up only when the follow document is newly created, so a
                        // repeated follow leaves it unchanged.
                        transaction.update(shopRef, "followersCount", FieldValue.increment(1))
                    }
                }.await()

                Result.Success(Unit)
            } catch (e: Exception) {
                Log.e("AdeliaFirebase", "followShop failed", e)
                Result.Error(e.localizedMessage ?: "Erreur lors de l'abonnement à la boutique.")
            }
        }

    override suspend fun unfollowShop(buyerId: String, shopId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
            try {
                val firestore = getFirestore()
                val followDocId = "${buyerId}_$shopId"
                val followRef = firestore.collection("followers").document(followDocId)
                val shopRef = firestore.collection("shops").document(shopId)

                firestore.runTransaction { transaction ->
                    val existing = transaction.get(followRef)
                    // The counter goes down only when a follow document is actually deleted, so a
                    // repeated unfollow never decrements twice.
                    if (existing.exists()) {
                        transaction.delete(followRef)
                        transaction.update(shopRef, "followersCount", FieldValue.increment(-1))
                    }
                }.await()

                Result.Success(Unit)
            } catch (e: Exception) {
                Result.Error(e.localizedMessage ?: "Erreur lors du désabonnement.")
            }
        }

}
