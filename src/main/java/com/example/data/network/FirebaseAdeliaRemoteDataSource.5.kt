package com.example.data.network

import android.util.Log
import com.example.data.model.User
import com.example.data.repository.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

class FirebaseAdeliaRemoteDataSource : AdeliaRemoteDataSource {

    override suspend fun loginUser(identifier: String, passwordHash: String): Result<User> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Configuration Firebase manquante.")
        try {
            val auth = getAuth()
            val db = getFirestore()
            val cleanIdentifier = identifier.trim()
            var targetEmail = cleanIdentifier
            if (!cleanIdentifier.contains("@")) {
                val q = db.collection("users")
                    .whereEqualTo("phone", cleanIdentifier)
                    .limit(1)
                    .get().await()
                if (q.isEmpty) {
                    return@withContext Result.Error("Aucun compte Adelia n'est associé à ce numéro de téléphone.")
                }
                targetEmail = q.documents.first().getString("email") ?: ""
                if (targetEmail.isBlank()) {
                    return@withContext Result.Error("Ce compte n'a pas d'adresse email valide enregistrée.")
                }
            }
            
            // A signed-in user is resolved from their own document first
            val currentUser = auth.currentUser
            if (currentUser != null && currentUser.uid != null) {
                val docSnap = db.collection("users")
                    .document(currentUser.uid)
                    .get().await()
                if (docSnap.exists()) {
                    val userDoc = docToUser(docSnap)
                    if (userDoc.isSuspended) {
                        auth.signOut()
                        return@withContext Result.Error("Votre compte a été suspendu par l'administration.")
                    }
                    return@withContext Result.Success(userDoc)
                }
            }

            val querySnapshot = db.collection("users")
                .whereEqualTo("email", targetEmail)
                .limit(1)
                .get()
                .await()

            if (querySnapshot.isEmpty) {
                return@withContext Result.Error("Utilisateur introuvable dans Firebase.")
            }

            val doc = querySnapshot.documents.first()
            val userDoc = docToUser(doc)
            
            if (userDoc.isSuspended) {
                return@withContext Result.Error("Votre compte a été suspendu par l'administration.")
            }

            Result.Success(userDoc)
        } catch (e: Exception) {
            Log.e("AdeliaFirebase", "loginUser failed", e)
            Result.Error(e.localizedMessage ?: "Identifiants invalides ou erreur de connexion.")
        }
    }

    override suspend fun verifySession(userId: String, token: String): Result<User> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase indisponible.")
        try {
            val db = getFirestore()
            val query = db.collection("users").document(userId).get().await()
            if (!query.exists()) {
                return@withContext Result.Error("Compte introuvable sur le serveur Firebase.")
            }
            val user = docToUser(query)
            if (user.isSuspended) {
                return@withContext Result.Error("Compte suspendu.")
            }
            Result.Success(user)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur de vérification de session.")
        }
    }

    override suspend fun getUserProfile(userId: String): Result<User?> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val db = getFirestore()
            val doc = db.collection("users").document(userId).get().await()
            if (doc.exists()) {
                Result.Success(docToUser(doc))
            } else {
                Result.Success(null)
            }
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de la récupération du profil.")
        }
    }

}
