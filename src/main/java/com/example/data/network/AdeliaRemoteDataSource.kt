/*
 * Declares every backend call the data layer makes as a suspend function that returns Result, so
 * callers branch on Success or Error. Lookups that can find nothing wrap a nullable value:
 * Success(null) means not found, and Error means the call failed. FirebaseAdeliaRemoteDataSource
 * is the implementation the repository calls.
 */
package com.example.data.network

import com.example.data.model.Category
import com.example.data.model.Conversation
import com.example.data.model.CustomLocation
import com.example.data.model.Message
import com.example.data.model.Product
import com.example.data.model.Report
import com.example.data.model.ReportStatus
import com.example.data.model.Review
import com.example.data.model.Shop
import com.example.data.model.User
import com.example.data.repository.Result

// The backend operations the repository calls; FirebaseAdeliaRemoteDataSource implements them.
interface AdeliaRemoteDataSource {
    /**
     * Takes the plain password, while loginUser is given a hash and registerUser takes no password
     * at all.
     */
    suspend fun registerUserWithAuth(user: User, rawPassword: String): Result<User>
    suspend fun registerUser(user: User): Result<User>
    suspend fun loginUser(identifier: String, passwordHash: String): Result<User>
    suspend fun verifySession(userId: String, token: String): Result<User>
    suspend fun getUserProfile(userId: String): Result<User?>
    suspend fun updateUserProfile(user: User): Result<User>
    suspend fun createShop(shop: Shop): Result<Shop>
    suspend fun updateShop(shop: Shop): Result<Shop>
    suspend fun getShops(): Result<List<Shop>>
    suspend fun getShopById(shopId: String): Result<Shop?>
    suspend fun getShopBySellerId(sellerId: String): Result<Shop?>
    suspend fun publishProduct(product: Product): Result<Product>
    suspend fun updateProduct(product: Product): Result<Product>
    suspend fun getLatestProducts(limit: Int): Result<List<Product>>
    suspend fun getProductById(productId: String): Result<Product?>
    suspend fun getProductsForShop(shopId: String): Result<List<Product>>
    suspend fun deleteProduct(productId: String, sellerId: String): Result<Unit>
    suspend fun searchProducts(query: String, category: String, province: String, city: String): Result<List<Product>>
    /**
     * Follow, unfollow and the follow check all take the same buyer and shop pair, and the check
     * answers with a Boolean wrapped in Result.
     */
    suspend fun followShop(buyerId: String, shopId: String): Result<Unit>
    suspend fun unfollowShop(buyerId: String, shopId: String): Result<Unit>
    suspend fun isFollowingShop(buyerId: String, shopId: String): Result<Boolean>
    suspend fun getShopFollowersCount(shopId: String): Result<Int>
    suspend fun submitReview(review: Review): Result<Review>
    suspend fun getReviewsForShop(shopId: String): Result<List<Review>>
    suspend fun sendMessage(message: Message): Result<Message>
    suspend fun getMessagesForConversation(conversationId: String, minTimestamp: Long): Result<List<Message>>
    /**
     * Takes a list of ids, so several messages are marked in a single call.
     */
    suspend fun markMessagesRead(messageIds: List<String>): Result<Unit>
    suspend fun getUserConversations(userId: String): Result<List<Conversation>>
    suspend fun submitReport(report: Report): Result<Report>
    suspend fun getReports(): Result<List<Report>>
    /**
     * Changes only a report's status by id, while shops and products are updated by sending the
     * whole object.
     */
    suspend fun updateReportStatus(reportId: String, status: ReportStatus): Result<Unit>
    suspend fun getCategories(): Result<List<Category>>
    suspend fun getLocations(): Result<List<CustomLocation>>
    suspend fun addLocation(location: CustomLocation): Result<CustomLocation>
    /**
     * Takes the picture as a base64 string, which is the form compressUriToBase64 produces, and
     * yields a String on success.
     */
    suspend fun uploadImage(imageDataBase64: String): Result<String>
}
