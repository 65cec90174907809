package com.example.data.network

import android.util.Log
import com.example.data.model.User
import com.example.data.model.UserRole
import com.example.data.repository.Result
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

/**
 * Remote data source backed by Firebase Auth and Firestore. Failures come back as Result.Error
 * instead of being thrown to the caller.
 */
class FirebaseAdeliaRemoteDataSource : AdeliaRemoteDataSource {
    // ----------------------------------------------------------------------------
    // AUTH
    // ----------------------------------------------------------------------------
    override suspend fun registerUserWithAuth(user: User, rawPassword: String): Result<User> = withContext(Dispatchers.IO) {
        // Checked before any Firebase call, so a missing configuration never reaches getAuth() or
        // getFirestore().
        if (!isFirebaseConfigured()) {
            return@withContext Result.Error("Configuration Firebase manquante : google-services.json introuvable.")
        }

        try {
            // SECURITY: administrator accounts cannot be created through
            // the public sign-up flow.
            if (user.role == UserRole.ADMIN) {
                return@withContext Result.Error("Création de compte administrateur non autorisée.")
            }

            val auth = getAuth()
            val firestore = getFirestore()

            // 1. Create Auth User in Firebase
            val authResult = try {
                // Only these three Auth errors get specific messages. Any other exception falls
                // through to the outer catch.
                auth.createUserWithEmailAndPassword(user.email.trim(), rawPassword).await()
            } catch (e: FirebaseAuthUserCollisionException) {
                return@withContext Result.Error("Un compte existe déjà avec cette adresse email.")
            } catch (e: FirebaseAuthWeakPasswordException) {
                return@withContext Result.Error("Le mot de passe doit comporter au moins 6 caractères.")
            } catch (e: FirebaseAuthInvalidCredentialsException) {
                return@withContext Result.Error("Format d'adresse email invalide.")
            }
                
            val firebaseUser = authResult.user ?: return@withContext Result.Error("Firebase n'a pas retourné l'utilisateur authentifié.")
            val firebaseUid = firebaseUser.uid

            try {
                // SECURITY: phone uniqueness is enforced before the Firestore
                // profile is written. The temporary Auth account is rolled back
                // when the number is already associated with another account.
                val existingPhone = firestore.collection("users")
                    .whereEqualTo("phone", user.phone.trim())
                    .limit(1)
                    .get()
                    .await()
                // A hit means some profile already uses the trimmed number. The Auth account
                // created above is deleted so the email is not left taken without a profile.
                if (!existingPhone.isEmpty) {
                    try {
                        // A failed rollback is only logged. The duplicate-phone error is still
                        // returned.
                        firebaseUser.delete().await()
                    } catch (deleteError: Exception) {
                        Log.w("AdeliaFirebase", "Could not roll back duplicate-phone Auth account: ${deleteError.message}")
                    }
                    return@withContext Result.Error("Ce numéro de téléphone est déjà associé à un compte Adelia.")
                }
            } catch (e: Exception) {
                try {
                    firebaseUser.delete().await()
                } catch (deleteError: Exception) {
                    Log.w("AdeliaFirebase", "Could not roll back Auth account after phone-check failure: ${deleteError.message}")
                }
                // Rethrown after the rollback attempt so the outer catch turns it into
                // Result.Error.
                throw e
            }

            // Save user profile details mirrored from user.id/uid
            val finalAvatarUrl = if (!user.avatarBase64.isNullOrBlank()) {
                val uploadRes = uploadImage(user.avatarBase64)
                // A failed upload does not stop registration. The profile is stored with a null
                // avatarUrl.
                when (uploadRes) {
                    is Result.Success -> uploadRes.data
                    is Result.Error -> null
                }
            } else null

            val currentTime = System.currentTimeMillis()
            // The raw password is never kept on the stored profile
            val finalUser = user.copy(
                id = firebaseUid,
                password = "",
                avatarBase64 = finalAvatarUrl,
                updatedAt = currentTime
            )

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
                "isSuspended" to false
            )

            // The document id is the Auth uid, so the account and its profile share one key.
            firestore.collection("users").document(finalUser.id).set(userMap).await()
            Log.d("AdeliaFirebase", "User successfully registered in Firebase Auth and Firestore: ${finalUser.id} (${finalUser.email})")
            Result.Success(finalUser)
        } catch (e: Exception) {
            Log.e("AdeliaFirebase", "registerUserWithAuth failed", e)
            // Falls back to a fixed message when the exception has no localized message.
            Result.Error(e.localizedMessage ?: "Échec de l'enregistrement du compte dans Firebase.")
        }
    }

}
