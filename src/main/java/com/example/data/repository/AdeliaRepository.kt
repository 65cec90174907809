/*
 * Connects the app's screens to two stores: DAOs from the local database and a remote data source,
 * with a session manager keeping the signed-in user across restarts. Most write operations first
 * require the network monitor to report online, then call the remote source, and only on success
 * mirror the result into the local tables and the current-user StateFlow. Many read methods return
 * a local DAO flow at once and launch a background fetch on the shared IO scope that inserts
 * remote rows, so the flow re-emits once they land. Construction restores the session, seeds
 * categories and starts a collector that refreshes products and shops whenever the device is
 * online. When the remote source is the Firebase implementation, authentication, password changes
 * and realtime listeners go through it; otherwise generic remote calls or fallbacks are used.
 */
package com.example.data.repository

import android.content.Context
import android.util.Log
import com.example.data.local.AdeliaDatabase
import com.example.data.local.CategoryDao
import com.example.data.local.ConversationDao
import com.example.data.local.FollowerDao
import com.example.data.local.LocationDao
import com.example.data.local.MessageDao
import com.example.data.local.ProductDao
import com.example.data.local.ReportDao
import com.example.data.local.ReviewDao
import com.example.data.local.SessionManager
import com.example.data.local.ShopDao
import com.example.data.local.UserDao
import com.example.data.model.Category
import com.example.data.model.Conversation
import com.example.data.model.DefaultCategories
import com.example.data.model.Follower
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
import com.example.data.network.AdeliaRemoteDataSource
import com.example.data.network.FirebaseAdeliaRemoteDataSource
import com.example.data.network.NetworkMonitor
import com.example.data.push.PushTokenManager
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * The remote source defaults to the Firebase implementation built from the context. Passing any
 * other AdeliaRemoteDataSource leaves firebaseDataSource null, which sends login, registration,
 * password and realtime-listener code down their non-Firebase branches.
 */
class AdeliaRepository(
    private val context: Context,
    private val database: AdeliaDatabase,
    val networkMonitor: NetworkMonitor,
    val remoteDataSource: AdeliaRemoteDataSource = FirebaseAdeliaRemoteDataSource(context),
) {
    private val userDao: UserDao = database.userDao()
    private val shopDao: ShopDao = database.shopDao()
    private val productDao: ProductDao = database.productDao()
    private val followerDao: FollowerDao = database.followerDao()
    private val reviewDao: ReviewDao = database.reviewDao()
    /**
     * Unlike the other DAOs this one is internal, so code elsewhere in the same module can reach
     * the message table directly.
     */
    internal val messageDao: MessageDao = database.messageDao()
    private val conversationDao: ConversationDao = database.conversationDao()
    private val reportDao: ReportDao = database.reportDao()
    private val categoryDao: CategoryDao = database.categoryDao()
    private val locationDao: LocationDao = database.locationDao()

    /**
     * Holds the cached user and the saved user id across restarts. restoreSavedSession reads it,
     * login, register and setCurrentUser write it, and logout and deleteAccount clear it.
     */
    private val sessionManager = SessionManager(context)
    /**
     * A safe cast that yields null for any non-Firebase remote source; every Firebase-only
     * operation in this class branches on it.
     */
    private val firebaseDataSource = remoteDataSource as? FirebaseAdeliaRemoteDataSource

    // Current watched entities
    private val _currentUser = MutableStateFlow<User?>(null)
    /**
     * Every write method reads _currentUser.value synchronously, so a call made before the startup
     * refresh completes sees the cached user, or null when nothing was cached.
     */
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    /**
     * This flag and the theme and location values below are held in memory only; within this class
     * nothing persists them, so each new repository starts from these initial values.
     */
    private val _isDataSaverEnabled = MutableStateFlow(false)
    val isDataSaverEnabled: StateFlow<Boolean> = _isDataSaverEnabled.asStateFlow()

    /**
     * setThemeMode stores whatever string it receives; no set of allowed modes is checked here.
     */
    private val _themeMode = MutableStateFlow("SYSTEM")
    val themeMode: StateFlow<String> = _themeMode.asStateFlow()

    /**
     * Written only by setLocationFilter and clearLocationFilter; clearLocationFilter puts back
     * this empty initial value.
     */
    private val _selectedProvince = MutableStateFlow("")
    val selectedProvince: StateFlow<String> = _selectedProvince.asStateFlow()

    private val _selectedCity = MutableStateFlow("")
    val selectedCity: StateFlow<String> = _selectedCity.asStateFlow()

    /**
     * The SupervisorJob keeps one failing child, such as a remote fetch that throws, from
     * cancelling its siblings or the long-lived online collector. Nothing in this class cancels
     * the scope, so launched work lives as long as the repository.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * restoreSavedSession runs first so that _currentUser already holds the cached user, if any,
     * before the collectors below start reading it.
     */
    init {
        // Restore the saved session
        restoreSavedSession()

        // Observe changes of the current user's identity
        scope.launch {
            // Each signed-in user id syncs this device's push token (TokenSyncCollector)
            UserIdFlow(_currentUser).distinctUntilChanged().collect(TokenSyncCollector)
        }

        // Load initial referentials in background, then sync latest remote data
        scope.launch {
            syncInitialReferentials()
            // Runs only after category seeding has finished, since both calls share this
            // coroutine.
            // This collector lives as long as the scope; each online emission starts a full sync:
            // the first (the current state) is the initial sync, later ones follow a reconnection.
            networkMonitor.isOnline.collect { online ->
                if (online) {
                    // syncLatestFromRemote checks connectivity again and catches its own
                    // exceptions, so a failed sync does not end this collector or the coroutine
                    // that runs it.
                    syncLatestFromRemote()
                }
            }
        }
    }

    /**
     * Works in two phases. The synchronous cache read lets the UI show a user immediately. The
     * background step then checks that account against the server. For example, a cached user
     * whose remote profile now has isSuspended set is shown briefly and then logged out.
     */
    private fun restoreSavedSession() {
        // Try to restore from local cache first
        val cached = sessionManager.getCachedUser()
        if (cached != null) {
            _currentUser.value = cached
        }

        // Fetch real-time active user data from remote if online
        scope.launch {
            // A live Firebase auth uid takes precedence; the id saved by the session manager is
            // used only when there is none or the remote source is not Firebase.
            val firebaseUid = firebaseDataSource?.getCurrentFirebaseUid()
            val savedUserId = firebaseUid ?: sessionManager.getSavedUserId()
            // When offline at startup, or with no id at all, nothing further happens and the
            // cached user, if any, stays in place unchecked.
            if (savedUserId != null && networkMonitor.isOnline.value) {
                val result = remoteDataSource.getUserProfile(savedUserId)
                if (result is Result.Success) {
                    val user = result.data
                    if (user != null) {
                        // A Success carrying a null profile falls through both branches and leaves
                        // the current state unchanged.
                        if (user.isSuspended) {
                            // Auto-logout if account has gotten suspended while we were away
                            logout()
                        } else {
                            _currentUser.value = user
                            // Rewriting the session cache means the next cold start shows this
                            // refreshed profile instead of the older copy.
                            sessionManager.saveSession(user)
                            // Store user in local room cache too
                            userDao.insertUser(user)
                        }
                    }
                } else if (result is Result.Error) {
                    // Matching is on the error text, case-insensitive. Any other error, for
                    // example a network failure, keeps the cached user signed in.
                    val errorMessage = result.message
                    // If account has been suspended or is not found, force logout locally
                    if (errorMessage.contains("suspendu", ignoreCase = true) || 
                        errorMessage.contains("introuvable", ignoreCase = true)) {
                        logout()
                    }
                }
            }
        }
    }

    // Seeds local categories from remote, or from the defaults, when none exist locally
    private suspend fun syncInitialReferentials() {
        // Check if categories exist locally
        val localCategories = categoryDao.getAllCategoriesFlow().first()
        // Only an empty table is seeded; a non-empty local category list is left untouched,
        // whatever the remote list holds.
        if (localCategories.isEmpty()) {
            // Retrieve from remote or fallback default
            val catResult = remoteDataSource.getCategories()
            if (catResult is Result.Success) {
                val remoteCategories = catResult.data
                // An empty remote list is handled like a failed fetch, so the table is never left
                // empty by this step.
                if (remoteCategories.isEmpty()) {
                    categoryDao.insertCategories(DefaultCategories.list)
                } else {
                    categoryDao.insertCategories(remoteCategories)
                }
            } else {
                categoryDao.insertCategories(DefaultCategories.list)
            }
        }
    }

    // Refreshes the local product and shop cache from the remote server
    private suspend fun syncLatestFromRemote() {
        if (!networkMonitor.isOnline.value) return
        try {
            // Fetches at most 50 of the latest products and inserts them one by one; the shop list
            // that follows is fetched with no limit.
            val productsResult = remoteDataSource.getLatestProducts(50)
            if (productsResult is Result.Success) {
                productsResult.data.forEach { p ->
                    productDao.insertProduct(p)
                }
            }

            val shopsResult = remoteDataSource.getShops()
            if (shopsResult is Result.Success) {
                shopsResult.data.forEach { s ->
                    shopDao.insertShop(s)
                }
            }
        } catch (e: Exception) {
            // Catches exceptions thrown by the remote source or the DAOs. Result.Error values are
            // not exceptions; they are skipped by the is-Success checks above.
            e.printStackTrace()
        }
    }

    // Auth Helpers: SHA-256 hex digest of the password
    fun hashPassword(password: String): String {
        // toByteArray uses UTF-8 by default, so the same password gives the same digest on every
        // device.
        val bytes = MessageDigest.getInstance("SHA-256").digest(password.toByteArray())
        // Each byte becomes exactly two lowercase hex digits, including negative bytes (for
        // example -1 gives "ff" and 10 gives "0a"), so the result is always 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // Checks the trimmed email against a basic address pattern
    fun isValidEmail(email: String): Boolean {
        // Surrounding spaces are ignored for validation, but callers must trim again before
        // storing or sending; registerUser does so.
        val trimmed = email.trim()
        val regex = Regex("^[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,7}$")
        return regex.matches(trimmed)
    }

    // Registers the account on the remote server only
    suspend fun registerUser(
        name: String,
        phone: String,
        email: String,
        password: String,
        role: UserRole
    ): Result<User> = withContext(Dispatchers.IO) {
        // Connectivity is checked before field validation, so an offline user gets the network
        // message even with empty fields.
        if (!networkMonitor.isOnline.value) {
            return@withContext Result.Error("Connexion Internet requise. Impossible d'enregistrer le compte sur le serveur distant.")
        }

        // Validation of variables
        if (name.isBlank() || phone.isBlank() || email.isBlank() || password.isBlank()) {
            return@withContext Result.Error("Veuillez remplir tous les champs obligatoires (Nom, Téléphone, Email, Mot de passe).")
        }
        if (!isValidEmail(email)) {
            return@withContext Result.Error("Adresse email invalide. Veuillez fournir une adresse email valide (ex: utilisateur@gmail.com).")
        }
        // The length counts any characters after trimming; nothing here checks that they are
        // digits.
        if (phone.trim().length < 8) {
            return@withContext Result.Error("Numéro de téléphone invalide. Veuillez indiquer un numéro complet (+243...).")
        }
        // The password is not trimmed, so spaces count toward the six characters.
        if (password.length < 6) {
            return@withContext Result.Error("Le mot de passe doit contenir au moins 6 caractères.")
        }

        // The id is "user_" plus the first 8 characters of a random UUID, which is its first hex
        // group. Both timestamps come from separate clock reads, so they can differ by a
        // millisecond.
        val user = User(
            id = "user_${UUID.randomUUID().toString().take(8)}",
            name = name.trim(),
            phone = phone.trim(),
            email = email.trim().lowercase(),
            passwordHash = hashPassword(password),
            role = role,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )
        
        // The Firebase path receives the plaintext password for its own auth account; the generic
        // path receives only the user object, whose passwordHash carries the credential.
        val remoteResult = if (firebaseDataSource != null) {
            firebaseDataSource.registerUserWithAuth(user, password)
        } else {
            remoteDataSource.registerUser(user)
        }
        
        return@withContext when (remoteResult) {
            is Result.Success -> {
                // The object returned by the remote source, not the locally built one, is what
                // gets cached, saved to the session and published.
                val saved = remoteResult.data
                userDao.insertUser(saved)
                sessionManager.saveSession(saved)
                _currentUser.value = saved
                Result.Success(saved)
            }
            is Result.Error -> {
                Result.Error(remoteResult.message)
            }
        }
    }

    // Authenticates a login against the remote server only
    suspend fun loginUser(identifier: String, password: String): Result<User> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) {
            return@withContext Result.Error("Connexion Internet requise pour vous connecter au serveur distant.")
        }

        // The identifier may be an email or a phone number; it is trimmed and passed on as typed.
        val cleanId = identifier.trim()
        if (cleanId.isBlank() || password.isBlank()) {
            return@withContext Result.Error("Veuillez saisir votre identifiant (Email ou Téléphone) et votre mot de passe.")
        }

        // Hash the entered password
        val passwordHash = hashPassword(password)
        
        // Firebase authenticates with the plaintext password, while the generic remote source is
        // given the SHA-256 hex digest to compare.
        val remoteResult = if (firebaseDataSource != null) {
            firebaseDataSource.loginUserWithAuth(cleanId, password)
        } else {
            remoteDataSource.loginUser(cleanId, passwordHash)
        }
        
        return@withContext when (remoteResult) {
            is Result.Success -> {
                val found = remoteResult.data
                userDao.insertUser(found)
                sessionManager.saveSession(found)
                _currentUser.value = found
                Result.Success(found)
            }
            is Result.Error -> {
                Result.Error(remoteResult.message)
            }
        }
    }

    /**
     * The push token is invalidated before auth sign-out and before the session is cleared.
     * Setting currentUser to null last lets observers react once everything else is gone. The
     * user's row in the local users table is not deleted here.
     */
    fun logout() {
        PushTokenManager.invalidateTokenOnDevice()
        firebaseDataSource?.signOutAuth()
        sessionManager.clearSession()
        _currentUser.value = null
    }

    suspend fun requestPasswordReset(email: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) return@withContext Result.Error("Connexion Internet requise pour la réinitialisation.")
        if (!isValidEmail(email)) return@withContext Result.Error("Adresse email invalide.")
        // The email goes through the same pattern check as registration. With a non-Firebase
        // remote source, the elvis operator returns Success without any call being made.
        firebaseDataSource?.sendPasswordResetEmail(email) ?: Result.Success(Unit)
    }

    /**
     * Only the new password has a length rule; the old one is handed to the auth provider, which
     * decides whether it is correct.
     */
    suspend fun changePassword(oldPass: String, newPass: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) return@withContext Result.Error("Connexion Internet requise pour modifier votre mot de passe.")
        if (_currentUser.value == null) return@withContext Result.Error("Non connecté.")
        if (newPass.length < 6) return@withContext Result.Error("Le nouveau mot de passe doit comporter au moins 6 caractères.")
        // Without the Firebase source there is no other route for changing a password, so an error
        // is returned.
        firebaseDataSource?.changePasswordWithAuth(oldPass, newPass) ?: Result.Error("Service d'authentification indisponible.")
    }

    suspend fun deleteAccount(): Result<Unit> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) return@withContext Result.Error("Connexion Internet requise.")
        val user = _currentUser.value ?: return@withContext Result.Error("Non connecté.")
        // The Firebase account goes first (which also signs it out), so the next start cannot
        // restore it.
        val remoteRes = firebaseDataSource?.deleteAuthAccount()
        // With a non-Firebase remote source remoteRes is null, not an Error, so the local deletion
        // below still proceeds.
        if (remoteRes is Result.Error) return@withContext remoteRes
        // Only the user row is removed locally; shops, products, messages and follower rows tied
        // to this id are not touched by this method.
        userDao.deleteUser(user.id)
        sessionManager.clearSession()
        _currentUser.value = null
        Result.Success(Unit)
    }

    /**
     * Sets the user without any network call and without writing the users table. Passing null
     * clears the session but, unlike logout, does not invalidate the push token or sign out of
     * Firebase.
     */
    fun setCurrentUser(user: User?) {
        _currentUser.value = user
        if (user != null) {
            sessionManager.saveSession(user)
        } else {
            sessionManager.clearSession()
        }
    }

    /**
     * Reads only the local users table, which this class fills through session restore, login and
     * registration.
     */
    val allUsersFlow: Flow<List<User>> get() = userDao.getAllUsersFlow()
    /**
     * Checks run in order: connectivity, signed-in user, SELLER or ADMIN role, the required name,
     * province and city, and then the server-side one-shop-per-seller check.
     */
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
        if (user.role != UserRole.SELLER && user.role != UserRole.ADMIN) {
            return@withContext Result.Error("Seul un compte vendeur peut créer une boutique.")
        }
        if (name.isBlank() || province.isBlank() || city.isBlank()) {
            return@withContext Result.Error("Le nom, la province et la ville sont obligatoires.")
        }

        // Registre unique : empêcher la double boutique via le serveur
        val checkRes = remoteDataSource.getShopBySellerId(user.id)
        // Only a successful lookup that finds a shop blocks creation; if the lookup itself returns
        // an Error, creation goes ahead.
        if (checkRes is Result.Success && checkRes.data != null) {
            return@withContext Result.Error("Vous possédez déjà une boutique enregistrée sur le serveur.")
        }

        // Country is fixed to "RDC", status starts ACTIVE and the follower and rating counters
        // start at zero. Province and city are stored untrimmed, unlike name and description.
        val newShop = Shop(
            id = "shop_${UUID.randomUUID().toString().take(8)}",
            sellerId = user.id,
            name = name.trim(),
            description = description.trim(),
            sellerName = user.name,
            sellerPhone = sellerPhone.trim(),
            sellerEmail = sellerEmail.trim(),
            logoBase64 = logoBase64,
            coverBase64 = coverBase64,
            country = "RDC",
            province = province,
            city = city,
            commune = commune,
            neighborhood = neighborhood,
            createdAt = System.currentTimeMillis(),
            status = ShopStatus.ACTIVE,
            followersCount = 0,
            ratingAverage = 0.0f,
            reviewsCount = 0
        )

        val remoteRes = remoteDataSource.createShop(newShop)
        if (remoteRes is Result.Error) {
            return@withContext Result.Error(remoteRes.message)
        }
        // The when expressions in this class cover only Success and Error without an else branch,
        // so those are the only Result subtypes and this cast cannot fail after the Error check.
        val created = (remoteRes as Result.Success).data
        shopDao.insertShop(created)
        Result.Success(created)
    }

    /**
     * Authorisation compares the signed-in user with the sellerId carried by the passed shop, and
     * on success the passed shop is written locally as given.
     */
    suspend fun updateShop(shop: Shop): Result<Unit> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) {
            return@withContext Result.Error("Connexion Internet requise pour modifier votre boutique.")
        }
        val user = _currentUser.value ?: return@withContext Result.Error("Non connecté.")
        if (user.role != UserRole.ADMIN && user.id != shop.sellerId) {
            return@withContext Result.Error("Vous n'êtes pas autorisé à modifier cette boutique.")
        }
        when (val res = remoteDataSource.updateShop(shop)) {
            is Result.Error -> Result.Error(res.message)
            is Result.Success -> {
                shopDao.updateShop(shop)
                Result.Success(Unit)
            }
        }
    }

    // Refreshes the local shops from the remote source in the background when online.
    fun getActiveShopsFlow(): Flow<List<Shop>> {
        scope.launch {
            if (networkMonitor.isOnline.value) {
                val result = remoteDataSource.getShops()
                if (result is Result.Success) {
                    result.data.forEach { shopDao.insertShop(it) }
                }
            }
        }
        return shopDao.getActiveShopsFlow()
    }

    fun getAllShopsFlow(): Flow<List<Shop>> {
        return shopDao.getAllShopsFlow()
    }

    // Prefers the remote shop when online; falls back to the local copy when offline or on error.
    suspend fun getShopById(id: String): Shop? = withContext(Dispatchers.IO) {
        if (networkMonitor.isOnline.value) {
            val result = remoteDataSource.getShopById(id)
            if (result is Result.Success) {
                result.data?.let { shopDao.insertShop(it) }
                return@withContext result.data
            }
        }
        shopDao.getShopById(id)
    }

    /**
     * The user is captured when this is called; the returned flow does not follow later sign-in
     * changes, so callers must call it again after currentUser changes.
     */
    fun getMyShopFlow(): Flow<Shop?> {
        val user = _currentUser.value
        if (user == null) return flowOf(null)

        scope.launch {
            if (networkMonitor.isOnline.value) {
                val result = remoteDataSource.getShopBySellerId(user.id)
                if (result is Result.Success) {
                    result.data?.let { shopDao.insertShop(it) }
                }
            }
        }
        return shopDao.getShopBySellerIdFlow(user.id)
    }

    /**
     * Searches the local table only; no remote fetch is started.
     */
    fun searchShopsFlow(query: String): Flow<List<Shop>> {
        return shopDao.searchShopsFlow(query)
    }

    // ----- Following-Shops Management -----
    suspend fun toggleFollowShop(shopId: String): Result<Boolean> = withContext(Dispatchers.IO) {
        // 1. Check online connection
        if (!networkMonitor.isOnline.value) {
            return@withContext Result.Error("Connexion Internet requise pour s'abonner à une boutique.")
        }

        // 2. Current user check
        val user = _currentUser.value ?: return@withContext Result.Error("Veuillez vous connecter en tant qu'acheteur pour suivre une boutique.")
        
        // Sellers cannot follow shops
        if (user.role == UserRole.SELLER) {
            return@withContext Result.Error("Action refusée : Seuls les acheteurs peuvent suivre des boutiques. Les vendeurs ne peuvent pas suivre de boutiques.")
        }

        // 3. Preconditions check
        val shop = getShopById(shopId) ?: return@withContext Result.Error("Boutique introuvable.")
        // Sellers were rejected above, so this owner check matters mainly for ADMIN accounts that
        // own a shop.
        if (shop.sellerId == user.id) {
            return@withContext Result.Error("Action refusée : Vous ne pouvez pas suivre votre propre boutique.")
        }

        // Check if following on remote, falling back to the local record
        val checkRes = remoteDataSource.isFollowingShop(user.id, shopId)
        // The remote answer decides whether this call follows or unfollows; the local follower row
        // is consulted only when the remote check fails.
        val remoteIsFollowing = if (checkRes is Result.Success) checkRes.data else {
            followerDao.isFollowing(user.id, shopId) > 0
        }

        if (!remoteIsFollowing) {
            // Follow shop
            val res = remoteDataSource.followShop(user.id, shopId)
            if (res is Result.Error) {
                return@withContext Result.Error(res.message)
            }
            // Save locally
            followerDao.followShop(Follower(user.id, shopId))
            // Increment local followers count
            shopDao.updateShop(shop.copy(followersCount = shop.followersCount + 1))
            return@withContext Result.Success(true)
        } else {
            // Unfollow shop
            val res = remoteDataSource.unfollowShop(user.id, shopId)
            if (res is Result.Error) {
                return@withContext Result.Error(res.message)
            }
            // Remove locally
            followerDao.unfollowShop(user.id, shopId)
            // Decrement local followers count
            shopDao.updateShop(shop.copy(followersCount = (shop.followersCount - 1).coerceAtLeast(0)))
            return@withContext Result.Success(false)
        }
    }

    /**
     * Returns false when nobody is signed in; otherwise the remote answer wins when available, and
     * the local follower row is used offline or on error.
     */
    suspend fun isFollowingShop(shopId: String): Boolean = withContext(Dispatchers.IO) {
        val user = _currentUser.value ?: return@withContext false
        if (networkMonitor.isOnline.value) {
            val res = remoteDataSource.isFollowingShop(user.id, shopId)
            if (res is Result.Success) {
                return@withContext res.data
            }
        }
        return@withContext followerDao.isFollowing(user.id, shopId) > 0
    }

    /**
     * Récupérer le catalogue connecté le plus récent en épousant la connectivité locale/distante.
     */
    fun getLatestProductsFlow(): Flow<List<Product>> {
        // Schedule asynchronous remote sync when online to keep Flow updated with backend changes
        scope.launch {
            if (networkMonitor.isOnline.value) {
                val pullResult = remoteDataSource.getLatestProducts(50)
                if (pullResult is Result.Success) {
                    for (prod in pullResult.data) {
                        productDao.insertProduct(prod)
                    }
                }
            }
        }
        // Shares the 50-product limit with the startup sync; the local flow shows whatever the
        // table holds, which can be more than 50 rows.
        return productDao.getLatestProductsFlow()
    }

    /**
     * Publication de produits. Imposée en ligne.
     */
    suspend fun publishProduct(
        title: String,
        description: String,
        priceFc: Long,
        category: String,
        subcategory: String,
        province: String,
        city: String,
        commune: String,
        neighborhood: String,
        imagesJson: String
    ): Result<Product> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) {
            return@withContext Result.Error("Connexion Internet requise pour publier un produit sur le serveur distant.")
        }
        val user = _currentUser.value ?: return@withContext Result.Error("Veuillez vous connecter.")
        if (user.role != UserRole.SELLER && user.role != UserRole.ADMIN) {
            return@withContext Result.Error("Seul un compte vendeur peut publier un produit.")
        }

        // The shop is looked up in the local table only, so a seller must have their shop cached,
        // for example by createShop or getMyShopFlow, before publishing.
        val shop = shopDao.getShopBySellerId(user.id)
            ?: return@withContext Result.Error("Vous devez d'abord créer votre boutique avant de publier un produit.")

        // The price must be a positive amount in FC; zero or negative values are rejected.
        if (title.isBlank() || priceFc <= 0L || category.isBlank()) {
            return@withContext Result.Error("Titre, prix en FC valide et catégorie sont obligatoires.")
        }

        // Blank location fields inherit the shop's values; with city "" and a shop in "Goma" the
        // product's city becomes "Goma". The product starts AVAILABLE.
        val product = Product(
            id = "prod_${UUID.randomUUID().toString().take(8)}",
            shopId = shop.id,
            sellerId = user.id,
            title = title.trim(),
            description = description.trim(),
            priceFc = priceFc,
            category = category,
            subcategory = subcategory,
            province = province.ifBlank { shop.province },
            city = city.ifBlank { shop.city },
            commune = commune.ifBlank { shop.commune },
            neighborhood = neighborhood.ifBlank { shop.neighborhood },
            availability = ProductAvailability.AVAILABLE,
            imagesJson = imagesJson,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )

        val remoteResult = remoteDataSource.publishProduct(product)
        if (remoteResult is Result.Error) {
            return@withContext Result.Error(remoteResult.message)
        }

        // The server's returned product is stored locally, so any fields it assigns appear in the
        // local flows.
        val publishedProduct = (remoteResult as Result.Success).data
        productDao.insertProduct(publishedProduct)
        Result.Success(publishedProduct)
    }

    suspend fun updateProduct(product: Product): Result<Unit> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) {
            return@withContext Result.Error("Connexion Internet requise pour modifier ce produit.")
        }
        val user = _currentUser.value ?: return@withContext Result.Error("Non connecté.")
        // The ownership check uses the sellerId carried by the passed product.
        if (user.role != UserRole.ADMIN && user.id != product.sellerId) {
            return@withContext Result.Error("Action refusée : vous ne pouvez pas modifier le produit d'un autre vendeur.")
        }
        // updatedAt is always restamped here, replacing whatever the caller set, and the same
        // stamped copy goes to both the remote and the local store.
        val updatedProduct = product.copy(updatedAt = System.currentTimeMillis())
        val remoteResult = remoteDataSource.updateProduct(updatedProduct)
        if (remoteResult is Result.Error) {
            return@withContext Result.Error(remoteResult.message)
        }
        productDao.updateProduct(updatedProduct)
        Result.Success(Unit)
    }

    suspend fun deleteProduct(productId: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) {
            return@withContext Result.Error("Connexion Internet requise pour supprimer ce produit.")
        }
        val user = _currentUser.value ?: return@withContext Result.Error("Non connecté.")
        // The product must exist in the local table even though deletion happens on the server,
        // because its sellerId is read from the local copy.
        val product = productDao.getProductById(productId) ?: return@withContext Result.Error("Produit introuvable.")
        if (user.role != UserRole.ADMIN && user.id != product.sellerId) {
            return@withContext Result.Error("Action refusée : vous ne pouvez pas supprimer le produit d'un autre vendeur.")
        }

        // The acting user's id is sent along with the product id.
        val remoteResult = remoteDataSource.deleteProduct(productId, user.id)
        if (remoteResult is Result.Error) {
            return@withContext Result.Error(remoteResult.message)
        }

        productDao.deleteProduct(productId)
        Result.Success(Unit)
    }

    // Product flows and lookups: when the device is online, remote results are stored in the local
    // database; reads are served from the local database.
    fun getProductsForShopFlow(shopId: String): Flow<List<Product>> {
        // Remote products for the shop are merged into the local table; products removed on the
        // server stay in the local flow until deleted locally.
        scope.launch {
            if (networkMonitor.isOnline.value) {
                val remoteRes = remoteDataSource.getProductsForShop(shopId)
                if (remoteRes is Result.Success) {
                    remoteRes.data.forEach { productDao.insertProduct(it) }
                }
            }
        }
        return productDao.getProductsForShopFlow(shopId)
    }

    /**
     * Reads local rows only, for the user captured at call time; an empty list is returned when
     * signed out.
     */
    fun getMyProductsFlow(): Flow<List<Product>> {
        val user = _currentUser.value ?: return flowOf(emptyList())
        return productDao.getProductsForSellerFlow(user.id)
    }

    suspend fun getProductById(id: String): Product? = withContext(Dispatchers.IO) {
        if (networkMonitor.isOnline.value) {
            val res = remoteDataSource.getProductById(id)
            if (res is Result.Success) {
                res.data?.let { productDao.insertProduct(it) }
                return@withContext res.data
            }
        }
        // Offline or remote error: read the local copy and count the view
        val p = productDao.getProductById(id)
        // p was read before the increment, so the returned object's view count does not include
        // this view.
        if (p != null) productDao.incrementViews(id)
        return@withContext p
    }

    /**
     * The same four criteria go to the remote search and to the local query, so the local flow
     * re-emits with the merged remote matches once they are inserted.
     */
    fun filterProductsFlow(query: String = "", category: String = "", province: String = "", city: String = ""): Flow<List<Product>> {
        scope.launch {
            if (networkMonitor.isOnline.value) {
                val remoteRes = remoteDataSource.searchProducts(query, category, province, city)
                if (remoteRes is Result.Success) {
                    remoteRes.data.forEach { productDao.insertProduct(it) }
                }
            }
        }
        return productDao.filterProductsFlow(query, category, province, city)
    }

    // =========================================================================
    // SHOPS
    // =========================================================================

    suspend fun submitReview(shopId: String, rating: Int, comment: String): Result<Review> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) {
            return@withContext Result.Error("Connexion Internet requise pour laisser un avis.")
        }
        val user = _currentUser.value ?: return@withContext Result.Error("Veuillez vous connecter pour laisser une évaluation.")
        
        if (user.role == UserRole.SELLER) {
            return@withContext Result.Error("Action refusée : Les vendeurs ne peuvent pas évaluer d'autres vendeurs ou boutiques.")
        }

        val shop = getShopById(shopId) ?: return@withContext Result.Error("Boutique introuvable.")
        if (shop.sellerId == user.id) {
            return@withContext Result.Error("Action refusée : Vous ne pouvez pas évaluer votre propre boutique.")
        }

        // The rating range is checked only after the shop lookup, which may already have made a
        // network call.
        if (rating !in 1..5) {
            return@withContext Result.Error("La note doit être comprise entre 1 et 5 étoiles.")
        }

        val newReview = Review(
            id = "rev_" + UUID.randomUUID().toString().take(8),
            buyerId = user.id,
            buyerName = user.name,
            sellerId = shop.sellerId,
            shopId = shopId,
            rating = rating,
            comment = comment.trim(),
            createdAt = System.currentTimeMillis()
        )

        val remoteRes = remoteDataSource.submitReview(newReview)
        if (remoteRes is Result.Error) return@withContext Result.Error(remoteRes.message)

        reviewDao.insertReview(newReview)

        // Mettre à jour les compteurs de la boutique locale
        val avgRating = reviewDao.getAverageRating(shopId)?.toFloat() ?: rating.toFloat()
        val reviewCount = reviewDao.getReviewsCount(shopId).toInt()
        shopDao.updateShop(shop.copy(ratingAverage = avgRating, reviewsCount = reviewCount))

        Result.Success(newReview)
    }

    /**
     * Fetched reviews are inserted into the same table that submitReview averages over, so opening
     * a shop's reviews affects later local averages.
     */
    fun getReviewsForShopFlow(shopId: String): Flow<List<Review>> {
        scope.launch {
            if (networkMonitor.isOnline.value) {
                val remoteRes = remoteDataSource.getReviewsForShop(shopId)
                if (remoteRes is Result.Success) {
                    remoteRes.data.forEach { reviewDao.insertReview(it) }
                }
            }
        }
        return reviewDao.getReviewsForShopFlow(shopId)
    }

    // =========================================================================
    // MESSAGERIE ET CONVERSATIONS
    // =========================================================================

    suspend fun sendMessage(
        receiverId: String,
        receiverName: String,
        productId: String? = null,
        productTitle: String? = null,
        content: String,
        clientMessageId: String? = null
    ): Result<Message> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) {
            return@withContext Result.Error("Connexion Internet requise pour envoyer un message.")
        }
        val sender = _currentUser.value ?: return@withContext Result.Error("Veuillez vous connecter pour discuter.")
        
        if (content.isBlank()) return@withContext Result.Error("Le message ne peut pas être vide.")
        // The 2000-character limit applies to the trimmed text, which is also what gets sent.
        if (content.trim().length > 2000) return@withContext Result.Error("Message trop long (2000 caractères maximum).")

        // The smaller id by string comparison goes first, so both parties derive the same
        // conversation id. For "user_9f" messaging "user_1a", or the reverse, the id is
        // "user_1a_user_9f".
        val conversationId = if (sender.id < receiverId) {
            "${sender.id}_${receiverId}"
        } else {
            "${receiverId}_${sender.id}"
        }
        
        val eventTimestamp = System.currentTimeMillis()
        // A caller-provided clientMessageId makes a retried send build the same "msg_" id instead
        // of a new random one.
        val generatedId = clientMessageId ?: UUID.randomUUID().toString()
        val msg = Message(
            id = "msg_" + generatedId,
            conversationId = conversationId,
            senderId = sender.id,
            senderName = sender.name,
            receiverId = receiverId,
            receiverName = receiverName,
            productId = productId,
            productTitle = productTitle,
            content = content.trim(),
            timestamp = eventTimestamp,
            expiresAt = Long.MAX_VALUE,
            isRead = false
        )

        val remoteRes = remoteDataSource.sendMessage(msg)
        if (remoteRes is Result.Error) return@withContext Result.Error(remoteRes.message)
        val resMessage = (remoteRes as Result.Success).data
        // The message is stored before the role check below, using the server's returned copy.
        messageDao.insertMessage(resMessage)

        val buyerId: String
        val sellerId: String
        // Only BUYER and SELLER senders produce a conversation row; the sender's role decides
        // which side is buyer and which is seller.
        when (sender.role) {
            UserRole.BUYER -> {
                buyerId = sender.id
                sellerId = receiverId
            }
            UserRole.SELLER -> {
                buyerId = receiverId
                sellerId = sender.id
            }
            else -> return@withContext Result.Error("Une conversation Adelia doit relier un acheteur et un vendeur.")
        }

        // lastMessage and lastTimestamp come from the server's copy, while createdAt uses the
        // local clock reading taken before sending.
        val convoEntity = Conversation(
            id = conversationId,
            buyerId = buyerId,
            sellerId = sellerId,
            productId = productId,
            productTitle = productTitle,
            lastMessage = resMessage.content,
            lastTimestamp = resMessage.timestamp,
            createdAt = eventTimestamp
        )
        conversationDao.insertConversation(convoEntity)

        // The server's copy (its timestamp), the one stored locally above
        Result.Success(resMessage)
    }

    /**
    * Observe and stream messages for a conversation (live flow, offline fallback)
    */
    fun getConversationMessagesFlow(conversationId: String): Flow<List<Message>> {
        // Sync from remote if online
        scope.launch {
            if (networkMonitor.isOnline.value) {
                val since = 0L
                // A since value of 0 requests the conversation's full history on every call, and
                // the inserted messages feed the local flow returned below.
                val remote = remoteDataSource.getMessagesForConversation(conversationId, since)
                when (remote) {
                    is Result.Success -> remote.data.forEach { messageDao.insertMessage(it) }
                    is Result.Error -> Log.e("AdeliaMessaging", "Conversation sync failed: ${remote.message}")
                }
            }
        }
        return messageDao.getMessagesForConversationFlow(conversationId, 0)
    }

    /**
     * Start listening for realtime message updates for a conversation.
     * Returns a Flow that emits Unit each time received messages have been stored locally.
     */
    fun observeRemoteConversation(conversationId: String): Flow<Unit> {
        // With a non-Firebase remote source this returns an empty flow that completes at once, so
        // callers get no realtime updates.
        val fb = firebaseDataSource ?: return emptyFlow()
        return fb.listenConversationMessages(conversationId)
            .onEach { messages ->
                // insert into local Room db
                messages.forEach { messageDao.insertMessage(it) }
            }
            .let { RemoteConversationUnitFlow(it) }
            .catch { logRemoteConversationError(it) }
            .flowOn(Dispatchers.IO)
    }

    /**
     * Mark messages as read both locally (fast) and remotely (if available).
     */
    suspend fun markMessagesRead(messageIds: List<String>): Result<Unit> = withContext(Dispatchers.IO) {
        // local first
        messageDao.markMessagesRead(messageIds)
        // try remote
        val fb = firebaseDataSource
        // With Firebase the remote update is attempted regardless of connectivity; the generic
        // source is tried only when online. Offline without Firebase, Success is returned with
        // only the local change made.
        if (fb != null) {
            return@withContext fb.markMessagesRead(messageIds)
        }
        if (networkMonitor.isOnline.value) {
            return@withContext remoteDataSource.markMessagesRead(messageIds)
        }
        Result.Success(Unit)
    }

    /**
     * Observe all conversations and keep local cache in sync.
     */
    fun observeRemoteConversations(): Flow<Unit> {
        // Returns an empty flow when the source is not Firebase or nobody is signed in; the user
        // id is captured once, when this is called.
        val fb = firebaseDataSource ?: return emptyFlow()
        val user = _currentUser.value ?: return emptyFlow()
        return fb.listenUserConversations(user.id)
            .onEach { conversations ->
                // Insert conversation info into local DB and sync messages (conversation-level)
                conversations.forEach { conv ->
                    conversationDao.insertConversation(conv)
                    // A conversation with no local messages counts as 0, so any positive remote
                    // timestamp triggers a fetch.
                    val localLast = messageDao.getLastMessageTimestamp(conv.id) ?: 0L
                    // History is fetched only when the server has newer activity: remote 1000
                    // against local 900 fetches, while equal values skip the call.
                    if (conv.lastTimestamp > localLast) {
                        // fetch remote messages and persist those of this conversation
                        val remote = remoteDataSource.getMessagesForConversation(conv.id, 0L)
                        when (remote) {
                            is Result.Success -> remote.data.filter { it.conversationId == conv.id }.forEach { msg ->
                                messageDao.insertMessage(msg)
                            }
                            is Result.Error -> Log.e("AdeliaMessaging", "Message sync failed for ${conv.id}: ${remote.message}")
                        }
                    }
                }
            }
            .let { RemoteConversationUnitFlow(it) }
            .catch { logRemoteConversationError(it) }
            .flowOn(Dispatchers.IO)
    }

    /**
     * Fire-and-forget: it returns immediately, and callers see results only through the product
     * and shop flows.
     */
    fun refreshData() {
        scope.launch {
            syncLatestFromRemote()
        }
    }

    /**
     * Observe messages/conversations for the current user.
     * Returns a Flow from the local MessageDao so the UI can observe local updates.
     */
    fun getUserConversationsFlow(): Flow<List<Message>> {
        // Reads local messages for the user captured at call time; it starts no remote fetch of
        // its own.
        val user = _currentUser.value ?: return flowOf(emptyList())
        val since = 0L
        // one entry per conversation: its newest message (ConversationsDistinctCollector)
        return ConversationsDistinctFlow(messageDao.getUserMessagesFlow(user.id, since))
    }

    // --- REPORTING & MODERATION FUNCTIONS ---

    suspend fun submitReport(
        targetType: String,
        targetId: String,
        targetTitle: String,
        reason: ReportReason,
        details: String
    ): Result<Report> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) {
            return@withContext Result.Error("Connexion Internet requise pour envoyer un signalement.")
        }

        // targetType is a free string passed through unchecked, and targetTitle is stored
        // untrimmed while details is trimmed.
        val current = _currentUser.value ?: return@withContext Result.Error("Veuillez vous connecter.")
        val reportId = "rep_${UUID.randomUUID().toString().take(8)}"
        
        val newReport = Report(
            id = reportId,
            reporterId = current.id,
            reporterName = current.name,
            targetType = targetType,
            targetId = targetId,
            targetTitle = targetTitle,
            reason = reason,
            details = details.trim(),
            createdAt = System.currentTimeMillis()
        )

        val remoteRes = remoteDataSource.submitReport(newReport)
        when (remoteRes) {
            is Result.Success -> {
                // The locally built report is cached, not a server copy, because only success or
                // failure is used from the remote result.
                reportDao.insertReport(newReport)
                Result.Success(newReport)
            }
            is Result.Error -> Result.Error(remoteRes.message)
        }
    }

    // Reports reach the admin from the server: refreshed in the background when online.
    fun getAllReportsFlow(): Flow<List<Report>> {
        // No role check happens here; any caller gets the local reports plus whatever the remote
        // source returns.
        scope.launch {
            if (networkMonitor.isOnline.value) {
                val result = remoteDataSource.getReports()
                if (result is Result.Success) result.data.forEach { reportDao.insertReport(it) }
            }
        }
        return reportDao.getAllReportsFlow()
    }

    suspend fun updateReportStatus(id: String, status: ReportStatus): Unit = withContext(Dispatchers.IO) {
        // The local status is written whether or not the remote call ran or succeeded, and the
        // remote result is not returned.
        if (networkMonitor.isOnline.value) {
            remoteDataSource.updateReportStatus(id, status)
        }
        reportDao.updateReportStatus(id, status)
    }

    // --- CATEGORY MANAGEMENT ---
    fun getAllCategoriesFlow(): Flow<List<Category>> = categoryDao.getAllCategoriesFlow()

    suspend fun addCategory(category: Category): Unit = withContext(Dispatchers.IO) {
        // Writes only the local table; categories are pushed to the server nowhere in this class.
        categoryDao.insertCategory(category)
    }

    suspend fun deleteCategory(id: String): Unit = withContext(Dispatchers.IO) {
        categoryDao.deleteCategory(id)
    }

    // --- PREFERENCES ---
    fun setLocationFilter(province: String, city: String) {
        // Values are stored as given, without checks against the location table.
        _selectedProvince.value = province
        _selectedCity.value = city
    }

    fun clearLocationFilter() {
        _selectedProvince.value = ""
        _selectedCity.value = ""
    }

    fun toggleDataSaver(enabled: Boolean) {
        // Only updates the in-memory flag; whatever reads isDataSaverEnabled reacts to the change.
        _isDataSaverEnabled.value = enabled
    }

    fun setThemeMode(mode: String) {
        _themeMode.value = mode
    }
}
