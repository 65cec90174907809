package com.example.data.repository

import com.example.data.local.ProductDao
import com.example.data.local.ShopDao
import com.example.data.model.Product
import com.example.data.model.ProductAvailability
import com.example.data.model.User
import com.example.data.model.UserRole
import com.example.data.network.AdeliaRemoteDataSource
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdeliaRepository(
    private val shopDao: ShopDao,
    private val productDao: ProductDao,
    val remoteDataSource: AdeliaRemoteDataSource
) {
    // Current session user held in memory
    private val _currentUser = MutableStateFlow<User?>(null)
    /**
     * A SupervisorJob keeps one failed sync coroutine from cancelling the scope, so later syncs
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Récupérer le catalogue connecté le plus récent en épousant la connectivité locale/distante.
     */
    fun getLatestProductsFlow(): Flow<List<Product>> {
        // Schedule asynchronous remote sync when online to keep Flow updated with backend changes
        scope.launch {
            // When offline the sync is skipped. A failed pull is ignored, so the cached catalogue
            // stays as it is.
            if (networkMonitor.isOnline.value) {
                val pullResult = remoteDataSource.getLatestProducts(50)
                if (pullResult is Result.Success) {
                    for (prod in pullResult.data) {
                        productDao.insertProduct(prod)
                    }
                }
            }
        }
        // The local DAO flow is returned at once, so callers see cached rows immediately. Rows
        // inserted by the background sync reach them through this same flow.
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

        // Admins pass the role check but still need their own shop to publish.
        val shop = shopDao.getShopBySellerId(user.id)
            ?: return@withContext Result.Error("Vous devez d'abord créer votre boutique avant de publier un produit.")

        if (title.isBlank() || priceFc <= 0L || category.isBlank()) {
            return@withContext Result.Error("Titre, prix en FC valide et catégorie sont obligatoires.")
        }

        // The id is "prod_" plus the first 8 characters of a UUID, e.g. "prod_1a2b3c4d".
        val product = Product(
            id = "prod_${UUID.randomUUID().toString().take(8)}",
            shopId = shop.id,
            sellerId = user.id,
            title = title.trim(),
            description = description.trim(),
            priceFC = priceFc,
            category = category,
            subcategory = subcategory,
            province = province.ifBlank { shop.province },
            city = city.ifBlank { shop.city },
            commune = commune.ifBlank { shop.commune },
            neighborhood = neighborhood.ifBlank { shop.neighborhood },
            availability = ProductAvailability.AVAILABLE,
            imagesJson = imagesJson,
            orderCount = 0,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis()
        )

        val sbResult = remoteDataSource.publishProduct(product)
        if (sbResult is Result.Error) {
            return@withContext Result.Error(sbResult.message)
        }

        // This is reached only after the Error case has returned. The row cached locally is the
        // one returned by the remote, not the local draft.
        val publishedProduct = (sbResult as Result.Success).data
        productDao.insertProduct(publishedProduct)
        Result.Success(publishedProduct)
    }

    suspend fun updateProduct(product: Product): Result<Unit> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) {
            return@withContext Result.Error("Connexion Internet requise pour modifier ce produit.")
        }
        val user = _currentUser.value ?: return@withContext Result.Error("Non connecté.")
        if (user.role != UserRole.ADMIN && user.id != product.sellerId) {
            return@withContext Result.Error("Action refusée : vous ne pouvez pas modifier le produit d'un autre vendeur.")
        }
        val updatedProduct = product.copy(updatedAt = System.currentTimeMillis())
        val sbResult = remoteDataSource.updateProduct(updatedProduct)
        if (sbResult is Result.Error) {
            return@withContext Result.Error(sbResult.message)
        }
        // The local row is written only after the remote succeeds, so the cache never holds an
        // edit the server rejected.
        productDao.updateProduct(updatedProduct)
        Result.Success(Unit)
    }

    suspend fun deleteProduct(productId: String): Result<Unit> = withContext(Dispatchers.IO) {
        if (!networkMonitor.isOnline.value) {
            return@withContext Result.Error("Connexion Internet requise pour supprimer ce produit.")
        }
        val user = _currentUser.value ?: return@withContext Result.Error("Non connecté.")
        // The owner check reads the local copy. A product not cached here cannot be deleted, even
        // if the server has it.
        val product = productDao.getProductById(productId) ?: return@withContext Result.Error("Produit introuvable.")
        if (user.role != UserRole.ADMIN && user.id != product.sellerId) {
            return@withContext Result.Error("Action refusée : vous ne pouvez pas supprimer le produit d'un autre vendeur.")
        }

        val sbResult = remoteDataSource.deleteProduct(productId, user.id)
        if (sbResult is Result.Error) {
            return@withContext Result.Error(sbResult.message)
        }

        productDao.deleteProduct(productId)
        Result.Success(Unit)
    }

}
