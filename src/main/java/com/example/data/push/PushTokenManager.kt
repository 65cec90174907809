package com.example.data.push

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

/**
 * Enregistre les jetons FCM de l'appareil dans Firestore.
 */
object PushTokenManager {

    /**
     * Récupère le jeton FCM courant et l'enregistre sous
     * `users/{uid}/fcmTokens/{token}`. Ne fait rien sans utilisateur connecté ;
     * les erreurs sont seulement journalisées.
     */
    suspend fun syncCurrentToken() {
        try {
            val user = FirebaseAuth.getInstance().currentUser ?: return
            val uid = user.uid
            val token = FirebaseMessaging.getInstance().token.await()
            // Using the token as document id means repeated syncs overwrite one document per token
            // instead of adding copies. updatedAt is the device clock in milliseconds.
            FirebaseFirestore.getInstance()
                .collection("users").document(uid)
                .collection("fcmTokens").document(token)
                .set(
                    mapOf(
                        "token" to token,
                        "platform" to "android",
                        "updatedAt" to System.currentTimeMillis()
                    )
                )
                .await()
        } catch (e: Exception) {
            Log.w("AdeliaPush", "Synchronisation du jeton FCM impossible : ${e.message}")
        }
    }

    /**
     * Demande à Firebase de supprimer le jeton local ; les erreurs sont
     * seulement journalisées.
     */
    fun invalidateTokenOnDevice() {
        try {
            // The returned task is not awaited, so only errors thrown by the call itself reach
            // this catch.
            FirebaseMessaging.getInstance().deleteToken()
        } catch (e: Exception) {
            Log.w("AdeliaPush", "Invalidation du jeton FCM impossible : ${e.message}")
        }
    }
}
