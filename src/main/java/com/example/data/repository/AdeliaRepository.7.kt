package com.example.data.repository

import com.example.data.local.ProductDao
import com.example.data.model.Product
import com.example.data.model.User
import com.example.data.network.AdeliaRemoteDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf

// Product flows and lookups: when the device is online, remote results are stored in the local
// database; reads are served from the local database.
class AdeliaRepository(
    val remoteDataSource: AdeliaRemoteDataSource,
    private val productDao: ProductDao
) {
    private val _currentUser = MutableStateFlow<User?>(null)
    private val scope = CoroutineScope(Dispatchers.IO)

    fun getProductsForShopFlow(shopId: String): Flow<List<Product>> {
        scope.launch {
            if (networkMonitor.isOnline.value) {
                val remoteRes = remoteDataSource.getProductsForShop(shopId)
                if (remoteRes is Result.Success) {
                    // On a remote error or offline, the local data stays as it is.
                    remoteRes.data.forEach { productDao.insertProduct(it) }
                }
            }
        }
        // Returns at once; the launched fetch runs in the background, and each product it stores
        // reaches callers through this database flow.
        return productDao.getProductsForShopFlow(shopId)
    }

    fun getMyProductsFlow(): Flow<List<Product>> {
        // The user is read once, when this is called; with no user the result is a single empty
        // list.
        val user = _currentUser.value ?: return flowOf(emptyList())
        return productDao.getProductsForSellerFlow(user.id)
    }

    suspend fun getProductById(id: String): Product? = withContext(Dispatchers.IO) {
        if (networkMonitor.isOnline.value) {
            val res = remoteDataSource.getProductById(id)
            if (res is Result.Success) {
                res.data?.let { productDao.insertProduct(it) }
                // A remote success returns the remote answer even when it is null, without reading
                // the local copy or counting a view.
                return@withContext res.data
            }
        }
        // Offline or remote error: read the local copy and count the view
        val p = productDao.getProductById(id)
        // Views are counted only when a local copy exists.
        if (p != null) productDao.incrementViews(id)
        return@withContext p
    }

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
}
