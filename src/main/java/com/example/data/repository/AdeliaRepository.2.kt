package com.example.data.repository

import com.example.data.local.ProductDao
import com.example.data.local.SessionManager
import com.example.data.local.ShopDao
import com.example.data.local.UserDao
import com.example.data.model.User
import com.example.data.model.UserRole
import com.example.data.network.AdeliaRemoteDataSource
import com.example.data.network.FirebaseAdeliaRemoteDataSource
import com.example.data.network.NetworkMonitor
import com.example.data.push.PushTokenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.security.MessageDigest
import java.util.UUID

class AdeliaRepository(
    val networkMonitor: NetworkMonitor,
    val remoteDataSource: AdeliaRemoteDataSource,
    private val userDao: UserDao,
    private val shopDao: ShopDao,
    private val productDao: ProductDao,
    private val sessionManager: SessionManager,
    private val firebaseDataSource: FirebaseAdeliaRemoteDataSource? = null
) {
    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUserFlow: StateFlow<User?> = _currentUser

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    init {
        // Restore active session user if any
        sessionManager.getActiveSession()?.let {
            _currentUser.value = it
        }

        // Listen for connectivity restoration to sync products and shops from remote server when online
        scope.launch {
            networkMonitor.isOnline.collect { isOnline ->
                if (isOnline) {
                    syncLatestFromRemote()
                    
                    // Check if session is still valid on remote server
                    sessionManager.getActiveSession()?.let { localUser ->
                        val remoteUserResult = remoteDataSource.getUserById(localUser.id)
                        if (remoteUserResult is Result.Success) {
                            val remoteUser = remoteUserResult.data
                            if (remoteUser.isBlocked) {
                                sessionManager.clearSession()
                                _currentUser.value = null
                            }
                            userDao.insertUser(remoteUser)
                            sessionManager.saveSession(remoteUser)
                            _currentUser.value = remoteUser
                        }
                    }
                }
            }
        }
    }

    // Refreshes the local product and shop cache from the remote server
    private suspend fun syncLatestFromRemote() {
        if (!networkMonitor.isOnline.value) return
        try {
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
            e.printStackTrace()
        }
    }

    // Auth Helpers: SHA-256 hex digest of the password
    fun hashPassword(password: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(password.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // Checks the trimmed email against a basic address pattern
    fun isValidEmail(email: String): Boolean {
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
        if (phone.trim().length < 8) {
            return@withContext Result.Error("Numéro de téléphone invalide. Veuillez indiquer un numéro complet (+243...).")
        }
        if (password.length < 6) {
            return@withContext Result.Error("Le mot de passe doit contenir au moins 6 caractères.")
        }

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
        
        val remoteResult = if (firebaseDataSource != null) {
            firebaseDataSource.registerUserWithAuth(user, password)
        } else {
            remoteDataSource.registerUser(user)
        }
        
        return@withContext when (remoteResult) {
            is Result.Success -> {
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

        val cleanId = identifier.trim()
        if (cleanId.isBlank() || password.isBlank()) {
            return@withContext Result.Error("Veuillez saisir votre identifiant (Email ou Téléphone) et votre mot de passe.")
        }

        // Hash the entered password
        val encryptedPassword = hashPassword(password)
        
        val remoteResult = if (firebaseDataSource != null) {
            firebaseDataSource.loginUserWithAuth(cleanId, password)
        } else {
            remoteDataSource.loginUser(cleanId, encryptedPassword)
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

    fun logout() {
        PushTokenManager.invalidateTokenOnDevice()
        firebaseDataSource?.signOutAuth()
        sessionManager.clearSession()
        _currentUser.value = null
    }

}
