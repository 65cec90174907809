/*
 * Declares follow relations keyed by buyer and shop: follow, unfollow, a membership check and a
 * per-shop count. The counts come from COUNT(*), so isFollowing returns 0 or 1 given the composite
 * key.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.Follower

@Dao
interface FollowerDao {
    /**
     * IGNORE together with the composite key turns a repeat follow into a no-op. Room then returns
     * -1 as the row id instead of a new one.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun followShop(follower: Follower): Long

    @Query("DELETE FROM followers WHERE buyerId = :buyerId AND shopId = :shopId")
    suspend fun unfollowShop(buyerId: String, shopId: String): Int

    @Query("SELECT COUNT(*) FROM followers WHERE buyerId = :buyerId AND shopId = :shopId")
    suspend fun isFollowing(buyerId: String, shopId: String): Int

    @Query("SELECT COUNT(*) FROM followers WHERE shopId = :shopId")
    suspend fun getFollowersCount(shopId: String): Int
}
