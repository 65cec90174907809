/*
 * Defines the app's navigation destinations as route patterns, where braced placeholders are
 * argument slots and each nested createRoute fills them to build a concrete route.
 */
package com.example.ui.navigation

import android.net.Uri

/**
 * Routes de navigation.
 */
sealed class Screen(val route: String) {
    object Auth : Screen("auth")
    object Home : Screen("home")
    object Explore : Screen("explore?category={category}") {
        /**
         * The category is URI-encoded so spaces or "&" cannot split the query; the default gives
         * "explore?category=".
         */
        fun createRoute(category: String = "") = "explore?category=${Uri.encode(category)}"
    }
    object Profile : Screen("profile")
    object Messages : Screen("messages")
    object Chat : Screen("chat/{otherUserId}/{otherUserName}?productId={productId}&productTitle={productTitle}") {
        /**
         * Only the name and title are encoded. Null product values become empty parameters, e.g.
         * ("u1", "Ann") gives "chat/u1/Ann?productId=&productTitle=".
         */
        fun createRoute(
            otherUserId: String, 
            otherUserName: String, 
            productId: String? = null, 
            productTitle: String? = null
        ) = "chat/$otherUserId/${Uri.encode(otherUserName)}?productId=${productId ?: ""}&productTitle=${Uri.encode(productTitle ?: "")}"
    }
    object ProductDetail : Screen("product_detail/{productId}") {
        /**
         * The id is inserted into the path without encoding.
         */
        fun createRoute(productId: String) = "product_detail/$productId"
    }
    object PublishProduct : Screen("publish_product")
    object CreateShop : Screen("create_shop")
    object SellerDashboard : Screen("seller_dashboard")
    object ShopDetail : Screen("shop_detail/{shopId}") {
        fun createRoute(shopId: String) = "shop_detail/$shopId"
    }
    object Admin : Screen("admin")
}
