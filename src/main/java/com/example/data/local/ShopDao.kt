package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.Shop
import kotlinx.coroutines.flow.Flow

@Dao
interface ShopDao {
    /**
     * Newest shops come first.
     */
    @Query("SELECT * FROM shops ORDER BY createdAt DESC")
    fun getAllShopsFlow(): Flow<List<Shop>>

    @Query("SELECT * FROM shops WHERE status = 'ACTIVE' ORDER BY followersCount DESC, createdAt DESC")
    fun getActiveShopsFlow(): Flow<List<Shop>>

    /**
     * The same query fills both LIKE clauses; an empty query matches any non-null value, and
     * % or _ in it act as wildcards.
     */
    @Query("SELECT * FROM shops WHERE name LIKE '%' || :query || '%' OR description LIKE '%' || :query || '%'")
    fun searchShopsFlow(query: String): Flow<List<Shop>>

    @Query("SELECT * FROM shops WHERE id = :id LIMIT 1")
    suspend fun getShopById(id: String): Shop?

    @Query("SELECT * FROM shops WHERE sellerId = :sellerId LIMIT 1")
    suspend fun getShopBySellerId(sellerId: String): Shop?

    @Query("SELECT * FROM shops WHERE sellerId = :sellerId LIMIT 1")
    fun getShopBySellerIdFlow(sellerId: String): Flow<Shop?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertShop(shop: Shop)

    @Update
    suspend fun updateShop(shop: Shop)

    @Query("DELETE FROM shops WHERE id = :id")
    suspend fun deleteShop(id: String)
}
