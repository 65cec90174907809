package com.example.data.network

import android.util.Log
import com.example.data.model.User
import com.example.data.repository.Result
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.firestore.FirebaseFirestoreException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

/**
 * Firebase remote data source: sign-in with an email or phone number and
 * sending a password reset email.
 */
class FirebaseAdeliaRemoteDataSource : AdeliaRemoteDataSource {

    // ── Auth ──────────────────────────────────────────────────────────────────

    suspend fun loginUserWithAuth(identifier: String, rawPassword: String): Result<User> =
        withContext(Dispatchers.IO) {
            // Returns an error before any Firebase call when configuration is absent.
            if (!isFirebaseConfigured()) return@withContext Result.Error("Configuration Firebase manquante : google-services.json introuvable.")
            try {
                val auth = getAuth()
                val firestore = getFirestore()

                // Any trimmed identifier containing "@" is taken as an email; anything else is
                // looked up as a phone number.
                val email = if (identifier.trim().contains("@")) {
                    identifier.trim()
                } else {
                    // Search Firestore for phone field in users collection.
                    // If the read is denied, return an error message instead of failing.
                    try {
                        // With limit(1), if several users share a phone number, only the first
                        // document returned is used.
                        val querySnapshot = firestore.collection("users")
                            .whereEqualTo("phone", identifier.trim())
                            .limit(1)
                            .get()
                            .await()
                        if (querySnapshot.isEmpty) {
                            return@withContext Result.Error("Aucun compte Adelia n'est associé à ce numéro de téléphone.")
                        }
                        val doc = querySnapshot.documents.first()
                        // A missing email field becomes blank and is rejected below, like an empty
                        // one.
                        val userEmail = doc.getString("email") ?: ""
                        if (userEmail.isBlank()) {
                            return@withContext Result.Error("Ce compte n'a pas d'adresse email valide enregistrée.")
                        }
                        userEmail
                    } catch (e: FirebaseFirestoreException) {
                        if (e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                            return@withContext Result.Error("La connexion par numéro de téléphone n'est pas disponible pour le moment. Utilisez votre adresse email.")
                        }
                        // Firestore errors other than a denied read go to the outer catch, which
                        // returns the exception's own message.
                        throw e
                    }
                }

                // Only these three auth failures get specific messages; any other exception
                // reaches the outer catch.
                val authResult = try {
                    // The password is passed as given, without the trimming applied to the
                    // identifier.
                    auth.signInWithEmailAndPassword(email, rawPassword).await()
                } catch (e: FirebaseAuthInvalidUserException) {
                    return@withContext Result.Error("Aucun compte associé à cette adresse email.")
                } catch (e: FirebaseAuthInvalidCredentialsException) {
                    return@withContext Result.Error("Identifiant ou mot de passe incorrect.")
                } catch (e: FirebaseNetworkException) {
                    return@withContext Result.Error("Impossible de contacter le serveur Firebase. Vérifiez votre connexion Internet.")
                }
                val firebaseUser = authResult.user
                val uid = firebaseUser?.uid
                if (firebaseUser == null || uid == null) {
                    return@withContext Result.Error("Erreur d'authentification.")
                }

                // Load profile from Firestore by uid
                val doc = firestore.collection("users").document(uid).get().await()
                // The profile is keyed by the auth uid, not by the document found in the phone
                // lookup.
                if (!doc.exists()) {
                    return@withContext Result.Error("Profil utilisateur introuvable dans Firestore.")
                }
                val user = docToUser(doc)
                if (user.isSuspended) {
                    // Signs out because the sign-in above already succeeded, so a suspended
                    // account would otherwise stay signed in despite the error.
                    auth.signOut()
                    return@withContext Result.Error("Votre compte a été suspendu par l'administration.")
                }
                Log.d("AdeliaFirebase", "User logged in with Firebase Auth: ${user.id} (${user.email})")
                Result.Success(user)
            } catch (e: Exception) {
                Log.e("AdeliaFirebase", "loginUserWithAuth failed", e)
                Result.Error(e.localizedMessage ?: "Erreur de connexion Firebase.")
            }
        }

    suspend fun sendPasswordResetEmail(email: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            getAuth().sendPasswordResetEmail(email.trim()).await()
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de l'envoi de l'email de réinitialisation.")
        }
    }

}
