package com.example.data.repository

import com.example.data.local.SessionManager
import com.example.data.local.ShopDao
import com.example.data.local.UserDao
import com.example.data.model.Shop
import com.example.data.model.ShopStatus
import com.example.data.model.User
import com.example.data.model.UserRole
import com.example.data.network.AdeliaRemoteDataSource
import com.example.data.network.FirebaseAdeliaRemoteDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class AdeliaRepository(
    private val userDao: UserDao,
    private val shopDao: ShopDao,
    val remoteDataSource: AdeliaRemoteDataSource,
    private val sessionManager: SessionManager
) {
    private val _currentUser = MutableStateFlow<User?>(null)

    /**
     * If the Firebase data source cannot be constructed, this stays null and the password methods
     * below fall back instead of throwing.
     */
    private val firebaseDataSource: FirebaseAdeliaRemoteDataSource? = try { FirebaseAdeliaRemoteDataSource() } catch (e: Exception) { null }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    suspend fun requestPasswordReset(email: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) return@withContext Result.Error("Connexion Internet requise pour la réinitialisation.")
        if (!isValidEmail(email)) return@withContext Result.Error("Adresse email invalide.")
        // Without a Firebase data source, no email is sent and this still returns success.
        firebaseDataSource?.sendPasswordResetEmail(email) ?: Result.Success(Unit)
    }

    suspend fun changePassword(oldPass: String, newPass: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) return@withContext Result.Error("Connexion Internet requise pour modifier votre mot de passe.")
        if (_currentUser.value == null) return@withContext Result.Error("Non connecté.")
        // A new password shorter than 6 characters is rejected here, before the auth service is
        // called.
        if (newPass.length < 6) return@withContext Result.Error("Le nouveau mot de passe doit comporter au moins 6 caractères.")
        firebaseDataSource?.changePasswordWithAuth(oldPass, newPass) ?: Result.Error("Service d'authentification indisponible.")
    }

    suspend fun deleteAccount(): Result<Unit> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) return@withContext Result.Error("Connexion Internet requise.")
        val user = _currentUser.value ?: return@withContext Result.Error("Non connecté.")
        // Order matters: the local user row and saved session go before the in-memory user is
        // cleared, so nothing reads a half-deleted account.
        userDao.deleteUser(user.id)
        sessionManager.clearSession()
        _currentUser.value = null
        Result.Success(Unit)
    }

    /**
     * Keeps the persisted session in step with the in-memory user; passing null logs out on both.
     */
    fun setCurrentUser(user: User?) {
        _currentUser.value = user
        if (user != null) {
            sessionManager.saveSession(user)
        } else {
            sessionManager.clearSession()
        }
    }

    val allUsersFlow: Flow<List<User>> get() = userDao.getAllUsersFlow()
    suspend fun createShop(
        name: String,
        description: String,
        sellerPhone: String,
        sellerEmail: String,
        logoBase64: String,
        coverBase64: String,
        province: String,
        city: String,
        commune: String = "",
        neighborhood: String = ""
    ): Result<Shop> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) {
            return@withContext Result.Error("Connexion Internet requise pour créer une boutique sur le serveur.")
        }

        val user = _currentUser.value ?: return@withContext Result.Error("Veuillez vous connecter pour créer une boutique.")
        // Only SELLER and ADMIN roles may create a shop.
        if (user.role != UserRole.SELLER && user.role != UserRole.ADMIN) {
            return@withContext Result.Error("Seul un compte vendeur peut créer une boutique.")
        }
        if (name.isBlank() || province.isBlank() || city.isBlank()) {
            return@withContext Result.Error("Le nom, la province et la ville sont obligatoires.")
        }

        // Registre unique : empêcher la double boutique via le serveur
        val checkRes = remoteDataSource.getShopBySellerId(user.id)
        // Only a successful lookup that finds a shop blocks creation; a failed lookup lets
        // creation go on.
        if (checkRes is Result.Success && checkRes.data != null) {
            return@withContext Result.Error("Vous possédez déjà une boutique enregistrée sur le serveur.")
        }

        // Short random id, e.g. "shop_3f2a9c1e" from the first 8 characters of the UUID string.
        val newShop = Shop(
            id = "shop_${java.util.UUID.randomUUID().toString().take(8)}",
            sellerId = user.id,
            name = name.trim(),
            description = description.trim(),
            sellerName = user.name,
            sellerPhone = sellerPhone.trim(),
            sellerEmail = sellerEmail.trim(),
            logoUri = logoBase64,
            coverUri = coverBase64,
            country = "RDC",
            province = province,
            city = city,
            commune = commune,
            neighborhood = neighborhood,
            createdAt = System.currentTimeMillis(),
            status = ShopStatus.ACTIVE,
            0,
            0.0f,
            0
        )

        // The server write comes first, and the local cache stores the server's returned shop, so
        // a shop the server rejects is never cached.
        val remoteRes = remoteDataSource.createShop(newShop)
        if (remoteRes is Result.Error) {
            return@withContext Result.Error(remoteRes.message)
        }
        val created = (remoteRes as Result.Success).data
        shopDao.insertShop(created)
        Result.Success(created)
    }

    suspend fun updateShop(shop: Shop): Result<Unit> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) {
            return@withContext Result.Error("Connexion Internet requise pour modifier votre boutique.")
        }
        val user = _currentUser.value ?: return@withContext Result.Error("Non connecté.")
        // An admin may edit any shop; anyone else only a shop whose sellerId is their own id.
        if (user.role != UserRole.ADMIN && user.id != shop.sellerId) {
            return@withContext Result.Error("Vous n'êtes pas autorisé à modifier cette boutique.")
        }
        when (val res = remoteDataSource.updateShop(shop)) {
            is Result.Error -> Result.Error(res.message)
            is Result.Success -> {
                // The local row is updated only after the server accepts the change.
                shopDao.updateShop(shop)
                Result.Success(Unit)
            }
        }
    }
}
