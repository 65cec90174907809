/*
 * Implements the app's remote data source on Firebase Authentication and Firestore, covering
 * accounts, profiles, shops, products, follows, reviews, messaging, reports, categories, locations
 * and images. Almost every operation first calls isFirebaseConfigured, does its work on
 * Dispatchers.IO, and converts failures into Result.Error instead of throwing; uploadImage and
 * compressImageBytes only check the Base64 input. Images are not sent to a storage bucket:
 * uploadImage re-encodes them as JPEG data URIs, and those strings are stored inline in user, shop
 * and product documents. Reads pass through the docTo* mappers, which fill a default for each
 * missing field. Message and conversation lookups each run two queries, one per role of the
 * current user, and merge the results by document id.
 */
package com.example.data.network

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.example.data.model.Category
import com.example.data.model.Conversation
import com.example.data.model.CustomLocation
import com.example.data.model.DefaultCategories
import com.example.data.model.Message
import com.example.data.model.Product
import com.example.data.model.ProductAvailability
import com.example.data.model.Report
import com.example.data.model.ReportReason
import com.example.data.model.ReportStatus
import com.example.data.model.Review
import com.example.data.model.Shop
import com.example.data.model.ShopStatus
import com.example.data.model.User
import com.example.data.model.UserRole
import com.example.data.repository.Result
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseAuthWeakPasswordException
import com.google.firebase.firestore.AggregateSource
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

// Remote data source backed by Firebase. The accessors below return the Firebase auth, Firestore
// and Storage clients once Firebase is known to be configured.
class FirebaseAdeliaRemoteDataSource(private val context: Context) : AdeliaRemoteDataSource {

    /**
     * Firestore field names read by the docTo* mappers. Most write paths spell the same keys as
     * string literals, so renaming a constant changes only how documents are read, not how they
     * are written.
     */
    companion object {
        private const val TAG = "AdeliaFirebase"

        private const val FIELD_CREATED_AT = "createdAt"
        private const val FIELD_COUNTRY = "country"
        private const val FIELD_PROVINCE = "province"
        private const val FIELD_CITY = "city"

        private const val FIELD_SHOP_ID = "shopId"
        private const val FIELD_SELLER_ID = "sellerId"
        private const val FIELD_SHOP_NAME = "name"
        private const val FIELD_DESCRIPTION = "description"
        private const val FIELD_SELLER_NAME = "sellerName"
        private const val FIELD_SELLER_PHONE = "sellerPhone"
        private const val FIELD_SELLER_EMAIL = "sellerEmail"
        private const val FIELD_LOGO_URL = "logoUrl"
        private const val FIELD_COVER_URL = "coverUrl"
        private const val FIELD_COMMUNE = "commune"
        private const val FIELD_NEIGHBORHOOD = "neighborhood"
        private const val FIELD_STATUS = "status"
        private const val FIELD_FOLLOWERS_COUNT = "followersCount"
        private const val FIELD_RATING_AVERAGE = "ratingAverage"
        private const val FIELD_REVIEWS_COUNT = "reviewsCount"

        private const val FIELD_PRODUCT_ID = "productId"
        private const val FIELD_TITLE = "title"
        private const val FIELD_PRICE_FC = "priceFc"
        private const val FIELD_CATEGORY = "category"
        private const val FIELD_SUBCATEGORY = "subcategory"
        private const val FIELD_AVAILABILITY = "availability"
        private const val FIELD_IMAGES_JSON = "imagesJson"
        private const val FIELD_VIEWS_COUNT = "viewsCount"
        private const val FIELD_UPDATED_AT = "updatedAt"
        private const val FIELD_IS_DELETED = "isDeleted"

        private const val FIELD_BUYER_ID = "buyerId"

        private const val FIELD_CONVERSATION_ID = "conversationId"
        private const val FIELD_SENDER_ID = "senderId"
        private const val FIELD_SENDER_NAME = "senderName"
        private const val FIELD_RECEIVER_ID = "receiverId"
        private const val FIELD_CONTENT = "content"
        private const val FIELD_TIMESTAMP = "timestamp"
        private const val FIELD_IS_READ = "isRead"

        private const val FIELD_REPORTER_ID = "reporterId"
        private const val FIELD_REPORTER_NAME = "reporterName"
        private const val FIELD_TARGET_TYPE = "targetType"
        private const val FIELD_TARGET_ID = "targetId"
        private const val FIELD_TARGET_TITLE = "targetTitle"
        private const val FIELD_REASON = "reason"
        private const val FIELD_DETAILS = "details"
    }

    // Initializes the default FirebaseApp if none exists yet; false when that is not possible.
    internal fun isFirebaseConfigured(): Boolean {
        // Each accessor below calls this check every time it is used, so Firebase is initialised
        // lazily on first use and never cached in a field here.
        return try {
            val apps = FirebaseApp.getApps(context)
            // An empty app list means the default app has not been created yet, so one
            // initialisation attempt is made with the context's resources.
            if (apps.isEmpty()) {
                // initializeApp returns null when no default options can be loaded, which makes
                // the check report false rather than throw.
                FirebaseApp.initializeApp(context) != null
            } else {
                true
            }
        } catch (e: Exception) {
            // Any exception during the check is logged and treated as "not configured", so callers
            // fall through to their own Result.Error message.
            Log.w(TAG, "FirebaseApp initialization check failed: ${e.message}")
            false
        }
    }

    private fun getAuth(): FirebaseAuth {
        // check throws IllegalStateException with this message; every caller invokes it inside a
        // try block, where the exception becomes a Result.Error carrying the message.
        check(isFirebaseConfigured()) { "Configuration Firebase manquante. Veuillez vérifier le fichier google-services.json." }
        return FirebaseAuth.getInstance()
    }

    /**
     * Each read of this property runs getAuth again, including the configuration check. The JVM
     * getter is renamed because its default name, getAuth, would clash with the private function
     * above.
     */
    private val auth: FirebaseAuth @JvmName("authInstance") get() = getAuth()

    /**
     * Internal so that other classes in the module can reach the same checked Firestore instance.
     */
    internal fun getFirestore(): FirebaseFirestore {
        check(isFirebaseConfigured()) { "Configuration Firebase manquante. Veuillez vérifier le fichier google-services.json." }
        return FirebaseFirestore.getInstance()
    }

    /**
     * Like auth, this getter calls getFirestore on every access, so each use repeats the
     * configuration check.
     */
    private val firestore: FirebaseFirestore get() = getFirestore()

    private fun getStorage(): FirebaseStorage {
        check(isFirebaseConfigured()) { "Configuration Firebase manquante. Veuillez vérifier le fichier google-services.json." }
        return FirebaseStorage.getInstance()
    }

    // ----------------------------------------------------------------------------
    // AUTH
    // ----------------------------------------------------------------------------
    override suspend fun registerUserWithAuth(user: User, rawPassword: String): Result<User> = withContext(Dispatchers.IO) {
        // This check sits outside the try block, so a missing configuration returns this specific
        // message instead of the generic IllegalStateException text.
        if (!isFirebaseConfigured()) {
            return@withContext Result.Error("Configuration Firebase manquante : google-services.json introuvable.")
        }

        // Everything below that is not caught by a narrower handler ends in the outer catch, which
        // logs the exception and returns its localized message.
        try {
            // SECURITY: administrator accounts cannot be created through
            // the public sign-up flow.
            if (user.role == UserRole.ADMIN) {
                return@withContext Result.Error("Création de compte administrateur non autorisée.")
            }

            // Local copies shadow the properties, so the configuration check runs once here
            // instead of on every later use.
            val auth = getAuth()
            val firestore = getFirestore()

            // 1. Create Auth User in Firebase
            val authResult = try {
                // Only the email is trimmed; the password is passed exactly as given. Each of the
                // three Auth exceptions below has its own French message, and any other exception
                // (such as a network failure) goes to the outer catch.
                auth.createUserWithEmailAndPassword(user.email.trim(), rawPassword).await()
            } catch (e: FirebaseAuthUserCollisionException) {
                return@withContext Result.Error("Un compte existe déjà avec cette adresse email.")
            } catch (e: FirebaseAuthWeakPasswordException) {
                return@withContext Result.Error("Le mot de passe doit comporter au moins 6 caractères.")
            } catch (e: FirebaseAuthInvalidCredentialsException) {
                return@withContext Result.Error("Format d'adresse email invalide.")
            }
                
            // On success Firebase normally returns the new user, who is also signed in. A null
            // user is still reported as an error rather than dereferenced.
            val firebaseUser = authResult.user ?: return@withContext Result.Error("Firebase n'a pas retourné l'utilisateur authentifié.")
            // This uid becomes the Firestore document id and the User.id of the stored profile.
            val firebaseUid = firebaseUser.uid

            // The phone query runs only after the Auth account exists, so every path that stops
            // here must delete that account. Both the duplicate branch and the catch branch do so.
            try {
                // SECURITY: phone uniqueness is enforced before the Firestore
                // profile is written. The temporary Auth account is rolled back
                // when the number is already associated with another account.
                val existingPhone = firestore.collection("users")
                    .whereEqualTo("phone", user.phone.trim())
                    .limit(1)
                    .get()
                    .await()
                // Any matching document counts as a duplicate. Because the new profile has not
                // been written yet, the match can only belong to another account.
                if (!existingPhone.isEmpty) {
                    // A failed rollback is logged but does not change the outcome: the caller
                    // still gets the duplicate-phone error.
                    try {
                        firebaseUser.delete().await()
                    } catch (deleteError: Exception) {
                        Log.w(TAG, "Could not roll back duplicate-phone Auth account: ${deleteError.message}")
                    }
                    return@withContext Result.Error("Ce numéro de téléphone est déjà associé à un compte Adelia.")
                }
            } catch (e: Exception) {
                // When the query itself fails, for example because the read is denied, the Auth
                // account is deleted the same way before the original exception is rethrown.
                try {
                    firebaseUser.delete().await()
                } catch (deleteError: Exception) {
                    Log.w(TAG, "Could not roll back Auth account after phone-check failure: ${deleteError.message}")
                }
                // Rethrowing hands the query failure to the outer catch, which turns it into
                // Result.Error with the exception's localized message.
                throw e
            }

            // Save user profile details mirrored from user.id/uid
            val finalAvatarUrl = if (!user.avatarBase64.isNullOrBlank()) {
                // A failed avatar conversion does not stop registration; the profile is stored
                // with a null avatar instead.
                val uploadRes = uploadImage(user.avatarBase64)
                when (uploadRes) {
                    is Result.Success -> uploadRes.data
                    is Result.Error -> null
                }
            } else null

            // One timestamp is used for updatedAt. createdAt is copied from the incoming user, not
            // set here.
            val currentTime = System.currentTimeMillis()
            // The raw password is never kept on the stored profile
            val finalUser = user.copy(
                id = firebaseUid,
                passwordHash = "",
                avatarBase64 = finalAvatarUrl,
                updatedAt = currentTime
            )

            // The profile document stores the avatar under "avatarUrl" even though the model field
            // is avatarBase64. isSuspended is always written as false here, whatever the input
            // says. No password field is part of the map.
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

            // set replaces any existing document under this uid, so the whole profile comes from
            // this map.
            firestore.collection("users").document(finalUser.id).set(userMap).await()
            Log.d(TAG, "User successfully registered in Firebase Auth and Firestore: ${finalUser.id} (${finalUser.email})")
            // The returned user carries the Firebase uid, an empty passwordHash and the converted
            // avatar, so it matches what was stored.
            Result.Success(finalUser)
        } catch (e: Exception) {
            // This catch also receives the rethrown phone-check failure and any Firestore write
            // error.
            Log.e(TAG, "registerUserWithAuth failed", e)
            Result.Error(e.localizedMessage ?: "Échec de l'enregistrement du compte dans Firebase.")
        }
    }

    // ── Auth ──────────────────────────────────────────────────────────────────

    suspend fun loginUserWithAuth(identifier: String, rawPassword: String): Result<User> =
        withContext(Dispatchers.IO) {
            // Unlike registerUserWithAuth, this reports a missing configuration with its own
            // message before anything else runs.
            if (!isFirebaseConfigured()) return@withContext Result.Error("Configuration Firebase manquante : google-services.json introuvable.")
            try {
                val auth = getAuth()
                val firestore = getFirestore()

                // Any identifier containing "@" is treated as an email. Anything else is treated
                // as a phone number and must be resolved to an email before Firebase can sign in.
                val email = if (identifier.trim().contains("@")) {
                    identifier.trim()
                } else {
                    // Search Firestore for phone field in users collection.
                    // If the read is denied, return an error message instead of failing.
                    try {
                        // The phone is matched exactly after trimming, so " 0810 " and "0810" are
                        // the same identifier, but "+243810" is a different one.
                        val querySnapshot = firestore.collection("users")
                            .whereEqualTo("phone", identifier.trim())
                            .limit(1)
                            .get()
                            .await()
                        // No matching profile ends the login before Firebase Auth is called, with
                        // a phone-specific message.
                        if (querySnapshot.isEmpty) {
                            return@withContext Result.Error("Aucun compte Adelia n'est associé à ce numéro de téléphone.")
                        }
                        val doc = querySnapshot.documents.first()
                        // A missing or blank email field gives the same result as not finding the
                        // account, because sign-in needs an email.
                        val userEmail = doc.getString("email") ?: ""
                        if (userEmail.isBlank()) {
                            return@withContext Result.Error("Ce compte n'a pas d'adresse email valide enregistrée.")
                        }
                        userEmail
                    } catch (e: FirebaseFirestoreException) {
                        // A sign-in by phone needs this query to run before the user is signed in.
                        // A permission-denied response is turned into advice to use the email
                        // instead.
                        if (e.code == FirebaseFirestoreException.Code.PERMISSION_DENIED) {
                            return@withContext Result.Error("La connexion par numéro de téléphone n'est pas disponible pour le moment. Utilisez votre adresse email.")
                        }
                        // Every other Firestore error is rethrown to the outer catch.
                        throw e
                    }
                }

                val authResult = try {
                    // The three expected sign-in failures each get a user-facing message; anything
                    // else goes to the outer catch.
                    auth.signInWithEmailAndPassword(email, rawPassword).await()
                } catch (e: FirebaseAuthInvalidUserException) {
                    return@withContext Result.Error("Aucun compte associé à cette adresse email.")
                } catch (e: FirebaseAuthInvalidCredentialsException) {
                    return@withContext Result.Error("Identifiant ou mot de passe incorrect.")
                } catch (e: FirebaseNetworkException) {
                    return@withContext Result.Error("Impossible de contacter le serveur Firebase. Vérifiez votre connexion Internet.")
                }
                // Both the user and the uid are checked, so either being null gives the same
                // generic authentication error.
                val firebaseUser = authResult.user
                val uid = firebaseUser?.uid
                if (firebaseUser == null || uid == null) {
                    return@withContext Result.Error("Erreur d'authentification.")
                }

                // Load profile from Firestore by uid
                val doc = firestore.collection("users").document(uid).get().await()
                // Auth can succeed while the Firestore profile is missing; that case is reported
                // as an error, and the Auth session stays signed in.
                if (!doc.exists()) {
                    return@withContext Result.Error("Profil utilisateur introuvable dans Firestore.")
                }
                // docToUser fills defaults for missing fields, so a partial profile still logs in,
                // for example with role BUYER when "role" is absent.
                val user = docToUser(doc)
                // A suspended account is signed out at once, so no Firebase session remains after
                // the error is returned.
                if (user.isSuspended) {
                    auth.signOut()
                    return@withContext Result.Error("Votre compte a été suspendu par l'administration.")
                }
                Log.d(TAG, "User logged in with Firebase Auth: ${user.id} (${user.email})")
                Result.Success(user)
            } catch (e: Exception) {
                Log.e(TAG, "loginUserWithAuth failed", e)
                Result.Error(e.localizedMessage ?: "Erreur de connexion Firebase.")
            }
        }

    /**
     * Any failure, including an unknown email, comes back as the exception's localized message or
     * this fallback.
     */
    suspend fun sendPasswordResetEmail(email: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            getAuth().sendPasswordResetEmail(email.trim()).await()
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de l'envoi de l'email de réinitialisation.")
        }
    }

    // Firebase Authentication (Email + Password)

    suspend fun changePasswordWithAuth(oldPassword: String, newPassword: String): Result<Unit> {
        // Firebase requires a recent sign-in before a password change, so the old password is
        // first checked through reauthentication and only then is the new one set.
        return withContext(Dispatchers.IO) {
            if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
            try {
                // Both values come from the current Firebase session. No session, or an account
                // without an email, stops the change before any network call.
                val fbUser = auth.currentUser ?: return@withContext Result.Error("Session Firebase introuvable. Reconnectez-vous.")
                val email = fbUser.email ?: return@withContext Result.Error("Ce compte n'a pas d'adresse email.")

                val credential = EmailAuthProvider.getCredential(email, oldPassword)
                try {
                    // A wrong old password is the only reauthentication error with its own
                    // message; others reach the outer catch.
                    fbUser.reauthenticate(credential).await()
                } catch (e: FirebaseAuthInvalidCredentialsException) {
                    return@withContext Result.Error("Ancien mot de passe incorrect.")
                }

                try {
                    // At this point the old password has been verified. A weak new password
                    // returns an error and leaves the old password in place.
                    fbUser.updatePassword(newPassword).await()
                } catch (e: FirebaseAuthWeakPasswordException) {
                    return@withContext Result.Error("Le nouveau mot de passe doit comporter au moins 6 caractères.")
                }
                Result.Success(Unit)
            } catch (e: Exception) {
                Log.e(TAG, "changePasswordWithAuth failed", e)
                Result.Error(e.localizedMessage ?: "Erreur lors du changement de mot de passe.")
            }
        }
    }

    /**
     * Does nothing when Firebase is not configured. A sign-out error is only logged, so callers
     * never see a failure from this method.
     */
    fun signOutAuth() {
        if (isFirebaseConfigured()) {
            try {
                auth.signOut()
            } catch (e: Exception) {
                Log.w(TAG, "Error during signOut: ${e.message}")
            }
        }
    }

    /**
     * With no signed-in user the ?. chain skips the delete and the method still returns Success.
     * Only the Auth account is removed; no Firestore document is touched here.
     */
    suspend fun deleteAuthAccount(): Result<Unit> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            auth.currentUser?.delete()?.await()
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de la suppression du compte.")
        }
    }

    /**
     * Returns null both when Firebase is not configured and when reading the session throws.
     */
    fun getCurrentFirebaseUid(): String? {
        if (!isFirebaseConfigured()) return null
        return try {
            auth.currentUser?.uid
        } catch (e: Exception) {
            null
        }
    }

    // Firebase Users Endpoints

    override suspend fun registerUser(user: User): Result<User> {
        // Writes a profile for a user who already has a Firebase Auth session. Unlike
        // registerUserWithAuth, it never creates or deletes an Auth account.
        return withContext(Dispatchers.IO) {
            if (!isFirebaseConfigured()) {
                return@withContext Result.Error("Configuration Firebase manquante : google-services.json introuvable.")
            }
            try {
                if (user.role == UserRole.ADMIN) {
                    return@withContext Result.Error("Création de compte administrateur non autorisée.")
                }

                // An existing Firebase Auth session is required to save the profile
                val currentAuthUser = auth.currentUser
                // Without a session there is no uid to store the profile under, so the caller is
                // pointed to registerUserWithAuth.
                if (currentAuthUser == null) {
                    return@withContext Result.Error("Utilisateur Firebase non authentifié. Utilisez registerUserWithAuth pour créer un nouveau compte.")
                }

                // Check phone number uniqueness in Firestore
                val existingPhone = firestore.collection("users")
                    .whereEqualTo("phone", user.phone.trim())
                    .limit(1)
                    .get()
                    .await()
                    
                // A phone match is accepted only when the matching document id equals the current
                // uid. That lets a user rewrite their own profile while keeping another account's
                // number out.
                if (!existingPhone.isEmpty) {
                    val existingDoc = existingPhone.documents.first()
                    if (existingDoc.id != currentAuthUser.uid) {
                        return@withContext Result.Error("Ce numéro de téléphone est déjà associé à un compte Adelia.")
                    }
                }

                // 2. Upload avatar if present
                var finalAvatarUrl: String? = null
                // A failed avatar conversion is ignored; the profile keeps a null avatar.
                if (!user.avatarBase64.isNullOrBlank()) {
                    val imgUrl = uploadImage(user.avatarBase64)
                    if (imgUrl is Result.Success) {
                        finalAvatarUrl = imgUrl.data
                    }
                }

                // 3. Save user document
                val userIdToUse = currentAuthUser.uid
                // The id always comes from the Auth session, so an id already present on the
                // incoming user is replaced.
                val finalUser = user.copy(
                    id = userIdToUse,
                    avatarBase64 = finalAvatarUrl,
                    updatedAt = System.currentTimeMillis()
                )
                
                // Unlike registerUserWithAuth, isSuspended is copied from the input here. The
                // passwordHash field is not written.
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
                
                // set replaces the whole document under the uid.
                firestore.collection("users").document(finalUser.id).set(userMap).await()
                
                Log.d(TAG, "User registered in Firebase: ${finalUser.id} (${finalUser.email})")
                Result.Success(finalUser)
            } catch (e: Exception) {
                Log.e(TAG, "registerUser failed", e)
                Result.Error(e.localizedMessage ?: "Échec de l'enregistrement de l'utilisateur dans Firebase.")
            }
        }
    }

    /**
     * Resolves the identifier to an email the same way loginUserWithAuth does, but never calls
     * Firebase sign-in; it only reads profiles from Firestore.
     */
    override suspend fun loginUser(identifier: String, passwordHash: String): Result<User> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Configuration Firebase manquante.")
        try {
            val auth = getAuth()
            val db = getFirestore()
            val cleanIdentifier = identifier.trim()
            var targetEmail = cleanIdentifier
            // A phone identifier is resolved to the stored email, which the email query below
            // uses.
            if (!cleanIdentifier.contains("@")) {
                val phoneAccount = db.collection("users")
                    .whereEqualTo("phone", cleanIdentifier)
                    .limit(1)
                    .get().await()
                if (phoneAccount.isEmpty) {
                    return@withContext Result.Error("Aucun compte Adelia n'est associé à ce numéro de téléphone.")
                }
                targetEmail = phoneAccount.documents.first().getString("email") ?: ""
                if (targetEmail.isBlank()) {
                    return@withContext Result.Error("Ce compte n'a pas d'adresse email valide enregistrée.")
                }
            }
            
            // A signed-in user is resolved from their own document first
            val currentUser = auth.currentUser
            // The session profile is returned as soon as it exists, so the email or phone lookup
            // below runs only when there is no session or the session's document is missing.
            if (currentUser != null) {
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

            // Finds the profile by exact email equality and takes the first match.
            val querySnapshot = db.collection("users")
                .whereEqualTo("email", targetEmail)
                .limit(1)
                .get()
                .await()

            // An empty result means no profile stores this email, even if a matching Auth account
            // exists.
            if (querySnapshot.isEmpty) {
                return@withContext Result.Error("Utilisateur introuvable dans Firebase.")
            }

            val doc = querySnapshot.documents.first()
            val userDoc = docToUser(doc)
            
            // Unlike the session branch above, this branch does not call signOut before reporting
            // the suspension.
            if (userDoc.isSuspended) {
                return@withContext Result.Error("Votre compte a été suspendu par l'administration.")
            }

            Result.Success(userDoc)
        } catch (e: Exception) {
            Log.e(TAG, "loginUser failed", e)
            Result.Error(e.localizedMessage ?: "Identifiants invalides ou erreur de connexion.")
        }
    }

    /**
     * The result depends only on whether the profile document exists and is not suspended.
     */
    override suspend fun verifySession(userId: String, token: String): Result<User> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase indisponible.")
        try {
            val db = getFirestore()
            val doc = db.collection("users").document(userId).get().await()
            if (!doc.exists()) {
                return@withContext Result.Error("Compte introuvable sur le serveur Firebase.")
            }
            val user = docToUser(doc)
            if (user.isSuspended) {
                return@withContext Result.Error("Compte suspendu.")
            }
            Result.Success(user)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur de vérification de session.")
        }
    }

    /**
     * A missing profile is Success(null), not an error, so callers can tell "no such user" apart
     * from a failed read.
     */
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

    /**
     * The email, role and suspension fields are not in the update map, so this method cannot
     * change them.
     */
    override suspend fun updateUserProfile(user: User): Result<User> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val db = getFirestore()
            
            var finalAvatarBase64 = user.avatarBase64
            // Inline data URIs and long base64 payloads are uploaded; short values are kept as they are
            if (user.avatarBase64?.startsWith("data:") == true || (user.avatarBase64?.length ?: 0) > 300) {
                // The !! cannot fail here: both branches of the condition are true only for a
                // non-null value, because a null avatar gives a length of 0. A stored avatar from
                // uploadImage starts with "data:", so it is decoded and re-compressed again on
                // every profile update.
                when (val uploadRes = uploadImage(user.avatarBase64!!)) {
                    is Result.Success -> {
                        finalAvatarBase64 = uploadRes.data
                    }
                    is Result.Error -> {
                        // On failure the original value is kept, so an unconverted inline image
                        // may still be stored.
                        finalAvatarBase64 = user.avatarBase64
                    }
                }
            }

            val updatedUser = user.copy(
                avatarBase64 = finalAvatarBase64,
                updatedAt = System.currentTimeMillis()
            )

            // update modifies only these keys and fails when the document does not exist, so this
            // method cannot create a profile.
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
            // The document is addressed by the caller's user.id, and no uid check is done here.
            db.collection("users").document(user.id).update(map).await()
            Result.Success(updatedUser)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de la mise à jour du profil.")
        }
    }

    /**
     * Each seller may have at most one shop. That is checked by a single query before writing, and
     * the document id is the caller's shop.id.
     */
    override suspend fun createShop(shop: Shop): Result<Shop> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val db = getFirestore()
            val existingShops = db.collection("shops")
                .whereEqualTo("sellerId", shop.sellerId)
                .limit(1)
                .get()
                .await()
            
            if (!existingShops.isEmpty) {
                return@withContext Result.Error("Vous possédez déjà une boutique enregistrée sur Adelia.")
            }

            // A failed logo conversion stores null instead of aborting creation; the cover below
            // is handled the same way.
            var finalLogoUrl: String? = null
            if (!shop.logoBase64.isNullOrBlank()) {
                when (val logoRes = uploadImage(shop.logoBase64)) {
                    is Result.Success -> finalLogoUrl = logoRes.data
                    is Result.Error -> finalLogoUrl = null
                }
            }

            var finalCoverUrl: String? = null
            if (!shop.coverBase64.isNullOrBlank()) {
                when (val coverRes = uploadImage(shop.coverBase64)) {
                    is Result.Success -> finalCoverUrl = coverRes.data
                    is Result.Error -> finalCoverUrl = null
                }
            }

            // The counters are reset to zero and createdAt is set to now, whatever values the
            // incoming shop held.
            val finalShop = shop.copy(
                logoBase64 = finalLogoUrl,
                coverBase64 = finalCoverUrl,
                createdAt = System.currentTimeMillis(),
                followersCount = 0,
                ratingAverage = 0f,
                reviewsCount = 0
            )

            // ratingAverage is written as the double 0.0, matching the double type that
            // submitReview later writes to the same field.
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
            // set on the caller's id means an existing shop document with that id would be
            // replaced entirely.
            db.collection("shops").document(finalShop.id).set(shopMap).await()
            Log.d(TAG, "Shop created in Firestore: ${finalShop.id}")
            Result.Success(finalShop)
        } catch (e: Exception) {
            Log.e(TAG, "createShop failed", e)
            Result.Error(e.localizedMessage ?: "Erreur lors de la création de la boutique.")
        }
    }

    // --- Shops ---
    override suspend fun updateShop(shop: Shop): Result<Shop> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val db = getFirestore()
            // Large inline images that are not already URLs are uploaded first
            var finalLogo = shop.logoBase64
            // Only values longer than 300 characters that do not start with "http" are converted.
            // For example, a 120-character value or an https URL is stored as it is. A previous
            // data URI is longer than 300 characters, so it is decoded and re-compressed again.
            if (finalLogo != null && finalLogo.length > 300 && !finalLogo.startsWith("http")) {
                when (val uploadRes = uploadImage(finalLogo)) {
                    is Result.Success -> finalLogo = uploadRes.data
                    is Result.Error -> { /* keep the local value */ }
                }
            }

            var finalCover = shop.coverBase64
            // The cover follows the same rule as the logo, and a failed conversion keeps the local
            // value.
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

            // sellerId, sellerName, createdAt and the follower and rating counters are left out,
            // so an edit cannot reset them. Status is written, so this same call can change a
            // shop's visibility in getShops.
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

            // update needs the shop document to exist; a missing id ends up as a Result.Error.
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
            // Only documents whose status is exactly the string "ACTIVE" match. A document without
            // a status field is excluded here, even though docToShop would read it as ACTIVE.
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
            // A missing shop is Success(null), not an error.
            val doc = db.collection("shops").document(shopId).get().await()
            if (doc.exists()) {
                Result.Success(docToShop(doc))
            } else {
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
            // Takes the first matching shop; createShop keeps this to one per seller.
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

    // Publishing and updating a product: local image references are uploaded where needed,
    // the image list is rebuilt, and the product is written to Firestore.

    override suspend fun publishProduct(product: Product): Result<Product> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")

        try {
            // Collects the final image list in the order the images appear in imagesJson.
            val finalImageUrls = mutableListOf<String>()
            
            // The product arrives with imagesJson that may mix remote URLs and inline Base64
            // images.
            val localImages = parseImagesJson(product.imagesJson)
            for (img in localImages) {
                // http and https URLs are kept as they are; other non-blank entries are converted
                // through uploadImage.
                if (img.startsWith("http://") || img.startsWith("https://")) {
                    finalImageUrls.add(img)
                } else if (img.isNotBlank()) {
                    val uploadResult = uploadImage(img)
                    if (uploadResult is Result.Success) {
                        finalImageUrls.add(uploadResult.data)
                    } else if (uploadResult is Result.Error) {
                        // A failed conversion is logged and the image is dropped, so the published
                        // list can be shorter than the input. For example, three inputs with one
                        // failure give two stored images.
                        Log.w(TAG, "Failed to upload image: ${uploadResult.message}")
                    }
                }
            }

            // The final image list is stored twice: as a JSON string and, in the map below, as the
            // "images" array that docToProduct prefers when reading.
            val updatedImagesJson = buildImagesJson(finalImageUrls)
            // Both timestamps are set to now, so publishing the same id again also resets
            // createdAt.
            val updatedProduct = product.copy(
                imagesJson = updatedImagesJson,
                createdAt = System.currentTimeMillis(),
                updatedAt = System.currentTimeMillis()
            )

            // Currency is always "CDF", viewsCount starts at 0 and isDeleted at false, whatever
            // the incoming product says.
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

            // set replaces any existing product with this id, including its view count.
            firestore.collection("products")
                .document(updatedProduct.id)
                .set(productData)
                .await()

            Log.d(TAG, "Product published to Firestore: ${updatedProduct.id} (${updatedProduct.title})")
            Result.Success(updatedProduct)
        } catch (e: Exception) {
            Log.e(TAG, "publishProduct failed", e)
            Result.Error(e.localizedMessage ?: "Erreur lors de la publication du produit.")
        }
    }

    override suspend fun updateProduct(product: Product): Result<Product> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            // Same image handling as publishProduct, except that failed conversions are dropped
            // without a log.
            val localImages = parseImagesJson(product.imagesJson)
            val finalUrls = mutableListOf<String>()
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

            // The rebuilt JSON replaces the incoming imagesJson on the returned product, so the
            // caller sees only the images that were stored.
            val mergedImagesJson = buildImagesJson(finalUrls)
            val updatedProduct = product.copy(
                imagesJson = mergedImagesJson,
                updatedAt = System.currentTimeMillis()
            )

            // Only these keys change. shopId, sellerId, priceFc, viewsCount, createdAt and
            // isDeleted are left as stored.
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

            // update fails when the product document does not exist, and that failure comes back
            // as Result.Error.
            firestore.collection("products")
                .document(product.id)
                .update(updates)
                .await()

            Result.Success(updatedProduct)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de la mise à jour du produit.")
        }
    }

    override suspend fun getLatestProducts(limit: Int): Result<List<Product>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            // Firestore leaves out documents without a createdAt field when ordering by it. The
            // limit applies before deleted products are filtered, so limit 20 with 3 deleted among
            // the newest 20 returns 17.
            val snapshot = firestore.collection("products")
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(limit.toLong())
                .get()
                .await()
            // isDeleted != true keeps both false and missing values, so documents without the flag
            // still appear.
            Result.Success(snapshot.documents.filter { it.getBoolean("isDeleted") != true }.map { docToProduct(it) })
        } catch (e: Exception) {
            Log.e(TAG, "getLatestProducts failed", e)
            Result.Error(e.localizedMessage ?: "Erreur lors du chargement des annonces récentes.")
        }
    }

    override suspend fun getProductById(productId: String): Result<Product?> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val doc = firestore.collection("products").document(productId).get().await()
            // A deleted product is reported the same way as a missing one, as Success(null).
            if (!doc.exists() || doc.getBoolean("isDeleted") == true) {
                Result.Success(null)
            } else {
                // View counter is bumped without waiting for the write to finish
                doc.reference.update("viewsCount", FieldValue.increment(1))
                // The returned product holds the view count read before this increment, and a
                // failed increment is not reported.
                Result.Success(docToProduct(doc))
            }
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de la recherche du produit.")
        }
    }

    override suspend fun getProductsForShop(shopId: String): Result<List<Product>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            // There is no orderBy in the query, so ordering comes only from the in-memory sort
            // with ProductCreatedAtComparatorForShop.
            val snapshot = firestore.collection("products")
                .whereEqualTo("shopId", shopId)
                .get()
                .await()
            Result.Success(
                snapshot.documents
                    .filter { it.getBoolean("isDeleted") != true }
                    .map { docToProduct(it) }
                    .sortedWith(ProductCreatedAtComparatorForShop())
            )
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors du chargement des produits de la boutique.")
        }
    }

    /**
     * The sellerId argument is not part of the write; the product is addressed by productId alone.
     */
    override suspend fun deleteProduct(productId: String, sellerId: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            // Soft delete: the document is only flagged, not removed
            firestore.collection("products").document(productId).update(
                mapOf(
                    "isDeleted" to true,
                    "updatedAt" to System.currentTimeMillis()
                )
            ).await()
            // Soft-deleted products stay in Firestore and are hidden by the isDeleted filters in
            // the read methods.
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de la suppression du produit.")
        }
    }

    override suspend fun searchProducts(
        query: String,
        category: String,
        province: String,
        city: String
    ): Result<List<Product>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            // On filtre isDeleted côté app plutôt qu'avec whereNotEqualTo("isDeleted", true),
            // qui exclurait les produits SANS ce champ.
            var firestoreQuery: Query = getFirestore().collection("products")

            // Blank filters are skipped, so calling with all three blank searches the whole
            // collection, up to the limit below.
            if (category.isNotBlank()) {
                firestoreQuery = firestoreQuery.whereEqualTo("category", category)
            }
            if (province.isNotBlank()) {
                firestoreQuery = firestoreQuery.whereEqualTo("province", province)
            }
            if (city.isNotBlank()) {
                firestoreQuery = firestoreQuery.whereEqualTo("city", city)
            }

            // The order of this fetch of up to 200 documents is decided by Firestore. Sorting and
            // the cut to 100 happen in memory afterwards.
            val snapshot = firestoreQuery
                .limit(200) // borné net; on filtre & trie ensuite
                .get()
                .await()

            // Filtre isDeleted côté app (les docs supprimés sont marqués true, les autres false ou absent)
            var products = snapshot.documents
                .filter { doc -> doc.getBoolean("isDeleted") != true }
                .map { docToProduct(it) }
                .sortedWith(SearchProductsCreatedAtDescendingComparator()) // tri récent-d'abord
                .take(100)

            // The text filter applies only to the 100 products kept above, so a match outside them
            // is not returned. The query is lowercased and trimmed; for example " Robe " becomes
            // "robe" and matches the title "Robe rouge".
            if (query.isNotBlank()) {
                val qLower = query.lowercase().trim()
                products = products.filter { product ->
                    listOf(
                        product.title,
                        product.description,
                        product.subcategory,
                        product.commune,
                        product.neighborhood
                    ).any { it.lowercase().contains(qLower) }
                }
            }

            // A blank query returns the up to 100 filtered and sorted products without any text
            // matching.
            Result.Success(products)
        } catch (e: Exception) {
            Log.e(TAG, "searchProducts failed", e)
            Result.Error(e.localizedMessage ?: "Erreur lors de la recherche des produits.")
        }
    }

    override suspend fun followShop(buyerId: String, shopId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
            try {
                val firestore = getFirestore()
                // The follow document id is "buyerId_shopId", so each buyer has at most one follow
                // document per shop. isFollowingShop builds the same id.
                val followDocId = "${buyerId}_$shopId"
                val followRef = firestore.collection("followers").document(followDocId)
                val shopRef = firestore.collection("shops").document(shopId)

                // All reads happen before any write, as Firestore transactions require. A repeated
                // follow finds the existing document and writes nothing, so the counter is not
                // raised twice.
                firestore.runTransaction { transaction ->
                    val existing = transaction.get(followRef)
                    if (!existing.exists()) {
                        val shopSnapshot = transaction.get(shopRef)
                        // A shop without a sellerId, or a missing shop document, throws inside the
                        // transaction. The transaction then fails and comes back as Result.Error.
                        val sellerId = shopSnapshot.getString("sellerId")
                            ?: throw IllegalStateException("Boutique invalide : vendeur introuvable.")

                        val followData = hashMapOf(
                            "buyerId" to buyerId,
                            "sellerId" to sellerId,
                            "shopId" to shopId,
                            "createdAt" to System.currentTimeMillis()
                        )
                        // The follow document and the followersCount increment are committed
                        // together or not at all.
                        transaction.set(followRef, followData)
                        transaction.update(shopRef, "followersCount", FieldValue.increment(1))
                    }
                }.await()

                Result.Success(Unit)
            } catch (e: Exception) {
                Log.e(TAG, "followShop failed", e)
                Result.Error(e.localizedMessage ?: "Erreur lors de l'abonnement à la boutique.")
            }
        }

    override suspend fun unfollowShop(buyerId: String, shopId: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
            try {
                val firestore = getFirestore()
                // Uses the same id scheme as followShop, so it targets exactly the document that
                // followShop created.
                val followDocId = "${buyerId}_$shopId"
                val followRef = firestore.collection("followers").document(followDocId)
                val shopRef = firestore.collection("shops").document(shopId)

                firestore.runTransaction { transaction ->
                    val existing = transaction.get(followRef)
                    // The counter is lowered only when a follow document existed, so repeated
                    // unfollows change followersCount at most once.
                    if (existing.exists()) {
                        transaction.delete(followRef)
                        transaction.update(shopRef, "followersCount", FieldValue.increment(-1))
                    }
                }.await()

                Result.Success(Unit)
            } catch (e: Exception) {
                Result.Error(e.localizedMessage ?: "Erreur lors du désabonnement.")
            }
        }

    override suspend fun isFollowingShop(buyerId: String, shopId: String): Result<Boolean> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            // Written as ${shopId} here instead of $shopId, but it builds the same id as
            // followShop.
            val docId = "${buyerId}_${shopId}"
            val doc = firestore.collection("followers").document(docId).get().await()
            Result.Success(doc.exists())
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur de vérification d'abonnement.")
        }
    }

    override suspend fun getShopFollowersCount(shopId: String): Result<Int> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            // Counts the follow documents on the server instead of reading the shop's
            // followersCount field, so the two numbers can differ if one side was written without
            // the other.
            val countSnapshot = firestore.collection("followers").whereEqualTo("shopId", shopId).count().get(AggregateSource.SERVER).await()
            Result.Success(countSnapshot.count.toInt())
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur de comptage des abonnés.")
        }
    }

    override suspend fun submitReview(review: Review): Result<Review> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            // The review document id is the caller's review.id, so resubmitting the same id
            // replaces that review instead of adding another.
            val reviewRef = firestore.collection("reviews").document(review.id)
            val shopRef = firestore.collection("shops").document(review.shopId)

            val reviewData = hashMapOf<String, Any>(
                "id" to review.id,
                "buyerId" to review.buyerId,
                "buyerName" to review.buyerName,
                "sellerId" to review.sellerId,
                "shopId" to review.shopId,
                "rating" to review.rating,
                "comment" to review.comment,
                "createdAt" to review.createdAt
            )

            // The transaction holds one write, the review itself; the shop totals are recomputed
            // after it commits.
            firestore.runTransaction { transaction ->
                transaction.set(reviewRef, reviewData)
            }.await()

            // Recompute ratingAverage and reviewsCount for the shop
            val reviewsSnapshot = firestore.collection("reviews").whereEqualTo("shopId", review.shopId).get().await()
            // Ratings are read as integers, and documents without a rating are skipped. For
            // example, ratings 5, 4 and 3 give a count of 3 and an average of 12 / 3 = 4.0.
            val ratings = reviewsSnapshot.documents.mapNotNull { it.getLong("rating")?.toFloat() }
            val newCount = ratings.size
            // With no readable ratings, the average is 0 and the count is 0, rather than a
            // division by zero.
            val newAverage = if (newCount > 0) ratings.sum() / newCount.toFloat() else 0f

            // The shop's totals are recomputed from every stored review each time, not adjusted
            // step by step, so a replaced review is counted once.
            shopRef.update(mapOf(
                "ratingAverage" to newAverage.toDouble(),
                "reviewsCount" to newCount
            )).await()

            // The review is returned as given; its createdAt is not refreshed here.
            Result.Success(review)
        } catch (e: Exception) {
            Log.e(TAG, "submitReview failed", e)
            Result.Error(e.localizedMessage ?: "Erreur lors de l'enregistrement de l'avis.")
        }
    }

    override suspend fun getReviewsForShop(shopId: String): Result<List<Review>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val snapshot = firestore.collection("reviews").whereEqualTo("shopId", shopId).get().await()
            // There is no orderBy in the query; the newest-first order comes from the in-memory
            // comparator.
            val list = snapshot.documents.map { docToReview(it) }
            Result.Success(list.sortedWith(ReviewCreatedAtDescendingComparator()))
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors du chargement des avis.")
        }
    }

    // ================= MESSAGERIE =================

    override suspend fun sendMessage(message: Message): Result<Message> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val db = firestore
            val sentAt = System.currentTimeMillis()
            // The client's timestamp is replaced with the time of sending. expiresAt is set only
            // on the returned model; it is not written to Firestore.
            val safeMessage = message.copy(timestamp = sentAt, expiresAt = Long.MAX_VALUE)
            val msgMap = hashMapOf<String, Any?>(
                "id" to safeMessage.id,
                "conversationId" to safeMessage.conversationId,
                "senderId" to safeMessage.senderId,
                "senderName" to safeMessage.senderName,
                "receiverId" to safeMessage.receiverId,
                "receiverName" to safeMessage.receiverName,
                "productId" to safeMessage.productId,
                "productTitle" to safeMessage.productTitle,
                "content" to safeMessage.content,
                "timestamp" to safeMessage.timestamp,
                "isRead" to false
            )
            // The message id is chosen by the caller. If a document with that id already exists,
            // the stored message is returned and nothing is written again.
            val messageRef = db.collection("messages").document(safeMessage.id)
            val existingMessage = messageRef.get().await()
            if (existingMessage.exists()) {
                return@withContext Result.Success(docToMessage(existingMessage))
            }

            // Both participant profiles must exist, because the buyer and seller roles are taken
            // from their documents.
            val sender = db.collection("users").document(safeMessage.senderId).get().await()
            val receiver = db.collection("users").document(safeMessage.receiverId).get().await()
            if (!sender.exists() || !receiver.exists()) {
                return@withContext Result.Error("Impossible de déterminer les participants de la conversation.")
            }
            val senderRole = sender.getString("role")
            val receiverRole = receiver.getString("role")
            val buyerId: String
            val sellerId: String
            // Only one BUYER and one SELLER can share a conversation. Two users with the same
            // role, or any ADMIN or unknown role, are rejected before anything is written.
            when {
                senderRole == "BUYER" && receiverRole == "SELLER" -> {
                    buyerId = safeMessage.senderId
                    sellerId = safeMessage.receiverId
                }
                senderRole == "SELLER" && receiverRole == "BUYER" -> {
                    buyerId = safeMessage.receiverId
                    sellerId = safeMessage.senderId
                }
                else -> {
                    return@withContext Result.Error("Une conversation Adelia doit relier un acheteur et un vendeur.")
                }
            }

            // The conversation document id also comes from the caller's message.
            val convRef = db.collection("conversations").document(safeMessage.conversationId)
            // Keep participants stable after creation. Mutable context may be refreshed safely.
            val convMap = hashMapOf<String, Any?>(
                "id" to safeMessage.conversationId,
                "buyerId" to buyerId,
                "sellerId" to sellerId,
                "productId" to safeMessage.productId,
                "productTitle" to safeMessage.productTitle,
                "lastMessage" to safeMessage.content,
                "lastTimestamp" to safeMessage.timestamp,
                "createdAt" to safeMessage.timestamp
            )

            // The conversation is read before the batch, and the result decides whether the batch
            // creates the conversation or updates it.
            val convSnapshot = convRef.get().await()
            // The message write and the conversation write are committed together, so a message is
            // never stored without its conversation being created or updated.
            db.runBatch { batch ->
                batch.set(messageRef, msgMap)
                // For an existing conversation only the last-message fields change, so buyerId,
                // sellerId and createdAt stay as first written.
                if (convSnapshot.exists()) {
                    val update = mutableMapOf<String, Any?>(
                        "lastMessage" to safeMessage.content,
                        "lastTimestamp" to safeMessage.timestamp
                    )
                    // The product fields are refreshed only when the new message names a product;
                    // a message without a product leaves the stored product fields alone.
                    if (safeMessage.productId != null) {
                        update["productId"] = safeMessage.productId
                        safeMessage.productTitle?.let { update["productTitle"] = it }
                    }
                    batch.update(convRef, update)
                } else {
                    // A new conversation stores the buyer and seller resolved from the roles, and
                    // createdAt equals the first message's timestamp.
                    batch.set(convRef, convMap)
                }
            }.await()
            Result.Success(safeMessage)
        } catch (e: Exception) {
            Log.e(TAG, "sendMessage failed", e)
            Result.Error(e.localizedMessage ?: "Erreur lors de l'envoi du message.")
        }
    }

    override suspend fun getMessagesForConversation(
        conversationId: String,
        minTimestamp: Long
    ): Result<List<Message>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")

        try {
            // Both queries are limited to the signed-in user, so only messages they sent or
            // received come back, whatever conversationId is given.
            val currentUser = auth.currentUser
                ?: return@withContext Result.Error("Session Firebase introuvable.")

            // Messages are fetched in two queries: those sent and those received by the current user.
            val collRef = firestore.collection("messages")
            val senderSnapshot = collRef
                .whereEqualTo("conversationId", conversationId)
                .whereEqualTo("senderId", currentUser.uid)
                .get()
                .await()
            val receiverSnapshot = collRef
                .whereEqualTo("conversationId", conversationId)
                .whereEqualTo("receiverId", currentUser.uid)
                .get()
                .await()

            // A message whose sender and receiver are both the current user appears in both
            // results; distinctBy keeps one copy.
            val allDocs = senderSnapshot.documents + receiverSnapshot.documents
            val remoteMessages = allDocs
                .distinctBy { it.id }
                .map { doc -> docToMessage(doc) }
                .filter { it.timestamp >= minTimestamp }
                .sortedWith(MessageTimestampComparator())
            Result.Success(remoteMessages)
        } catch (e: Exception) {
            Log.e(TAG, "getMessagesForConversation failed", e)
            Result.Error(e.localizedMessage ?: "Erreur lors de la récupération des messages.")
        }
    }

    fun listenUserConversations(userId: String): Flow<List<Conversation>> = callbackFlow {
        // The flow closes at once with an error when there is no session, or when the session uid
        // differs from userId.
        if (!isFirebaseConfigured() || auth.currentUser?.uid != userId) {
            close(IllegalStateException("Session Firebase introuvable."))
            return@callbackFlow
        }

        // Each listener replaces only its own list, and emit rebuilds the merged result from both.
        // The first emission may therefore contain only one side.
        var asBuyer: List<Conversation> = emptyList()
        var asSeller: List<Conversation> = emptyList()

        // Merges both sides, drops duplicates and sends the newest conversations first.
        fun emit() {
            val merged = (asBuyer + asSeller)
                .distinctBy { it.id }
                .sortedWith(ConversationLastTimestampDescendingComparator())
            // The result of trySend is not checked, so a list that cannot be delivered is dropped
            // and the next snapshot sends a full list again.
            trySend(merged)
        }

        val collRef = firestore.collection("conversations")
        val buyerReg = collRef.whereEqualTo("buyerId", userId).addSnapshotListener { snap, err ->
            if (err != null) {
                Log.e(TAG, "listen(conversations/buyer) failed: ${err.message}")
                return@addSnapshotListener
            }
            // A null snapshot counts as an empty side.
            asBuyer = snap?.documents?.map { docToConversation(it) } ?: emptyList()
            emit()
        }
        val sellerReg = collRef.whereEqualTo("sellerId", userId).addSnapshotListener { snap, err ->
            if (err != null) {
                Log.e(TAG, "listen(conversations/seller) failed: ${err.message}")
                return@addSnapshotListener
            }
            asSeller = snap?.documents?.map { docToConversation(it) } ?: emptyList()
            emit()
        }

        // Both listener registrations are removed when the collector cancels or the flow closes.
        awaitClose {
            buyerReg.remove()
            sellerReg.remove()
        }
    }

    fun listenConversationMessages(conversationId: String): Flow<List<Message>> = callbackFlow {
        // Needs a signed-in Firebase user; without one the flow closes with an error before any
        // listener is attached.
        val uid = if (isFirebaseConfigured()) getAuth().currentUser?.uid else null
        if (uid == null) {
            close(IllegalStateException("Session Firebase introuvable."))
            return@callbackFlow
        }
        val col = getFirestore().collection("messages")
        // Sent and received messages are held separately and merged on each update, the same way
        // listenUserConversations merges buyer and seller conversations.
        var sent = emptyList<Message>()
        var received = emptyList<Message>()

        // Merges sent and received messages, drops duplicates and orders them by time.
        fun push() {
            val merged = (sent + received).distinctBy { it.id }.sortedWith(MessageTimestampComparator())
            trySend(merged)
        }

        // This listener covers messages the current user sent in this conversation.
        val sentReg = col
            .whereEqualTo("conversationId", conversationId)
            .whereEqualTo("senderId", uid)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    Log.e(TAG, "listen(sent) failed: ${err.message}")
                    return@addSnapshotListener
                }
                sent = snap?.documents?.map { docToMessage(it) } ?: emptyList()
                push()
            }
        // This listener covers messages received by the current user; together the two listeners
        // cover every message the user can see in the conversation.
        val receivedReg = col
            .whereEqualTo("conversationId", conversationId)
            .whereEqualTo("receiverId", uid)
            .addSnapshotListener { snap, err ->
                if (err != null) {
                    Log.e(TAG, "listen(received) failed: ${err.message}")
                    return@addSnapshotListener
                }
                received = snap?.documents?.map { docToMessage(it) } ?: emptyList()
                push()
            }

        // Removing both registrations stops the Firestore listeners when collection ends.
        awaitClose {
            sentReg.remove()
            receivedReg.remove()
        }
    }

    override suspend fun markMessagesRead(messageIds: List<String>): Result<Unit> =
        withContext(Dispatchers.IO) {
            if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
            try {
                val firestore = getFirestore()
                // All updates go into one batch, so they all succeed or all fail. For example, one
                // unknown id makes the commit fail and no message is marked as read.
                val batch = firestore.batch()
                messageIds.forEach { id ->
                    batch.update(firestore.collection("messages").document(id), "isRead", true)
                }
                batch.commit().await()
                Result.Success(Unit)
            } catch (e: Exception) {
                Result.Error(e.localizedMessage ?: "Erreur lors de la mise à jour des messages.")
            }
        }

    /**
     * A one-time version of listenUserConversations. It does not check that userId matches the
     * signed-in user.
     */
    override suspend fun getUserConversations(userId: String): Result<List<Conversation>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            val col = getFirestore().collection("conversations")
            val buyerSnapshot = col.whereEqualTo("buyerId", userId).get().await()
            val sellerSnapshot = col.whereEqualTo("sellerId", userId).get().await()
            // A user found as both buyer and seller of the same conversation is kept once.
            val all = (buyerSnapshot.documents + sellerSnapshot.documents)
                .distinctBy { it.id }
                .map { docToConversation(it) }
                .sortedWith(ConversationLastTimestampDescendingComparator())
            Result.Success(all)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors du chargement des conversations.")
        }
    }

    // Remote operations for reports, categories, locations, image handling and user mapping.

    override suspend fun submitReport(report: Report): Result<Report> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            // targetType is stored as the raw string from the report, while reason and status are
            // stored as enum names.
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
            // set under the report's own id, so submitting the same id again replaces that report.
            getFirestore().collection("reports").document(report.id).set(map).await()
            Result.Success(report)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur lors de l'enregistrement du signalement.")
        }
    }

    override suspend fun getReports(): Result<List<Report>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            // Firestore ordering by createdAt leaves out reports that lack that field.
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
            // Stores the enum name, which docToReport reads back with ReportStatus.valueOf.
            getFirestore().collection("reports").document(reportId).update("status", status.name).await()
            Result.Success(Unit)
        } catch (e: Exception) {
            Result.Error(e.localizedMessage ?: "Erreur de mise à jour du signalement.")
        }
    }

    override suspend fun getCategories(): Result<List<Category>> = withContext(Dispatchers.IO) {
        if (!isFirebaseConfigured()) return@withContext Result.Error("Firebase non configuré.")
        try {
            // Ordering by orderIndex leaves out categories that lack that field.
            val snap = getFirestore().collection("categories").orderBy("orderIndex").get().await()
            // An empty collection falls back to the built-in list, so callers always receive some
            // categories.
            if (snap.isEmpty) {
                Result.Success(DefaultCategories.list)
            } else {
                // Missing fields get defaults; subcategoriesJson defaults to the text of an empty
                // JSON array.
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
        // The work is done by a GetLocationsAction instance, invoked at once through its invoke
        // operator, on the IO dispatcher.
        GetLocationsAction()()
    }

    override suspend fun addLocation(location: CustomLocation): Result<CustomLocation> = withContext(Dispatchers.IO) {
        // The work is done by an AddLocationAction built with the location and invoked the same
        // way.
        AddLocationAction(location)()
    }

    override suspend fun uploadImage(imageDataBase64: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Decode the (optionally data-URL prefixed) Base64 payload, shrink it and re-encode it as JPEG
            val bytes = Base64.decode(imageDataBase64.substringAfter(","), Base64.DEFAULT)
            // Compression never fails from here; unreadable image bytes come back unchanged.
            val compressed = compressImageBytes(bytes)
            // The result is always labelled as a JPEG data URI, even when compressImageBytes
            // returned the original bytes. Nothing is sent over the network.
            Result.Success("data:image/jpeg;base64," + Base64.encodeToString(compressed, Base64.NO_WRAP))
        } catch (e: Exception) {
            // No configuration check is done here, so this method works even when
            // isFirebaseConfigured would return false.
            Result.Error(e.localizedMessage ?: "Erreur lors de l'envoi de l'image.")
        }
    }

    fun compressImageBytes(inputBytes: ByteArray): ByteArray {
        return try {
            // Bytes that Android cannot decode as an image are returned unchanged.
            val originalBitmap = BitmapFactory.decodeByteArray(inputBytes, 0, inputBytes.size) ?: return inputBytes
            // The longer side is limited to 1024 pixels, and the aspect ratio is kept.
            val maxDimension = 1024
            val width = originalBitmap.width
            val height = originalBitmap.height
            // An image already within the limit on both sides is not scaled, but it is still
            // re-encoded as JPEG below.
            val scaledBitmap = if (width <= maxDimension && height <= maxDimension) {
                originalBitmap
            } else {
                // For a landscape or square image the width becomes 1024. For example, 3000 by
                // 2000 has a ratio of 1.5 and becomes 1024 by 682.
                val ratio = width.toFloat() / height.toFloat()
                var targetWidth = maxDimension
                var targetHeight = (maxDimension / ratio).toInt()
                // For a portrait image the height becomes 1024. For example, 2000 by 3000 has a
                // ratio of about 0.667 and becomes 682 by 1024.
                if (width < height) {
                    targetWidth = (maxDimension * ratio).toInt()
                    targetHeight = maxDimension
                }
                // coerceAtLeast keeps extreme shapes valid. For example, 5000 by 2 would give a
                // height of 0, which is raised to 1.
                Bitmap.createScaledBitmap(originalBitmap, targetWidth.coerceAtLeast(1), targetHeight.coerceAtLeast(1), true)
            }
            val output = ByteArrayOutputStream()
            // Quality 80 is used for every image, so the output can be larger than a small input
            // that was already compressed.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, output)
            output.toByteArray()
        } catch (e: Exception) {
            // Any failure during scaling or encoding returns the original bytes instead of failing
            // the upload.
            inputBytes
        }
    }

    private fun docToUser(doc: DocumentSnapshot): User {
        // A missing or unknown role string falls back to BUYER, so an unexpected value never
        // throws.
        val roleStr = doc.getString("role") ?: "BUYER"
        val role = try { UserRole.valueOf(roleStr) } catch (e: Exception) { UserRole.BUYER }
        // passwordHash is always empty. A missing createdAt or updatedAt is filled with the
        // current time, so it can change between reads of the same document.
        return User(
            id = doc.getString("id") ?: doc.id,
            name = doc.getString("name") ?: "",
            phone = doc.getString("phone") ?: "",
            email = doc.getString("email") ?: "",
            passwordHash = "",
            role = role,
            avatarBase64 = doc.getString("avatarUrl"),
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

    // Turns Firestore documents into shop, product, review, conversation, message and report
    // models, and holds the helpers that parse and build the JSON list of image URLs.

    private fun docToShop(doc: DocumentSnapshot): Shop {
        // A missing or unknown status reads as ACTIVE.
        val statusStr = doc.getString(FIELD_STATUS) ?: "ACTIVE"
        val status = try {
            ShopStatus.valueOf(statusStr)
        } catch (e: Exception) {
            ShopStatus.ACTIVE
        }
        // The stored id field wins over the document id. Image fields keep whatever string is
        // stored, URL or data URI.
        return Shop(
            id = doc.getString("id") ?: doc.id,
            sellerId = doc.getString(FIELD_SELLER_ID) ?: "",
            name = doc.getString(FIELD_SHOP_NAME) ?: "",
            description = doc.getString(FIELD_DESCRIPTION) ?: "",
            sellerName = doc.getString(FIELD_SELLER_NAME) ?: "",
            sellerPhone = doc.getString(FIELD_SELLER_PHONE) ?: "",
            sellerEmail = doc.getString(FIELD_SELLER_EMAIL) ?: "",
            logoBase64 = doc.getString(FIELD_LOGO_URL),
            coverBase64 = doc.getString(FIELD_COVER_URL),
            country = doc.getString(FIELD_COUNTRY) ?: "RDC",
            province = doc.getString(FIELD_PROVINCE) ?: "",
            city = doc.getString(FIELD_CITY) ?: "",
            commune = doc.getString(FIELD_COMMUNE) ?: "",
            neighborhood = doc.getString(FIELD_NEIGHBORHOOD) ?: "",
            createdAt = doc.getLong(FIELD_CREATED_AT) ?: System.currentTimeMillis(),
            status = status,
            followersCount = (doc.getLong(FIELD_FOLLOWERS_COUNT) ?: 0L).toInt(),
            ratingAverage = (doc.getDouble(FIELD_RATING_AVERAGE) ?: 0.0).toFloat(),
            reviewsCount = (doc.getLong(FIELD_REVIEWS_COUNT) ?: 0L).toInt()
        )
    }

    private fun docToProduct(doc: DocumentSnapshot): Product {
        // A missing or unknown availability reads as AVAILABLE.
        val availStr = doc.getString(FIELD_AVAILABILITY) ?: "AVAILABLE"
        val avail = try {
            ProductAvailability.valueOf(availStr)
        } catch (e: Exception) {
            ProductAvailability.AVAILABLE
        }
        // The "images" array wins over "imagesJson" when both exist. Entries that are not strings
        // are dropped before the JSON is rebuilt.
        val imagesList = doc.get("images") as? List<*>
        val imagesJson = if (imagesList != null) {
            val urls = imagesList.filterIsInstance<String>()
            buildImagesJson(urls)
        } else {
            // Older documents without an array fall back to the stored JSON string, or to an empty
            // list when that is also missing.
            doc.getString(FIELD_IMAGES_JSON) ?: "[]"
        }
        // A missing price reads as 0 and a missing isDeleted reads as false.
        return Product(
            id = doc.getString("id") ?: doc.id,
            shopId = doc.getString(FIELD_SHOP_ID) ?: "",
            sellerId = doc.getString(FIELD_SELLER_ID) ?: "",
            title = doc.getString(FIELD_TITLE) ?: "",
            description = doc.getString(FIELD_DESCRIPTION) ?: "",
            priceFc = doc.getLong(FIELD_PRICE_FC) ?: 0L,
            category = doc.getString(FIELD_CATEGORY) ?: "",
            subcategory = doc.getString(FIELD_SUBCATEGORY) ?: "",
            province = doc.getString(FIELD_PROVINCE) ?: "",
            city = doc.getString(FIELD_CITY) ?: "",
            commune = doc.getString(FIELD_COMMUNE) ?: "",
            neighborhood = doc.getString(FIELD_NEIGHBORHOOD) ?: "",
            availability = avail,
            imagesJson = imagesJson,
            viewsCount = doc.getLong(FIELD_VIEWS_COUNT)?.toInt() ?: 0,
            createdAt = doc.getLong(FIELD_CREATED_AT) ?: System.currentTimeMillis(),
            updatedAt = doc.getLong(FIELD_UPDATED_AT) ?: System.currentTimeMillis(),
            isDeleted = doc.getBoolean(FIELD_IS_DELETED) ?: false
        )
    }

    private fun docToReview(doc: DocumentSnapshot): Review {
        // A missing rating reads as 5, even though submitReview skips reviews without a rating
        // when it computes the average.
        return Review(
            id = doc.getString("id") ?: doc.id,
            buyerId = doc.getString(FIELD_BUYER_ID) ?: "",
            buyerName = doc.getString("buyerName") ?: "",
            sellerId = doc.getString(FIELD_SELLER_ID) ?: "",
            shopId = doc.getString(FIELD_SHOP_ID) ?: "",
            rating = doc.getLong("rating")?.toInt() ?: 5,
            comment = doc.getString("comment") ?: "",
            createdAt = doc.getLong(FIELD_CREATED_AT) ?: System.currentTimeMillis()
        )
    }

    private fun docToConversation(doc: DocumentSnapshot): Conversation {
        // A missing lastTimestamp reads as the current time, which would put such a conversation
        // first in the newest-first sort.
        return Conversation(
            id = doc.getString("id") ?: doc.id,
            buyerId = doc.getString(FIELD_BUYER_ID) ?: "",
            sellerId = doc.getString(FIELD_SELLER_ID) ?: "",
            productId = doc.getString(FIELD_PRODUCT_ID),
            productTitle = doc.getString("productTitle"),
            lastMessage = doc.getString("lastMessage") ?: "",
            lastTimestamp = doc.getLong("lastTimestamp") ?: System.currentTimeMillis(),
            createdAt = doc.getLong(FIELD_CREATED_AT) ?: System.currentTimeMillis()
        )
    }

    private fun docToMessage(doc: DocumentSnapshot): Message {
        // expiresAt is always Long.MAX_VALUE, matching sendMessage, and no expiry is read from
        // Firestore.
        return Message(
            id = doc.getString("id") ?: doc.id,
            conversationId = doc.getString(FIELD_CONVERSATION_ID) ?: "",
            senderId = doc.getString(FIELD_SENDER_ID) ?: "",
            senderName = doc.getString(FIELD_SENDER_NAME) ?: "",
            receiverId = doc.getString(FIELD_RECEIVER_ID) ?: "",
            receiverName = doc.getString("receiverName") ?: "",
            productId = doc.getString(FIELD_PRODUCT_ID),
            productTitle = doc.getString("productTitle"),
            content = doc.getString(FIELD_CONTENT) ?: "",
            timestamp = doc.getLong(FIELD_TIMESTAMP) ?: System.currentTimeMillis(),
            expiresAt = Long.MAX_VALUE,
            isRead = doc.getBoolean(FIELD_IS_READ) ?: false
        )
    }

    private fun docToReport(doc: DocumentSnapshot): Report {
        // A missing or unknown reason reads as OTHER.
        val reasonStr = doc.getString(FIELD_REASON) ?: "OTHER"
        val reason = try {
            ReportReason.valueOf(reasonStr)
        } catch (e: Exception) {
            ReportReason.OTHER
        }
        // A missing or unknown status reads as PENDING.
        val statusStr = doc.getString(FIELD_STATUS) ?: "PENDING"
        val status = try {
            ReportStatus.valueOf(statusStr)
        } catch (e: Exception) {
            ReportStatus.PENDING
        }
        // targetType is kept as a plain string and defaults to "PRODUCT".
        return Report(
            id = doc.getString("id") ?: doc.id,
            reporterId = doc.getString(FIELD_REPORTER_ID) ?: "",
            reporterName = doc.getString(FIELD_REPORTER_NAME) ?: "",
            targetType = doc.getString(FIELD_TARGET_TYPE) ?: "PRODUCT",
            targetId = doc.getString(FIELD_TARGET_ID) ?: "",
            targetTitle = doc.getString(FIELD_TARGET_TITLE) ?: "",
            reason = reason,
            details = doc.getString(FIELD_DETAILS) ?: "",
            status = status,
            createdAt = doc.getLong(FIELD_CREATED_AT) ?: System.currentTimeMillis()
        )
    }

    /**
     * A minimal JSON-array reader. Input that is not wrapped in square brackets, including an
     * empty string, gives an empty list.
     */
    private fun parseImagesJson(json: String): List<String> {
        val trimmed = json.trim()
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            // Without the outer brackets, a blank content means an empty array, for example "[ ]".
            val content = trimmed.removePrefix("[").removeSuffix("]").trim()
            if (content.isBlank()) return emptyList()
            // Items are split on every comma, and quotes are removed only when they surround an
            // item; escape sequences are not interpreted. For example, ["a.jpg", "b.jpg"] gives
            // a.jpg and b.jpg.
            return content.split(",").map { it.trim().removeSurrounding("\"") }.filter { it.isNotBlank() }
        }
        return emptyList()
    }

    /**
     * The reverse of parseImagesJson: each URL is wrapped in double quotes and the items are
     * joined with commas. For example, a and b give ["a","b"], and an empty list gives [].
     */
    private fun buildImagesJson(urls: List<String>): String {
        // Values are inserted without escaping, so a value round-trips through parseImagesJson
        // unchanged only if it contains no comma or quote.
        return urls.joinToString(prefix = "[", postfix = "]", separator = ",") { "\"$it\"" }
    }
}
