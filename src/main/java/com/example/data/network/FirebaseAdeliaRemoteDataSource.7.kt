package com.example.data.network

import com.example.data.model.Shop
import com.example.data.repository.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class FirebaseAdeliaRemoteDataSource : AdeliaRemoteDataSource {

    // --- Shops ---
    override suspend fun updateShop(shop: Shop): Result<Shop> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val db = getFirestore()
            // Large inline images that are not already URLs are uploaded first
            var finalLogo = shop.logoBase64
            // Only strings over 300 characters that do not start with "http" are uploaded. Shorter
            // values and existing URLs are written unchanged.
            if (finalLogo != null && finalLogo.length > 300 && !finalLogo.startsWith("http")) {
                // If the upload fails, the inline string is kept, so "logoUrl" may end up holding
                // raw image data rather than a URL.
                when (val uploadRes = uploadImage(finalLogo)) {
                    is Result.Success -> finalLogo = uploadRes.data
                    is Result.Error -> { /* keep the local value */ }
                }
            }

            var finalCover = shop.coverBase64
            if (finalCover != null && finalCover.length > 300 && !finalCover.startsWith("http")) {
                when (val uploadRes = uploadImage(finalCover)) {
                    is Result.Success -> finalCover = uploadRes.data
                    is Result.Error -> { /* keep the local value */ }
                }
            }

            val updatedShop = shop.copy(
                logoBase64 = finalLogo,
                coverBase64 = finalCover
            )

            // Status is stored as the enum name. getShops filters on the literal "ACTIVE", so both
            // must stay in step. sellerId is not in this map, so it is never changed here.
            val updates: HashMap<String, Any?> = hashMapOf(
                "name" to updatedShop.name,
                "description" to updatedShop.description,
                "sellerPhone" to updatedShop.sellerPhone,
                "sellerEmail" to updatedShop.sellerEmail,
                "logoUrl" to updatedShop.logoBase64,
                "coverUrl" to updatedShop.coverBase64,
                "province" to updatedShop.province,
                "city" to updatedShop.city,
                "commune" to updatedShop.commune,
                "neighborhood" to updatedShop.neighborhood,
                "status" to updatedShop.status.name
            )

            // A Firestore update fails when the document does not exist. The catch below turns
            // that into Result.Error.
            db.collection("shops").document(shop.id).update(updates).await()
            Result.Success(updatedShop)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de la mise à jour de la boutique.")
        }
    }

    override suspend fun getShops(): Result<List<Shop>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val db = getFirestore()
            val querySnapshot = db.collection("shops").whereEqualTo("status", "ACTIVE").get().await()
            val list = querySnapshot.documents.map { doc -> docToShop(doc) }
            Result.Success(list)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de la récupération des boutiques.")
        }
    }

    override suspend fun getShopById(shopId: String): Result<Shop?> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val db = getFirestore()
            val doc = db.collection("shops").document(shopId).get().await()
            if (doc.exists()) {
                Result.Success(docToShop(doc))
            } else {
                // A missing document is a success with null, not an error, so callers must check
                // for null.
                Result.Success(null)
            }
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de la recherche de la boutique.")
        }
    }

    override suspend fun getShopBySellerId(sellerId: String): Result<Shop?> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val db = getFirestore()
            // With limit(1), a seller who owns several shops gets only one of them, with no
            // guaranteed choice.
            val querySnapshot = db.collection("shops")
                .whereEqualTo("sellerId", sellerId)
                .limit(1)
                .get()
                .await()
            if (!querySnapshot.isEmpty) {
                val doc = querySnapshot.documents.first()
                Result.Success(docToShop(doc))
            } else {
                Result.Success(null)
            }
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de la recherche de la boutique.")
        }
    }

}
