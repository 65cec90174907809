/*
 * Builds the app's navigation shell: a Scaffold with a bottom bar for the root tabs, and a NavHost
 * that maps each Screen route to its screen composable. One remembered NavController drives
 * everything. Each screen gets lambdas that call navigate or popBackStack on it, so screens never
 * hold the controller themselves. The signed-in user comes from the repository's currentUser flow.
 * It gates the notification permission request, decides where the Publish action leads, and holds
 * back a chat opened from a notification until a user is present. Route arguments are read back
 * from each back stack entry and turned into the plain or nullable strings the screens take.
 */
package com.example.ui.navigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.data.model.UserRole
import com.example.data.push.NotificationNavigation
import com.example.data.repository.AdeliaRepository
import com.example.ui.components.RequestNotificationPermissionOnce
import com.example.ui.screens.AdminScreen
import com.example.ui.screens.AuthScreen
import com.example.ui.screens.ChatScreen
import com.example.ui.screens.CreateShopScreen
import com.example.ui.screens.ExploreScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.MessagesListScreen
import com.example.ui.screens.ProductDetailScreen
import com.example.ui.screens.ProfileScreen
import com.example.ui.screens.PublishProductScreen
import com.example.ui.screens.SellerDashboardScreen
import com.example.ui.screens.ShopDetailScreen
import com.example.ui.theme.AdeliaBorderLight
import com.example.ui.theme.AdeliaSkyBlueContainer
import com.example.ui.theme.AdeliaSkyBluePrimary
import com.example.ui.theme.AdeliaTextSlate400

/**
 * Root composable for the app. It is given a repository, which it passes to every screen
 * unchanged, and it creates all navigation state itself.
 */
@Composable
fun AdeliaApp(repository: AdeliaRepository) {
    // Remembered so the same controller survives recomposition. The bar, the notification effect
    // and every screen callback below depend on sharing this one instance.
    val navController = rememberNavController()
    // Read as state so a destination change recomposes this function, which keeps currentRoute,
    // the tab selection and the bar visibility in step with the back stack.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Null until the graph has set its first destination. A null route matches none of the tab
    // routes, so the bar stays hidden in that case.
    val currentRoute = navBackStackEntry?.destination?.route
    // A null value means nobody is signed in. The permission request, the pending chat handoff and
    // both Publish branches all test for this.
    val currentUser by repository.currentUser.collectAsState()

    // Demande de la permission des notifications une fois l'utilisateur connecté.
    if (currentUser != null) {
        // Called only while a user is present. If the user signs out, the composable leaves the
        // composition.
        RequestNotificationPermissionOnce()
    }

    // Une notification a ouvert le chat : on y navigue dès que le profil est chargé.
    val pendingChat by NotificationNavigation.pending.collectAsState()
    // Keyed on both the pending chat and the user id, so the effect runs again when a notification
    // arrives and when a sign-in finishes. For example, a tap received while signed out waits
    // until the id turns non-null.
    LaunchedEffect(pendingChat, currentUser?.id) {
        // Copied into a local so the null check smart-casts. A delegated property cannot be
        // smart-cast.
        val p = pendingChat
        if (p != null && currentUser != null) {
            // Navigates with no popUpTo or single-top options, so the chat is pushed on top of
            // whatever screen is showing, and Back returns to that screen.
            navController.navigate(
                Screen.Chat.createRoute(
                    otherUserId = p.otherUserId,
                    otherUserName = p.otherUserName,
                    productId = p.productId,
                    productTitle = p.productTitle,
                ),
            )
            // Cleared only after navigating. The cleared value changes an effect key, and the
            // restarted effect then sees null and does nothing. Without this step, a later change
            // of user id would open the same chat again.
            NotificationNavigation.pending.value = null
        }
    }

    // Navigation bar only on root tabs
    val showBottomBar = currentRoute in listOf(
        Screen.Home.route,
        Screen.Explore.route,
        Screen.Profile.route
    )

    // The bottom bar shows only when the current route is one of the three root tabs.
    // destination.route holds the registered route pattern, not the filled-in path.
    Scaffold(
        bottomBar = {
            if (showBottomBar) {
                // Stacks a one-pixel-high divider above the bar, so the two read as one bottom
                // block.
                Column {
                    HorizontalDivider(thickness = 1.dp, color = AdeliaBorderLight)
                    // Tonal elevation is zero, so the bar keeps the plain surface colour, and the
                    // divider alone separates it from the content.
                    NavigationBar(
                        containerColor = MaterialTheme.colorScheme.surface,
                        tonalElevation = 0.dp
                    ) {
                        // Built once for the bar and shared by all four items, so the selected and
                        // unselected colours stay the same across tabs.
                        val navItemColors = NavigationBarItemDefaults.colors(
                            selectedIconColor = AdeliaSkyBluePrimary,
                            selectedTextColor = AdeliaSkyBluePrimary,
                            indicatorColor = AdeliaSkyBlueContainer.copy(alpha = 0.7f),
                            unselectedIconColor = AdeliaTextSlate400,
                            unselectedTextColor = AdeliaTextSlate400
                        )

                        // Home
                        NavigationBarItem(
                            selected = currentRoute == Screen.Home.route,
                            onClick = {
                                navController.navigate(Screen.Home.route) {
                                    // Pops everything above Home and saves that state, so
                                    // switching tabs does not grow the back stack, and the tab
                                    // left behind can be restored later.
                                    popUpTo(Screen.Home.route) { saveState = true }
                                    // Stops a second Home entry being pushed when the Home tab is
                                    // tapped while already on Home.
                                    launchSingleTop = true
                                    // Restores any state saved for this destination by an earlier
                                    // popUpTo with saveState, so a tab reopens where it was left.
                                    restoreState = true
                                }
                            },
                            icon = { Icon(Icons.Default.Home, contentDescription = "Accueil") },
                            label = { Text("Accueil", fontWeight = if (currentRoute == Screen.Home.route) FontWeight.Bold else FontWeight.Medium) },
                            colors = navItemColors
                        )

                        // Explore
                        NavigationBarItem(
                            selected = currentRoute?.startsWith("explore") == true,
                            onClick = {
                                navController.navigate(Screen.Explore.createRoute()) {
                                    // Uses the same three options as Home, so Explore behaves as a
                                    // tab. Note that selection here is a prefix match on
                                    // "explore", while bar visibility compares exactly against
                                    // Screen.Explore.route.
                                    popUpTo(Screen.Home.route) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(Icons.Default.Search, contentDescription = "Explorer") },
                            label = { Text("Explorer", fontWeight = if (currentRoute?.startsWith("explore") == true) FontWeight.Bold else FontWeight.Medium) },
                            colors = navItemColors
                        )

                        // Publish
                        NavigationBarItem(
                            selected = false,
                            onClick = {
                                val user = currentUser
                                if (user == null) {
                                    // Publish is an action, not a tab: its item is never selected,
                                    // and it pushes a screen with no stack options. Signed-out
                                    // users are sent to Auth first.
                                    navController.navigate(Screen.Auth.route)
                                } else if (user.role == UserRole.SELLER || user.role == UserRole.ADMIN) {
                                    // Users with the SELLER or ADMIN role go straight to the
                                    // product form.
                                    navController.navigate(Screen.PublishProduct.route)
                                } else {
                                    // Any other signed-in role is sent to create a shop instead.
                                    navController.navigate(Screen.CreateShop.route)
                                }
                            },
                            icon = { Icon(Icons.Default.Add, contentDescription = "Publier") },
                            label = { Text("Publier", fontWeight = FontWeight.ExtraBold) },
                            colors = navItemColors
                        )

                        // Profile
                        NavigationBarItem(
                            selected = currentRoute == Screen.Profile.route,
                            onClick = {
                                navController.navigate(Screen.Profile.route) {
                                    // Uses the same tab options as Home and Explore, so Profile's
                                    // state is saved and restored in the same way.
                                    popUpTo(Screen.Home.route) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(Icons.Default.Person, contentDescription = "Profil") },
                            label = { Text("Profil", fontWeight = if (currentRoute == Screen.Profile.route) FontWeight.Bold else FontWeight.Medium) },
                            colors = navItemColors
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        NavHost(
            navController = navController,
            startDestination = Screen.Home.route,
            modifier = Modifier.padding(innerPadding)
        ) {
            // Screen: Home
            composable(route = Screen.Home.route) {
                // Home only reports clicks. Each lambda turns an id or a category name into a
                // route through the matching createRoute helper.
                HomeScreen(
                    repository = repository,
                    onProductClick = { productId ->
                        navController.navigate(Screen.ProductDetail.createRoute(productId))
                    },
                    onShopClick = { shopId ->
                        navController.navigate(Screen.ShopDetail.createRoute(shopId))
                    },
                    onSearchClick = {
                        navController.navigate(Screen.Explore.createRoute())
                    },
                    onCategoryClick = { categoryName ->
                        navController.navigate(Screen.Explore.createRoute(categoryName))
                    },
                    onPublishClick = {
                        val user = currentUser
                        if (user == null) {
                            // Repeats the Publish routing from the bottom bar: signed out goes to
                            // Auth, SELLER or ADMIN goes to PublishProduct, and anything else goes
                            // to CreateShop. The two copies must be changed together.
                            navController.navigate(Screen.Auth.route)
                        } else if (user.role == UserRole.SELLER || user.role == UserRole.ADMIN) {
                            navController.navigate(Screen.PublishProduct.route)
                        } else {
                            navController.navigate(Screen.CreateShop.route)
                        }
                    },
                )
            }

            // Screen: Explore
            composable(
                route = Screen.Explore.route,
                arguments = listOf(navArgument("category") { type = NavType.StringType; defaultValue = "" })
            ) { backStackEntry ->
                val category = backStackEntry.arguments?.getString("category") ?: ""
                // The category is the empty string when Explore was opened through createRoute()
                // with no category, because of the declared default, and also when arguments are
                // absent. The screen receives that empty string as its initial filter.
                ExploreScreen(
                    repository = repository,
                    initialCategory = category,
                    onProductClick = { productId ->
                        navController.navigate(Screen.ProductDetail.createRoute(productId))
                    },
                    onShopClick = { shopId ->
                        navController.navigate(Screen.ShopDetail.createRoute(shopId))
                    },
                )
            }

            // Screen: Messages list
            composable(route = Screen.Messages.route) {
                // Each conversation row supplies all four chat values. Screen.Chat.createRoute
                // builds the route from them.
                MessagesListScreen(
                    repository = repository,
                    onChatClick = { otherUserId, otherUserName, productId, productTitle ->
                        navController.navigate(
                            Screen.Chat.createRoute(
                                otherUserId = otherUserId,
                                otherUserName = otherUserName,
                                productId = productId,
                                productTitle = productTitle
                            )
                        )
                    },
                )
            }

            // Screen: Profile
            composable(route = Screen.Profile.route) {
                // Profile decides which of these destinations to offer. The lambdas here only push
                // the matching route, with no stack options.
                ProfileScreen(
                    repository = repository,
                    onNavigateToLogin = {
                        navController.navigate(Screen.Auth.route)
                    },
                    onNavigateToSellerDashboard = {
                        navController.navigate(Screen.SellerDashboard.route)
                    },
                    onNavigateToCreateShop = {
                        navController.navigate(Screen.CreateShop.route)
                    },
                    onNavigateToAdmin = {
                        navController.navigate(Screen.Admin.route)
                    },
                    onMessagesClick = { navController.navigate(Screen.Messages.route) },
                )
            }

            // Screen: Product Details
            composable(
                route = Screen.ProductDetail.route,
                arguments = listOf(navArgument("productId") { type = NavType.StringType })
            ) { backStackEntry ->
                val productId = backStackEntry.arguments?.getString("productId") ?: ""
                // productId has no default, so a route built without it would not match this
                // destination. The ?: "" only covers a null arguments bundle.
                ProductDetailScreen(
                    productId = productId,
                    repository = repository,
                    onBackClick = { navController.popBackStack() },
                    onChatSeller = { sellerId, sellerName, pId, pTitle ->
                        navController.navigate(
                            Screen.Chat.createRoute(
                                otherUserId = sellerId,
                                otherUserName = sellerName,
                                productId = pId,
                                productTitle = pTitle
                            )
                        )
                    },
                    onShopClick = { shopId ->
                        navController.navigate(Screen.ShopDetail.createRoute(shopId))
                    },
                )
            }

            // Screen: Shop Details
            composable(
                route = Screen.ShopDetail.route,
                arguments = listOf(navArgument("shopId") { type = NavType.StringType })
            ) { backStackEntry ->
                val shopId = backStackEntry.arguments?.getString("shopId") ?: ""
                // Works like product detail: it is keyed by shopId, falls back to "" only if the
                // arguments bundle is null, and opens chats with the seller and product passed up
                // by the screen.
                ShopDetailScreen(
                    shopId = shopId,
                    repository = repository,
                    onBackClick = { navController.popBackStack() },
                    onProductClick = { productId ->
                        navController.navigate(Screen.ProductDetail.createRoute(productId))
                    },
                    onChatSeller = { sellerId, sellerName, pId, pTitle ->
                        navController.navigate(
                            Screen.Chat.createRoute(
                                otherUserId = sellerId,
                                otherUserName = sellerName,
                                productId = pId,
                                productTitle = pTitle
                            )
                        )
                    },
                )
            }

            // Screen: Publish Product
            composable(route = Screen.PublishProduct.route) {
                // After publishing, the form is popped before the detail screen is pushed, so Back
                // from the new product skips the finished form.
                PublishProductScreen(
                    repository = repository,
                    onBackClick = { navController.popBackStack() },
                    onProductPublished = { productId ->
                        navController.popBackStack()
                        navController.navigate(Screen.ProductDetail.createRoute(productId))
                    },
                    onCreateShopClick = {
                        navController.navigate(Screen.CreateShop.route)
                    },
                )
            }

            // Screen: Create Shop
            composable(route = Screen.CreateShop.route) {
                // Uses the same pop-then-navigate order as publishing, so Back from the new shop's
                // page returns to the screen that opened the creation form.
                CreateShopScreen(
                    repository = repository,
                    onBackClick = { navController.popBackStack() },
                    onShopCreated = { shopId ->
                        navController.popBackStack()
                        navController.navigate(Screen.ShopDetail.createRoute(shopId))
                    },
                )
            }

            // Screen: Seller Dashboard
            composable(route = Screen.SellerDashboard.route) {
                // The dashboard only pushes routes. Its publish and create-shop actions skip the
                // role check, because they lead directly to those forms.
                SellerDashboardScreen(
                    repository = repository,
                    onBackClick = { navController.popBackStack() },
                    onPublishClick = {
                        navController.navigate(Screen.PublishProduct.route)
                    },
                    onProductClick = { productId ->
                        navController.navigate(Screen.ProductDetail.createRoute(productId))
                    },
                    onShopClick = { shopId ->
                        navController.navigate(Screen.ShopDetail.createRoute(shopId))
                    },
                    onCreateShopClick = {
                        navController.navigate(Screen.CreateShop.route)
                    },
                )
            }

            // Screen: Chat
            composable(
                route = Screen.Chat.route,
                arguments = listOf(
                    navArgument("otherUserId") { type = NavType.StringType },
                    navArgument("otherUserName") { type = NavType.StringType },
                    navArgument("productId") { type = NavType.StringType; defaultValue = "" },
                    navArgument("productTitle") { type = NavType.StringType; defaultValue = "" }
                )
            ) { backStackEntry ->
                val otherUserId = backStackEntry.arguments?.getString("otherUserId") ?: ""
                // The user id and name have no defaults, so these fallbacks only apply if the
                // arguments bundle is null.
                val otherUserName = backStackEntry.arguments?.getString("otherUserName") ?: ""
                // productId and productTitle default to "", so a chat started without a product
                // still matches the route.
                val productIdRaw = backStackEntry.arguments?.getString("productId")
                // A blank id becomes null, so the chat screen sees "no product" rather than an
                // empty id. For example, the default "" becomes null, and so does a value of only
                // spaces.
                val productId = if (productIdRaw.isNullOrBlank()) null else productIdRaw
                // The title goes through the same blank-to-null mapping as the product id, so each
                // is null or non-blank.
                val productTitleRaw = backStackEntry.arguments?.getString("productTitle")
                val productTitle = if (productTitleRaw.isNullOrBlank()) null else productTitleRaw

                // Receives non-null user values and nullable product values, as normalised above.
                ChatScreen(
                    otherUserId = otherUserId,
                    otherUserName = otherUserName,
                    productId = productId,
                    productTitle = productTitle,
                    repository = repository,
                    onBackClick = { navController.popBackStack() },
                )
            }

            // Screen: Auth
            composable(route = Screen.Auth.route) {
                // Both success and Back simply pop, returning to whichever screen sent the user
                // here. After a sign-in, the currentUser flow updates, so the permission request
                // and any pending chat start from there.
                AuthScreen(
                    repository = repository,
                    onAuthSuccess = {
                        navController.popBackStack()
                    },
                    onBackClick = {
                        navController.popBackStack()
                    },
                )
            }

            // Screen: Admin
            composable(route = Screen.Admin.route) {
                // Admin has only a Back action, which pops to the screen that opened it, Profile
                // in this graph.
                AdminScreen(
                    repository = repository,
                    onBackClick = { navController.popBackStack() },
                )
            }
        }
    }
}
