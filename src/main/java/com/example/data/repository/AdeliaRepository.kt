package com.example.data.repository

import android.content.Context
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
import com.example.data.model.User
import com.example.data.network.AdeliaRemoteDataSource
import com.example.data.network.FirebaseAdeliaRemoteDataSource
import com.example.data.network.NetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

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
    internal val messageDao: MessageDao = database.messageDao()
    private val conversationDao: ConversationDao = database.conversationDao()
    private val reportDao: ReportDao = database.reportDao()
    private val categoryDao: CategoryDao = database.categoryDao()
    private val locationDao: LocationDao = database.locationDao()

    private val sessionManager = SessionManager(context)
    /**
     * Null unless the remote source is the Firebase implementation; then the uid lookup below is
     * skipped.
     */
    private val firebaseDataSource = remoteDataSource as? FirebaseAdeliaRemoteDataSource

    // Current watched entities
    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()

    private val _isDataSaverEnabled = MutableStateFlow(false)
    val isDataSaverEnabled: StateFlow<Boolean> = _isDataSaverEnabled.asStateFlow()

    private val _themeMode = MutableStateFlow("SYSTEM")
    val themeMode: StateFlow<String> = _themeMode.asStateFlow()

    private val _selectedProvince = MutableStateFlow("")
    val selectedProvince: StateFlow<String> = _selectedProvince.asStateFlow()

    private val _selectedCity = MutableStateFlow("")
    val selectedCity: StateFlow<String> = _selectedCity.asStateFlow()

    private val scope = CoroutineScope(Dispatchers.IO)

    init {
        // Restore the saved session
        restoreSavedSession()

        // Observe changes of the current user's identity
        scope.launch {
            _currentUser.map { it?.id }.distinctUntilChanged().collect { }
        }

        // Load initial referentials in background, then sync latest remote data
        scope.launch {
            syncInitialReferentials()
            // Runs only after category seeding has finished, since both calls share this
            // coroutine.
            syncLatestFromRemote()
        }
    }

    private fun restoreSavedSession() {
        // Try to restore from local cache first
        val cached = sessionManager.getCachedUser()
        // Published synchronously during construction, so currentUser holds the cached user before
        // the remote refresh finishes.
        if (cached != null) {
            _currentUser.value = cached
        }

        // Fetch real-time active user data from remote if online
        scope.launch {
            val firebaseUid = firebaseDataSource?.getCurrentFirebaseUid()
            // A signed-in Firebase uid takes precedence over the id stored by SessionManager.
            val savedUserId = firebaseUid ?: sessionManager.getSavedUserId()
            // With no id or no network, only the cached user (if any) stays published and no
            // logout happens.
            if (savedUserId != null && networkMonitor.isOnline.value) {
                val result = remoteDataSource.getUserProfile(savedUserId)
                if (result is Result.Success) {
                    val user = result.data
                    // A successful lookup that returns no profile leaves the current user
                    // unchanged.
                    if (user != null) {
                        if (user.isSuspended) {
                            // Auto-logout if account has gotten suspended while we were away
                            logout()
                        } else {
                            // The fresh profile replaces the cached one in the flow, the session
                            // store and Room.
                            _currentUser.value = user
                            sessionManager.saveSession(user)
                            // Store user in local room cache too
                            userDao.insertUser(user)
                        }
                    }
                } else if (result is Result.Error) {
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
        // Seeding happens only when the table is empty, judged from a single snapshot; existing
        // categories are never overwritten here.
        if (localCategories.isEmpty()) {
            // Retrieve from remote or fallback default
            val catResult = remoteDataSource.getCategories()
            if (catResult is Result.Success) {
                val remoteCategories = catResult.data
                // An empty remote list is treated like a failed fetch, so the defaults are always
                // seeded.
                if (remoteCategories.isEmpty()) {
                    categoryDao.insertCategories(com.example.data.model.DefaultCategories.list)
                } else {
                    categoryDao.insertCategories(remoteCategories)
                }
            } else {
                categoryDao.insertCategories(com.example.data.model.DefaultCategories.list)
            }
        }
    }
}
