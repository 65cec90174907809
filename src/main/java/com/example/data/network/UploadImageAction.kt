package com.example.data.network

import android.util.Base64
import android.util.Log
import com.example.data.repository.Result

// Action dédiée à l'envoi d'image sur Cloudinary
internal class UploadImageAction(
    private val imageDataBase64: String,
    private val source: FirebaseAdeliaRemoteDataSource
) {
    suspend operator fun invoke(): Result<String> {
        if (imageDataBase64.isBlank()) return Result.Error("Image vide.")
        if (imageDataBase64.startsWith("http://") || imageDataBase64.startsWith("https://")) {
            return Result.Success(imageDataBase64)
        }
        return try {
            // For a data URL such as "data:image/png;base64,AAAA", only the text after the first
            // comma is decoded.
            val base64 = if (imageDataBase64.contains(",")) imageDataBase64.substringAfter(",") else imageDataBase64
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            val compressed = source.compressImageBytes(bytes)
            
            // 👉 Upload vers Cloudinary
            val url = CloudinaryUploader.upload(compressed)
            Log.d("AdeliaFirebase", "Image envoyée à Cloudinary : $url")
            Result.Success(url)
        } catch (e: Exception) {
            Log.e("AdeliaFirebase", "Envoi d'image vers Cloudinary échoué", e)
            Result.Error("Échec de l'envoi de l'image : ${e.localizedMessage ?: e.message}")
        }
    }
}
