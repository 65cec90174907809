package com.example.data.network

import com.example.data.model.Conversation
import com.example.data.model.Message
import com.example.data.model.Product
import com.example.data.model.ProductAvailability
import com.example.data.model.Report
import com.example.data.model.ReportReason
import com.example.data.model.ReportStatus
import com.example.data.model.Review
import com.example.data.model.Shop
import com.example.data.model.ShopStatus
import com.google.firebase.firestore.DocumentSnapshot

// Firestore-backed data source. Turns Firestore documents into shop, product, review,
// conversation, message and report models, and holds the helpers that parse and build
// the JSON list of image URLs.
class FirebaseAdeliaRemoteDataSource : AdeliaRemoteDataSource {
    companion object {
        private const val FIELD_CREATED_AT = "createdAt"
        private const val FIELD_COUNTRY = "country"
        private const val FIELD_PROVINCE = "province"
        private const val FIELD_CITY = "city"

        private const val FIELD_SHOP_ID = "shopId"
        private const val FIELD_SELLER_ID = "sellerId"
        private const val FIELD_SHOP_NAME = "name"
        private const val FIELD_DESCRIPTION = "description"
        private const val FIELD_SELLER_NAME = "sellerName"
        private const val FIELD_SELLER_PHONE = "sellerPhone"
        private const val FIELD_SELLER_EMAIL = "sellerEmail"
        private const val FIELD_LOGO_URL = "logoUrl"
        private const val FIELD_COVER_URL = "coverUrl"
        private const val FIELD_COMMUNE = "commune"
        private const val FIELD_NEIGHBORHOOD = "neighborhood"
        private const val FIELD_STATUS = "status"
        private const val FIELD_FOLLOWERS_COUNT = "followersCount"
        private const val FIELD_RATING_AVERAGE = "ratingAverage"
        private const val FIELD_REVIEWS_COUNT = "reviewsCount"

        private const val FIELD_PRODUCT_ID = "productId"
        private const val FIELD_TITLE = "title"
        private const val FIELD_PRICE_FC = "priceFc"
        private const val FIELD_CATEGORY = "category"
        private const val FIELD_SUBCATEGORY = "subcategory"
        private const val FIELD_AVAILABILITY = "availability"
        private const val FIELD_IMAGES_JSON = "imagesJson"
        private const val FIELD_VIEWS_COUNT = "viewsCount"
        private const val FIELD_UPDATED_AT = "updatedAt"
        private const val FIELD_IS_DELETED = "isDeleted"

        private const val FIELD_BUYER_ID = "buyerId"

        private const val FIELD_CONVERSATION_ID = "conversationId"
        private const val FIELD_SENDER_ID = "senderId"
        private const val FIELD_SENDER_NAME = "senderName"
        private const val FIELD_RECEIVER_ID = "receiverId"
        private const val FIELD_CONTENT = "content"
        private const val FIELD_TIMESTAMP = "timestamp"
        private const val FIELD_IS_READ = "isRead"

        private const val FIELD_REPORTER_ID = "reporterId"
        private const val FIELD_REPORTER_NAME = "reporterName"
        private const val FIELD_TARGET_TYPE = "targetType"
        private const val FIELD_TARGET_ID = "targetId"
        private const val FIELD_TARGET_TITLE = "targetTitle"
        private const val FIELD_REASON = "reason"
        private const val FIELD_DETAILS = "details"
    }

    private fun docToShop(doc: DocumentSnapshot): Shop {
        val statusStr = doc.getString(FIELD_STATUS) ?: "ACTIVE"
        // A missing, unknown or differently cased status falls back to ACTIVE instead of throwing.
        // valueOf matches names exactly, so "active" also ends up as ACTIVE only through this
        // fallback.
        val status = try {
            ShopStatus.valueOf(statusStr)
        } catch (e: Exception) {
            ShopStatus.ACTIVE
        }
        // An "id" field stored in the document overrides the document key. Missing counts read as
        // 0, and Long.toInt keeps only the low 32 bits, so a count above Int.MAX_VALUE wraps. A
        // missing createdAt takes the current time, which changes on every read.
        return Shop(
            id = doc.getString("id") ?: doc.id,
            sellerId = doc.getString(FIELD_SELLER_ID) ?: "",
            name = doc.getString(FIELD_SHOP_NAME) ?: "",
            description = doc.getString(FIELD_DESCRIPTION) ?: "",
            sellerName = doc.getString(FIELD_SELLER_NAME) ?: "",
            sellerPhone = doc.getString(FIELD_SELLER_PHONE) ?: "",
            sellerEmail = doc.getString(FIELD_SELLER_EMAIL) ?: "",
            logoUrl = doc.getString(FIELD_LOGO_URL),
            coverUrl = doc.getString(FIELD_COVER_URL),
            country = doc.getString(FIELD_COUNTRY) ?: "RDC",
            province = doc.getString(FIELD_PROVINCE) ?: "",
            city = doc.getString(FIELD_CITY) ?: "",
            commune = doc.getString(FIELD_COMMUNE) ?: "",
            neighborhood = doc.getString(FIELD_NEIGHBORHOOD) ?: "",
            createdAt = doc.getLong(FIELD_CREATED_AT) ?: System.currentTimeMillis(),
            status = status,
            followersCount = (doc.getLong(FIELD_FOLLOWERS_COUNT) ?: 0L).toInt(),
            ratingAverage = (doc.getDouble(FIELD_RATING_AVERAGE) ?: 0.0).toFloat(),
            reviewsCount = (doc.getLong(FIELD_REVIEWS_COUNT) ?: 0L).toInt()
        )
    }

    private fun docToProduct(doc: DocumentSnapshot): Product {
        val availStr = doc.getString(FIELD_AVAILABILITY) ?: "AVAILABLE"
        // Same fallback rule as shop status: anything that is not a ProductAvailability name
        // becomes AVAILABLE.
        val avail = try {
            ProductAvailability.valueOf(availStr)
        } catch (e: Exception) {
            ProductAvailability.AVAILABLE
        }
        // A Firestore "images" array, when present, takes priority over the stored imagesJson
        // string. Non-string entries are dropped and the rest are re-encoded, so ["a", 3, "b"]
        // becomes "[\"a\",\"b\"]". The imagesJson field is read only when "images" is missing or
        // is not a list, and it defaults to "[]".
        val imagesList = doc.get("images") as? List<*>
        val imagesJson = if (imagesList != null) {
            val urls = imagesList.filterIsInstance<String>()
            buildImagesJson(urls)
        } else {
            doc.getString(FIELD_IMAGES_JSON) ?: "[]"
        }
        return Product(
            id = doc.getString("id") ?: doc.id,
            shopId = doc.getString(FIELD_SHOP_ID) ?: "",
            sellerId = doc.getString(FIELD_SELLER_ID) ?: "",
            title = doc.getString(FIELD_TITLE) ?: "",
            description = doc.getString(FIELD_DESCRIPTION) ?: "",
            priceFc = doc.getLong(FIELD_PRICE_FC) ?: 0L,
            category = doc.getString(FIELD_CATEGORY) ?: "",
            subcategory = doc.getString(FIELD_SUBCATEGORY) ?: "",
            province = doc.getString(FIELD_PROVINCE) ?: "",
            city = doc.getString(FIELD_CITY) ?: "",
            commune = doc.getString(FIELD_COMMUNE) ?: "",
            neighborhood = doc.getString(FIELD_NEIGHBORHOOD) ?: "",
            availability = avail,
            imagesJson = imagesJson,
            viewsCount = doc.getLong(FIELD_VIEWS_COUNT)?.toInt() ?: 0,
            createdAt = doc.getLong(FIELD_CREATED_AT) ?: System.currentTimeMillis(),
            updatedAt = doc.getLong(FIELD_UPDATED_AT) ?: System.currentTimeMillis(),
            isDeleted = doc.getBoolean(FIELD_IS_DELETED) ?: false
        )
    }

    /**
     * A missing rating reads as 5, not 0, so such a review counts as a top score in any average.
     */
    private fun docToReview(doc: DocumentSnapshot): Review {
        return Review(
            id = doc.getString("id") ?: doc.id,
            buyerId = doc.getString(FIELD_BUYER_ID) ?: "",
            buyerName = doc.getString("buyerName") ?: "",
            sellerId = doc.getString(FIELD_SELLER_ID) ?: "",
            shopId = doc.getString(FIELD_SHOP_ID) ?: "",
            rating = doc.getLong("rating")?.toInt() ?: 5,
            comment = doc.getString("comment") ?: "",
            createdAt = doc.getLong(FIELD_CREATED_AT) ?: System.currentTimeMillis()
        )
    }

    /**
     * lastTimestamp and createdAt fall back to the time of the read when absent. productId and
     * productTitle stay null rather than empty.
     */
    private fun docToConversation(doc: DocumentSnapshot): Conversation {
        return Conversation(
            id = doc.getString("id") ?: doc.id,
            buyerId = doc.getString(FIELD_BUYER_ID) ?: "",
            sellerId = doc.getString(FIELD_SELLER_ID) ?: "",
            productId = doc.getString(FIELD_PRODUCT_ID),
            productTitle = doc.getString("productTitle"),
            lastMessage = doc.getString("lastMessage") ?: "",
            lastTimestamp = doc.getLong("lastTimestamp") ?: System.currentTimeMillis(),
            createdAt = doc.getLong(FIELD_CREATED_AT) ?: System.currentTimeMillis()
        )
    }

    private fun docToMessage(doc: DocumentSnapshot): Message {
        return Message(
            id = doc.getString("id") ?: doc.id,
            conversationId = doc.getString(FIELD_CONVERSATION_ID) ?: "",
            senderId = doc.getString(FIELD_SENDER_ID) ?: "",
            senderName = doc.getString(FIELD_SENDER_NAME) ?: "",
            receiverId = doc.getString(FIELD_RECEIVER_ID) ?: "",
            receiverName = doc.getString("receiverName") ?: "",
            productId = doc.getString(FIELD_PRODUCT_ID),
            productTitle = doc.getString("productTitle"),
            content = doc.getString(FIELD_CONTENT) ?: "",
            timestamp = doc.getLong(FIELD_TIMESTAMP) ?: System.currentTimeMillis(),
            Long.MAX_VALUE,
            isRead = doc.getBoolean(FIELD_IS_READ) ?: false
        )
    }

    private fun docToReport(doc: DocumentSnapshot): Report {
        val reasonStr = doc.getString(FIELD_REASON) ?: "OTHER"
        // An unknown reason maps to OTHER and an unknown status maps to PENDING. targetType is
        // kept as a raw string with PRODUCT as its default, so it is never validated.
        val reason = try {
            ReportReason.valueOf(reasonStr)
        } catch (e: Exception) {
            ReportReason.OTHER
        }
        val statusStr = doc.getString(FIELD_STATUS) ?: "PENDING"
        val status = try {
            ReportStatus.valueOf(statusStr)
        } catch (e: Exception) {
            ReportStatus.PENDING
        }
        return Report(
            id = doc.getString("id") ?: doc.id,
            reporterId = doc.getString(FIELD_REPORTER_ID) ?: "",
            reporterName = doc.getString(FIELD_REPORTER_NAME) ?: "",
            targetType = doc.getString(FIELD_TARGET_TYPE) ?: "PRODUCT",
            targetId = doc.getString(FIELD_TARGET_ID) ?: "",
            targetTitle = doc.getString(FIELD_TARGET_TITLE) ?: "",
            reason = reason,
            details = doc.getString(FIELD_DETAILS) ?: "",
            status = status,
            createdAt = doc.getLong(FIELD_CREATED_AT) ?: System.currentTimeMillis()
        )
    }

    /**
     * Handles only a flat array of quoted strings. For example, " [\"a\", \"b\"] " gives [a, b],
     * while "[]", "[ ]" and any text not wrapped in brackets give an empty list. Every comma
     * splits and no escape is decoded, so a round trip through buildImagesJson holds only for URLs
     * without commas or double quotes.
     */
    private fun parseImagesJson(json: String): List<String> {
        val trimmed = json.trim()
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            val content = trimmed.removePrefix("[").removeSuffix("]").trim()
            if (content.isBlank()) return emptyList()
            // Blank pieces are dropped, so "[\"a\",,\"b\"]" still gives [a, b].
            return content.split(",").map { it.trim().removeSurrounding("\"") }.filter { it.isNotBlank() }
        }
        return emptyList()
    }

    /**
     * Wraps each URL in double quotes without escaping. For example, [a, b] gives "[\"a\",\"b\"]"
     * and an empty list gives "[]".
     */
    private fun buildImagesJson(urls: List<String>): String {
        return urls.joinToString(prefix = "[", postfix = "]", separator = ",") { "\"$it\"" }
    }
}
