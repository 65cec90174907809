package com.example.data.network

import android.util.Log
import com.example.data.model.Product
import com.example.data.repository.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

// Publishing and updating a product: local image references are uploaded where needed,
// the image list is rebuilt, and the product is written to Firestore.
// Members used here but declared in other parts of the class:
//   fun isFirebaseConfigured(): Boolean
//   val firestore: FirebaseFirestore
//   suspend fun uploadImage(imageDataBase64: String): Result<String>
//   private fun parseImagesJson(json: String): List<String>
//   private fun buildImagesJson(urls: List<String>): String
class FirebaseAdeliaRemoteDataSource : AdeliaRemoteDataSource {

    /**
     * When Firebase is not configured, this returns an error before any upload or write is tried.
     */
    override suspend fun publishProduct(product: Product): Result<Product> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")

        try {
            val firestore = this@FirebaseAdeliaRemoteDataSource.firestore
            val finalImageUrls = mutableListOf<String>()
            
            val localImages = parseImagesJson(product.imagesJson)
            // An entry that fails to upload is dropped after a warning, so the product can still
            // be published with fewer images than it was given, or with none.
            for (img in localImages) {
                if (img.startsWith("http://") || img.startsWith("https://")) {
                    finalImageUrls.add(img)
                } else if (img.isNotBlank()) {
                    val uploadResult = uploadImage(img)
                    if (uploadResult is Result.Success) {
                        finalImageUrls.add(uploadResult.data)
                    } else if (uploadResult is Result.Error) {
                        Log.w("AdeliaFirebase", "Failed to upload image: ${uploadResult.message}")
                    }
                }
            }

            val updatedImagesJson = buildImagesJson(finalImageUrls)
            // Two separate clock reads are used, so createdAt and updatedAt may differ by a
            // millisecond.
            val updatedProduct = product.copy(
                imagesJson = updatedImagesJson,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )

            val productData: HashMap<String, Any?> = hashMapOf(
                "id" to updatedProduct.id,
                "shopId" to updatedProduct.shopId,
                "sellerId" to updatedProduct.sellerId,
                "title" to updatedProduct.title,
                "description" to updatedProduct.description,
                "priceFc" to updatedProduct.priceFc,
                "currency" to "CDF",
                "category" to updatedProduct.category,
                "subcategory" to updatedProduct.subcategory,
                "province" to updatedProduct.province,
                "city" to updatedProduct.city,
                "commune" to updatedProduct.commune,
                "neighborhood" to updatedProduct.neighborhood,
                "availability" to updatedProduct.availability.name,
                "images" to finalImageUrls,
                "imagesJson" to updatedProduct.imagesJson,
                "viewsCount" to 0,
                "createdAt" to updatedProduct.createdAt,
                "updatedAt" to updatedProduct.updatedAt,
                "isDeleted" to false
            )

            // set() replaces the whole document, so publishing an id that already exists resets
            // viewsCount to 0, createdAt and isDeleted.
            firestore.collection("products")
                .document(updatedProduct.id)
                .set(productData)
                .await()

            Log.d("AdeliaFirebase", "Product published to Firestore: ${updatedProduct.id} (${updatedProduct.title})")
            Result.Success(updatedProduct)
        } catch (e: Exception) {
            Log.e("AdeliaFirebase", "publishProduct failed", e)
            Result.Error(e.localizedMessage ?: "Erreur lors de la publication du produit.")
        }
    }

    override suspend fun updateProduct(product: Product): Result<Product> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val firestore = this@FirebaseAdeliaRemoteDataSource.firestore
            val localImages = parseImagesJson(product.imagesJson)
            val finalUrls = mutableListOf<String>()
            // A failed upload is dropped here without any log, and the update still goes ahead
            // with the remaining URLs.
            for (img in localImages) {
                if (img.startsWith("http://") || img.startsWith("https://")) {
                    finalUrls.add(img)
                } else if (img.isNotBlank()) {
                    val upload = uploadImage(img)
                    if (upload is Result.Success) {
                        finalUrls.add(upload.data)
                    }
                }
            }

            val mergedImagesJson = buildImagesJson(finalUrls)
            val updatedProduct = product.copy(
                imagesJson = mergedImagesJson,
                updatedAt = System.currentTimeMillis()
            )

            val updates: HashMap<String, Any?> = hashMapOf(
                "title" to updatedProduct.title,
                "description" to updatedProduct.description,
                "category" to updatedProduct.category,
                "subcategory" to updatedProduct.subcategory,
                "province" to updatedProduct.province,
                "city" to updatedProduct.city,
                "commune" to updatedProduct.commune,
                "neighborhood" to updatedProduct.neighborhood,
                "availability" to updatedProduct.availability.name,
                "images" to finalUrls,
                "imagesJson" to mergedImagesJson,
                "updatedAt" to updatedProduct.updatedAt
            )

            // update() fails if the document does not exist, and the catch turns that into
            // Result.Error. Fields not listed here, such as priceFc, shopId, sellerId, createdAt
            // and viewsCount, keep their stored values.
            firestore.collection("products")
                .document(product.id)
                .update(updates)
                .await()

            Result.Success(updatedProduct)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de la mise à jour du produit.")
        }
    }

}
