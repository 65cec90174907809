package com.example.data.network

import android.util.Log
import com.example.data.model.User
import com.example.data.model.UserRole
import com.example.data.repository.Result
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await

// This file holds one part of the FirebaseAdeliaRemoteDataSource class: the password change,
// sign-out, current-user lookup and user registration. The members it relies on, declared in
// other parts of the class:
//   fun isFirebaseConfigured(): Boolean
//   private val auth: FirebaseAuth
//   val firestore: FirebaseFirestore
//   suspend fun uploadImage(imageDataBase64: String): Result<String>
class FirebaseAdeliaRemoteDataSource : AdeliaRemoteDataSource {

    // Firebase Authentication (Email + Password)

    suspend fun changePasswordWithAuth(oldPassword: String, newPassword: String): Result<Unit> {
        return withContext(Dispatchers.IO) {
            if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
            try {
                val fbUser = auth.currentUser ?: return@withContext Result.Error("Session Firebase introuvable. Reconnectez-vous.")
                val email = fbUser.email ?: return@withContext Result.Error("Ce compte n'a pas d'adresse email.")

                val credential = EmailAuthProvider.getCredential(email, oldPassword)
                try {
                    // Reauthenticating with the old password both checks it and refreshes the
                    // sign-in, so updatePassword accepts the change instead of asking for a recent
                    // login.
                    fbUser.reauthenticate(credential).await()
                } catch (e: FirebaseAuthInvalidCredentialsException) {
                    // Only a rejected credential maps to this message; other reauthentication
                    // failures fall through to the outer catch.
                    return@withContext Result.Error("Ancien mot de passe incorrect.")
                }

                try {
                    fbUser.updatePassword(newPassword).await()
                } catch (e: FirebaseAuthWeakPasswordException) {
                    // This message assumes a six-character minimum, but it is shown for any
                    // weak-password rejection.
                    return@withContext Result.Error("Le nouveau mot de passe doit comporter au moins 6 caractères.")
                }
                Result.Success(Unit)
            } catch (e: Exception) {
                Log.e("AdeliaFirebase", "changePasswordWithAuth failed", e)
                // Falls back to a fixed message when the exception carries none.
                Result.Error(e.localizedMessage ?: "Erreur lors du changement de mot de passe.")
            }
        }
    }

    fun signOutAuth() {
        if (isFirebaseConfigured()) {
            try {
                auth.signOut()
            } catch (e: Exception) {
                // A failed sign-out is only logged, and callers get no error.
                Log.w("AdeliaFirebase", "Error during signOut: ${e.message}")
            }
        }
    }

    fun getCurrentFirebaseUid(): String? {
        if (!isFirebaseConfigured()) return null
        return try {
            // Returns null both when nobody is signed in and when the lookup fails.
            auth.currentUser?.uid
        } catch (e: Exception) {
            null
        }
    }

    // Firebase Users Endpoints

    override suspend fun registerUser(user: User): Result<User> {
        return withContext(Dispatchers.IO) {
            if (!isFirebaseConfigured()) {
                return@withContext Result.Error("Configuration Firebase manquante : google-services.json introuvable.")
            }
            try {
                // Admin accounts are refused before any network call is made.
                if (user.role == UserRole.ADMIN) {
                    return@withContext Result.Error("Création de compte administrateur non autorisée.")
                }

                // An existing Firebase Auth session is required to save the profile
                var fbAuth = auth
                var fStore = firestore
                
                val currentAuthUser = fbAuth.currentUser
                if (currentAuthUser == null) {
                    // Without a session there is no uid to key the profile on.
                    return@withContext Result.Error("Utilisateur Firebase non authentifié. Utilisez registerUserWithAuth pour créer un nouveau compte.")
                }

                // Check phone number uniqueness in Firestore
                val query = fStore.collection("users")
                    .whereEqualTo("phone", user.phone.trim())
                    .limit(1)
                    .get()
                    .await()
                    
                if (!query.isEmpty) {
                    val existingDoc = query.documents.first()
                    // A match on the caller's own document is allowed, so re-saving one's own
                    // profile with an unchanged phone still passes.
                    if (existingDoc.id != currentAuthUser.uid) {
                        return@withContext Result.Error("Ce numéro de téléphone est déjà associé à un compte Adelia.")
                    }
                }

                // 2. Upload avatar if present
                var finalAvatarUrl: String? = null
                // A failed upload is not fatal: the user is saved with no avatar.
                if (!user.avatarBase64.isNullOrBlank()) {
                    val imgUrl = uploadImage(user.avatarBase64)
                    if (imgUrl is Result.Success) {
                        finalAvatarUrl = imgUrl.data
                    }
                }

                // 3. Save user document
                val userIdToUse = currentAuthUser.uid
                // The id always comes from the Auth session, never from the caller, so the
                // document key matches the signed-in account.
                val finalUser = user.copy(
                    id = userIdToUse,
                    avatarBase64 = finalAvatarUrl,
                    updatedAt = System.currentTimeMillis()
                )
                
                // The avatarBase64 field now holds the uploaded URL, and it is stored under
                // "avatarUrl".
                val userMap = hashMapOf(
                    "id" to finalUser.id,
                    "name" to finalUser.name,
                    "phone" to finalUser.phone,
                    "email" to finalUser.email,
                    "role" to finalUser.role.name,
                    "avatarUrl" to finalUser.avatarBase64,
                    "country" to finalUser.country,
                    "province" to finalUser.province,
                    "city" to finalUser.city,
                    "commune" to finalUser.commune,
                    "neighborhood" to finalUser.neighborhood,
                    "createdAt" to finalUser.createdAt,
                    "updatedAt" to finalUser.updatedAt,
                    "isSuspended" to finalUser.isSuspended
                )
                
                // set() without merge replaces the whole document, so fields left out of this map
                // are dropped.
                fStore.collection("users").document(finalUser.id).set(userMap).await()
                
                Log.d("AdeliaFirebase", "User registered in Firebase: ${finalUser.id} (${finalUser.email})")
                Result.Success(finalUser)
            } catch (e: Exception) {
                Log.e("AdeliaFirebase", "registerUser failed", e)
                Result.Error(e.localizedMessage ?: "Échec de l'enregistrement de l'utilisateur dans Firebase.")
            }
        }
    }

}
