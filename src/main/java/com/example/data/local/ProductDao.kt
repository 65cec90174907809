/*
 * Declares product access: inserts that replace by id, a full-row update, several observable lists
 * ordered newest first, a single lookup, a combined filter, view counting and a hard delete. The
 * listing and filter queries hide rows whose isDeleted flag is set. getProductById and
 * getAllProductsFlow return those rows too.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.Product
import kotlinx.coroutines.flow.Flow

@Dao
interface ProductDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProduct(product: Product)

    @Update
    suspend fun updateProduct(product: Product)

    /**
     * The latest feed also drops products whose availability is the text SOLD. Other listings keep
     * them.
     */
    @Query("SELECT * FROM products WHERE isDeleted = 0 AND availability != 'SOLD' ORDER BY createdAt DESC")
    fun getLatestProductsFlow(): Flow<List<Product>>

    @Query("SELECT * FROM products WHERE shopId = :shopId AND isDeleted = 0 ORDER BY createdAt DESC")
    fun getProductsForShopFlow(shopId: String): Flow<List<Product>>

    @Query("SELECT * FROM products WHERE sellerId = :sellerId AND isDeleted = 0 ORDER BY createdAt DESC")
    fun getProductsForSellerFlow(sellerId: String): Flow<List<Product>>

    @Query("SELECT * FROM products WHERE id = :id LIMIT 1")
    suspend fun getProductById(id: String): Product?

    @Query("""
        SELECT * FROM products 
        WHERE isDeleted = 0 
        AND (:query = '' OR title LIKE '%' || :query || '%' OR description LIKE '%' || :query || '%')
        AND (:category = '' OR category = :category)
        AND (:province = '' OR province = :province)
        AND (:city = '' OR city = :city)
        ORDER BY createdAt DESC
    """)
    /**
     * An empty-string argument disables its condition. filterProductsFlow("phone", "", "", "")
     * matches phone anywhere in the title or description, in any category, province or city. A
     * non-empty category, province or city must match exactly.
     */
    fun filterProductsFlow(query: String, category: String, province: String, city: String): Flow<List<Product>>

    @Query("SELECT * FROM products ORDER BY createdAt DESC")
    fun getAllProductsFlow(): Flow<List<Product>>

    /**
     * The increment is done in SQL, so two calls add 2 without either overwriting the other's
     * count. An unknown id updates nothing.
     */
    @Query("UPDATE products SET viewsCount = viewsCount + 1 WHERE id = :id")
    suspend fun incrementViews(id: String)

    /**
     * Removes the row outright, unlike the isDeleted flag that the listing queries check.
     */
    @Query("DELETE FROM products WHERE id = :id")
    suspend fun deleteProduct(id: String)
}
