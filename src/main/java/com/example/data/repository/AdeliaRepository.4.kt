package com.example.data.repository

import com.example.data.local.ShopDao
import com.example.data.model.Shop
import com.example.data.model.User
import com.example.data.network.AdeliaRemoteDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdeliaRepository(
    private val shopDao: ShopDao,
    val remoteDataSource: AdeliaRemoteDataSource
) {
    private val _currentUser = MutableStateFlow<User?>(null)

    /**
     * SupervisorJob keeps one failed background refresh from cancelling the scope, so later
     * refreshes can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Refreshes the local shops from the remote source in the background when online.
    fun getActiveShopsFlow(): Flow<List<Shop>> {
        scope.launch {
            if (networkMonitor.isOnline.value) {
                val result = remoteDataSource.getShops()
                if (result is Result.Success) {
                    // Shops missing from the remote list are never removed locally.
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
                // A successful remote result with null data returns null here without falling back
                // to the local copy.
                result.data?.let { shopDao.insertShop(it) }
                return@withContext result.data
            }
        }
        shopDao.getShopById(id)
    }

    fun getMyShopFlow(): Flow<Shop?> {
        // The user is read once per call, so later changes to the current user do not retarget the
        // returned flow.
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
        // Returned without waiting for the refresh launched above.
        return shopDao.getShopBySellerIdFlow(user.id)
    }

    fun searchShopsFlow(query: String): Flow<List<Shop>> {
        return shopDao.searchShopsFlow(query)
    }
}
