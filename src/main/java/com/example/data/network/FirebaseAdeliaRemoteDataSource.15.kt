package com.example.data.network

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.example.data.model.Category
import com.example.data.model.CustomLocation
import com.example.data.model.DefaultCategories
import com.example.data.model.Report
import com.example.data.model.ReportStatus
import com.example.data.model.User
import com.example.data.model.UserRole
import com.example.data.repository.Result
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

// Remote operations for reports, categories, locations, image handling and user mapping.
// Uses isFirebaseConfigured(), getFirestore() and docToReport(), declared elsewhere in this class.
class FirebaseAdeliaRemoteDataSource : AdeliaRemoteDataSource {

    override suspend fun submitReport(report: Report): Result<Report> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val map = hashMapOf(
                "id" to report.id,
                "reporterId" to report.reporterId,
                "reporterName" to report.reporterName,
                "targetType" to report.targetType,
                "targetId" to report.targetId,
                "targetTitle" to report.targetTitle,
                "reason" to report.reason.name,
                "details" to report.details,
                "status" to report.status.name,
                "createdAt" to report.createdAt
            )
            // The document id is report.id, so set() replaces any existing report with that id.
            // Enums are stored by name.
            getFirestore().collection("reports").document(report.id).set(map).await()
            Result.Success(report)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de l'enregistrement du signalement.")
        }
    }

    override suspend fun getReports(): Result<List<Report>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            // Newest first. Firestore's orderBy leaves out documents that lack a createdAt field.
            val snap = getFirestore().collection("reports").orderBy("createdAt", Query.Direction.DESCENDING).get().await()
            val list = snap.documents.map { doc -> docToReport(doc) }
            Result.Success(list)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur de chargement des signalements.")
        }
    }

    override suspend fun updateReportStatus(reportId: String, status: ReportStatus): Result<Unit> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            // update() fails when the document does not exist, which returns an Error.
            getFirestore().collection("reports").document(reportId).update("status", status.name).await()
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur de mise à jour du signalement.")
        }
    }

    override suspend fun getCategories(): Result<List<Category>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            // An empty collection and any load failure both yield the defaults as Success. Only
            // the unconfigured case reports an error.
            val snap = getFirestore().collection("categories").orderBy("orderIndex").get().await()
            if (snap.isEmpty) {
                Result.Success(DefaultCategories.list)
            } else {
                val list = snap.documents.map { doc ->
                    Category(
                        id = doc.getString("id") ?: doc.id,
                        name = doc.getString("name") ?: "",
                        iconName = doc.getString("iconName") ?: "",
                        subcategoriesJson = doc.getString("subcategoriesJson") ?: "[]",
                        orderIndex = doc.getLong("orderIndex")?.toInt() ?: 0
                    )
                }
                Result.Success(list)
            }
        } catch (e: Exception) {
            // Fall back to the built-in categories when loading fails
            Result.Success(DefaultCategories.list)
        }
    }

    override suspend fun getLocations(): Result<List<CustomLocation>> = withContext(Dispatchers.IO) {
        Result.Success(emptyList<CustomLocation>())
    }

    override suspend fun addLocation(location: CustomLocation): Result<CustomLocation> = withContext(Dispatchers.IO) {
        Result.Success(location)
    }

    override suspend fun uploadImage(imageDataBase64: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Decode the (optionally data-URL prefixed) Base64 payload, shrink it and re-encode it as JPEG
            val bytes = Base64.decode(imageDataBase64.substringAfter(","), Base64.DEFAULT)
            val compressed = compressImageBytes(bytes)
            // The result is the data URL itself, not a link to stored content.
            Result.Success("data:image/jpeg;base64," + Base64.encodeToString(compressed, Base64.NO_WRAP))
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de l'envoi de l'image.")
        }
    }

    fun compressImageBytes(inputBytes: ByteArray): ByteArray {
        return try {
            // If the bytes cannot be decoded as a bitmap, they are returned unchanged, as they are
            // on any exception.
            val originalBitmap = BitmapFactory.decodeByteArray(inputBytes, 0, inputBytes.size) ?: return inputBytes
            val maxDimension = 1024
            val width = originalBitmap.width
            val height = originalBitmap.height
            // Images already within 1024 on both sides are not resized, but they are still
            // re-encoded as JPEG below.
            val scaledBitmap = if (width <= maxDimension && height <= maxDimension) {
                originalBitmap
            } else {
                // Only reached when one side exceeds 1024. The longer side becomes 1024 and the
                // other keeps the aspect ratio, truncated: 3000x2000 gives 1024x682, and 2000x3000
                // gives 682x1024. Squares take the first branch and become 1024x1024.
                val ratio = width.toFloat() / height.toFloat()
                var targetWidth = maxDimension
                var targetHeight = (maxDimension / ratio).toInt()
                if (width < height) {
                    targetWidth = (maxDimension * ratio).toInt()
                    targetHeight = maxDimension
                }
                // Very thin images would otherwise get a zero side. For example, 5000x2 gives
                // 1024/2500, which is 0 and is raised to 1.
                Bitmap.createScaledBitmap(originalBitmap, targetWidth.coerceAtLeast(1), targetHeight.coerceAtLeast(1), true)
            }
            val output = java.io.ByteArrayOutputStream()
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, output)
            output.toByteArray()
        } catch (e: Exception) {
            inputBytes
        }
    }

    private fun docToUser(doc: DocumentSnapshot): User {
        val roleStr = doc.getString("role") ?: "BUYER"
        // An unknown or missing role falls back to BUYER instead of failing the mapping.
        val role = try { UserRole.valueOf(roleStr) } catch (e: Exception) { UserRole.BUYER }
        // passwordHash is always blank, and missing timestamps default to the current time.
        return User(
            id = doc.getString("id") ?: doc.id,
            name = doc.getString("name") ?: "",
            phone = doc.getString("phone") ?: "",
            email = doc.getString("email") ?: "",
            passwordHash = "",
            role = role,
            avatarUrl = doc.getString("avatarUrl"),
            country = doc.getString("country") ?: "RDC",
            province = doc.getString("province") ?: "",
            city = doc.getString("city") ?: "",
            commune = doc.getString("commune") ?: "",
            neighborhood = doc.getString("neighborhood") ?: "",
            createdAt = doc.getLong("createdAt") ?: System.currentTimeMillis(),
            updatedAt = doc.getLong("updatedAt") ?: System.currentTimeMillis(),
            isSuspended = doc.getBoolean("isSuspended") ?: false
        )
    }
}
