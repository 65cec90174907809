/*
 * Room access to the shops table: Flow queries that re-emit when the table changes, lookups by id
 * or seller, and insert, update and delete writes.
 */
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
     * Sponsored shops come first, then higher rating within each group.
     */
    @Query("SELECT * FROM shops ORDER BY isSponsored DESC, rating DESC")
    fun getAllShopsFlow(): Flow<List<Shop>>

    @Query("SELECT * FROM shops WHERE status = 'ACTIVE' ORDER BY isSponsored DESC, rating DESC")
    fun getActiveShopsFlow(): Flow<List<Shop>>

    /**
     * Substring match on name, category or description, across every status and in no set order; %
     * or _ inside query act as LIKE wildcards.
     */
    @Query("SELECT * FROM shops WHERE name LIKE '%' || :query || '%' OR category LIKE '%' || :query || '%' OR description LIKE '%' || :query || '%'")
    fun searchShopsFlow(query: String): Flow<List<Shop>>

    @Query("SELECT * FROM shops WHERE id = :id")
    suspend fun getShopById(id: String): Shop?

    @Query("SELECT * FROM shops WHERE sellerId = :sellerId")
    suspend fun getShopBySellerId(sellerId: String): Shop?

    @Query("SELECT * FROM shops WHERE sellerId = :sellerId")
    fun getShopBySellerIdFlow(sellerId: String): Flow<Shop?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertShop(shop: Shop)

    /**
     * Changes only a row whose primary key matches and does nothing if none exists, unlike
     * insertShop's REPLACE.
     */
    @Update
    suspend fun updateShop(shop: Shop)

    @Query("DELETE FROM shops WHERE id = :id")
    suspend fun deleteShop(id: String)
}
