package com.example.data.network

import android.util.Log
import com.example.data.model.Shop
import com.example.data.model.User
import com.example.data.repository.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class FirebaseAdeliaRemoteDataSource : AdeliaRemoteDataSource {

    override suspend fun updateUserProfile(user: User): Result<User> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val db = getFirestore()
            
            var finalAvatarBase64 = user.avatarBase64
            // Inline data URIs and long base64 payloads are uploaded; short values are kept as they are
            if (user.avatarBase64?.startsWith("data:") == true || (user.avatarBase64?.length ?: 0) > 300) {
                // If the upload fails the original value is kept, so a raw data URI or long base64
                // string can end up stored under avatarUrl.
                when (val uploadRes = uploadImage(user.avatarBase64!!)) {
                    is Result.Success -> {
                        finalAvatarBase64 = uploadRes.data
                    }
                    is Result.Error -> {
                        finalAvatarBase64 = user.avatarBase64
                    }
                }
            }

            val updatedUser = user.copy(
                avatarBase64 = finalAvatarBase64,
                updatedAt = System.currentTimeMillis()
            )

            val map = hashMapOf(
                "name" to updatedUser.name,
                "phone" to updatedUser.phone,
                "avatarUrl" to updatedUser.avatarBase64,
                "province" to updatedUser.province,
                "city" to updatedUser.city,
                "commune" to updatedUser.commune,
                "neighborhood" to updatedUser.neighborhood,
                "updatedAt" to updatedUser.updatedAt
            )
            // update() writes only these fields and throws if the users document does not exist;
            // that exception becomes a Result.Error below.
            db.collection("users").document(user.id).update(map).await()
            Result.Success(updatedUser)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de la mise à jour du profil.")
        }
    }

    override suspend fun createShop(shop: Shop): Result<Shop> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val db = getFirestore()
            // One shop per seller, so limit(1) is enough to check whether any exists.
            val existingShops = db.collection("shops")
                .whereEqualTo("sellerId", shop.sellerId)
                .limit(1)
                .get()
                .await()
            
            if (!existingShops.isEmpty) {
                return@withContext Result.Error("Vous possédez déjà une boutique enregistrée sur Adelia.")
            }

            var finalLogoUrl: String? = null
            if (!shop.logoBase64.isNullOrBlank()) {
                // A failed upload leaves the shop without a logo; creation still goes ahead.
                when (val logoRes = uploadImage(shop.logoBase64)) {
                    is Result.Success -> finalLogoUrl = logoRes.data
                    is Result.Error -> finalLogoUrl = null
                }
            }

            var finalCoverUrl: String? = null
            if (!shop.coverBase64.isNullOrBlank()) {
                // As with the logo, a failed cover upload leaves the shop without a cover.
                when (val coverRes = uploadImage(shop.coverBase64)) {
                    is Result.Success -> finalCoverUrl = coverRes.data
                    is Result.Error -> finalCoverUrl = null
                }
            }

            // After this copy, logoBase64 and coverBase64 hold uploaded URLs or null, and the
            // counters start at zero whatever the caller passed.
            val finalShop = shop.copy(
                logoBase64 = finalLogoUrl,
                coverBase64 = finalCoverUrl,
                createdAt = System.currentTimeMillis(),
                followersCount = 0,
                ratingAverage = 0f,
                reviewsCount = 0
            )

            // status is stored by enum name, and ratingAverage is written as a Double rather than
            // the model's Float.
            val shopMap = hashMapOf(
                "id" to finalShop.id,
                "sellerId" to finalShop.sellerId,
                "name" to finalShop.name,
                "description" to finalShop.description,
                "sellerName" to finalShop.sellerName,
                "sellerPhone" to finalShop.sellerPhone,
                "sellerEmail" to finalShop.sellerEmail,
                "logoUrl" to finalShop.logoBase64,
                "coverUrl" to finalShop.coverBase64,
                "country" to finalShop.country,
                "province" to finalShop.province,
                "city" to finalShop.city,
                "commune" to finalShop.commune,
                "neighborhood" to finalShop.neighborhood,
                "createdAt" to finalShop.createdAt,
                "status" to finalShop.status.name,
                "followersCount" to 0,
                "ratingAverage" to 0.0,
                "reviewsCount" to 0
            )
            // set() on the shop's own id replaces any document already stored under that id.
            db.collection("shops").document(finalShop.id).set(shopMap).await()
            Log.d("AdeliaFirebase", "Shop created in Firestore: ${finalShop.id}")
            Result.Success(finalShop)
        } catch (e: Exception) {
            Log.e("AdeliaFirebase", "createShop failed", e)
            Result.Error(e.localizedMessage ?: "Erreur lors de la création de la boutique.")
        }
    }

}
