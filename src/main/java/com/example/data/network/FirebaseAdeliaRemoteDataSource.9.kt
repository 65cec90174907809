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

    override suspend fun getLatestProducts(limit: Int): Result<List<Product>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured) return@withContext Result.Error("Firebase non configuré.")
        try {
            val snapshot = firestore.collection("products")
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(limit.toLong())
                .get()
                .await()
            Result.Success(snapshot.documents.filter { it.getBoolean("isDeleted") != true }.map { docToProduct(it) })
        } catch (e: Exception) {
            Log.e("AdeliaFirebase", "getLatestProducts failed", e)
            Result.Error(e.localizedMessage ?: "Erreur lors du chargement des annonces récentes.")
        }
    }

    override suspend fun getProductById(productId: String): Result<Product?> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured) return@withContext Result.Error("Firebase non configuré.")
        try {
            val doc = firestore.collection("products").document(productId).get().await()
            if (!doc.exists() || doc.getBoolean("isDeleted") == true) {
                Result.Success(null)
            } else {
                // View counter is bumped without waiting for the write to finish
                doc.reference.update("viewsCount", FieldValue.increment(1))
                Result.Success(docToProduct(doc))
            }
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de la recherche du produit.")
        }
    }

    override suspend fun getProductsForShop(shopId: String): Result<List<Product>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured) return@withContext Result.Error("Firebase non configuré.")
        try {
            val snapshot = firestore.collection("products")
                .whereEqualTo("shopId", shopId)
                .get()
                .await()
            Result.Success(
                snapshot.documents
                    .filter { it.getBoolean("isDeleted") != true }
                    .map { docToProduct(it) }
                    .sortedByDescending { it.createdAt }
            )
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors du chargement des produits de la boutique.")
        }
    }

    override suspend fun deleteProduct(productId: String, sellerId: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured) return@withContext Result.Error("Firebase non configuré.")
        try {
            // Soft delete: the document is only flagged, not removed
            firestore.collection("products").document(productId).update(
                mapOf(
                    "isDeleted" to true,
                    "updatedAt" to System.currentTimeMillis()
                )
            ).await()
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de la suppression du produit.")
        }
    }

}
