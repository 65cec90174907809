/*
 * Room queries over the reviews table, each scoped to one shopId: a live newest-first list, a
 * replace-on-conflict insert, and the shop's average rating and review count.
 */
package com.example.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.example.data.model.Review
import kotlinx.coroutines.flow.Flow

@Dao
interface ReviewDao {
    @Query("SELECT * FROM reviews WHERE shopId = :shopId ORDER BY createdAt DESC")
    fun getReviewsForShopFlow(shopId: String): Flow<List<Review>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReview(review: Review)

    /**
     * SQL AVG over zero rows yields NULL, so a shop without reviews gets null here rather than 0.
     */
    @Query("SELECT AVG(rating) FROM reviews WHERE shopId = :shopId")
    suspend fun getAverageRating(shopId: String): Float?

    @Query("SELECT COUNT(*) FROM reviews WHERE shopId = :shopId")
    suspend fun getReviewsCount(shopId: String): Int
}
