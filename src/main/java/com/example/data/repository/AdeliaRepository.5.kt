package com.example.data.repository

import com.example.data.local.ConversationDao
import com.example.data.local.FollowerDao
import com.example.data.local.ProductDao
import com.example.data.local.ShopDao
import com.example.data.model.Follower
import com.example.data.model.User
import com.example.data.model.UserRole
import com.example.data.network.AdeliaRemoteDataSource
import com.example.data.network.NetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Combines remote calls with local DAO records; following or unfollowing needs a connection and a
 * signed-in user who is not a seller.
 */
class AdeliaRepository(
    val remoteDataSource: AdeliaRemoteDataSource,
    private val productDao: ProductDao,
    private val shopDao: ShopDao,
    private val conversationDao: ConversationDao,
    private val followerDao: FollowerDao,
    val networkMonitor: NetworkMonitor
) {

    // Application scope helper
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _currentUser = MutableStateFlow<User?>(null)
    /**
     * Read-only view; writes go through the private _currentUser.
     */
    val currentUser: StateFlow<User?> = _currentUser

    // ----- Following-Shops Management -----
    suspend fun toggleFollowShop(shopId: String): Result<Boolean> = withContext(Dispatchers.IO) {
        // 1. Check online connection
        if (!networkMonitor.isOnline().value) {
            return@withContext Result.Error("Connexion Internet requise pour s'abonner à une boutique.")
        }

        // 2. Current user check
        val cUser = _currentUser.value ?: return@withContext Result.Error("Veuillez vous connecter en tant qu'acheteur pour suivre une boutique.")
        
        // Sellers cannot follow shops
        if (cUser.role == UserRole.SELLER) {
            return@withContext Result.Error("Action refusée : Seuls les acheteurs peuvent suivre des boutiques. Les vendeurs ne peuvent pas suivre de boutiques.")
        }

        // 3. Preconditions check
        val shop = getShopById(shopId) ?: return@withContext Result.Error("Boutique introuvable.")
        if (shop.sellerId == cUser.id) {
            return@withContext Result.Error("Action refusée : Vous ne pouvez pas suivre votre propre boutique.")
        }

        // Check if following on remote, falling back to the local record
        val checkRes = remoteDataSource.isFollowingShop(cUser.id, shopId)
        // If the remote check fails, the local follower row decides the direction, so a stale
        // local record can make the toggle go the wrong way.
        val remoteIsFollowing = if (checkRes is Result.Success) checkRes.data else {
            followerDao.isFollowing(cUser.id, shopId) > 0
        }

        if (!remoteIsFollowing) {
            // Follow shop
            val res = remoteDataSource.followShop(cUser.id, shopId)
            // The local row and count change only after the remote call succeeds, so a remote
            // failure leaves local state untouched.
            if (res is Result.Error) {
                return@withContext Result.Error(res.message)
            }
            // Save locally
            followerDao.followShop(Follower(cUser.id, shopId))
            // Increment local followers count
            shopDao.updateShop(shop.copy(followersCount = shop.followersCount + 1))
            // True means the user now follows the shop.
            return@withContext Result.Success(true)
        } else {
            // Unfollow shop
            val res = remoteDataSource.unfollowShop(cUser.id, shopId)
            if (res is Result.Error) {
                return@withContext Result.Error(res.message)
            }
            // Remove locally
            followerDao.unfollowShop(cUser.id, shopId)
            // Decrement local followers count
            shopDao.updateShop(shop.copy(followersCount = (shop.followersCount - 1).coerceAtLeast(0)))
            // False means the user no longer follows it; the local count is kept at zero or above.
            return@withContext Result.Success(false)
        }
    }

    /**
     * Always false without a signed-in user; offline or on a remote error, the local record
     * answers.
     */
    suspend fun isFollowingShop(shopId: String): Boolean = withContext(Dispatchers.IO) {
        val cUser = _currentUser.value ?: return@withContext false
        if (networkMonitor.isOnline().value) {
            val res = remoteDataSource.isFollowingShop(cUser.id, shopId)
            if (res is Result.Success) {
                return@withContext res.data
            }
        }
        return@withContext followerDao.isFollowing(cUser.id, shopId) > 0
    }

}
