/*
 * Shows one shop's page: a header with cover, logo, address, counts and follow or chat buttons,
 * then the shop's products two per row, then its reviews, with a review dialog and a report dialog
 * on top. Products and reviews stream from repository flows keyed on shopId. The shop and the
 * follow flag are fetched into MutableStates whenever shopId or the signed-in user changes. Follow
 * and review actions run in a scope tied to this composition, and refusals or results are shown
 * through the Scaffold's snackbar.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.Shop
import com.example.data.model.UserRole
import com.example.data.repository.AdeliaRepository
import com.example.ui.components.Base64Image
import com.example.ui.theme.AdeliaSkyBluePrimary
import com.example.ui.theme.AdeliaStarGold
import com.example.ui.theme.AdeliaWhite

import kotlinx.coroutines.launch

/**
 * The opt-in is needed for TopAppBar. Navigation is left to the caller: onProductClick gets a
 * product id, and onChatSeller gets the seller's id and name, with null product fields when the
 * chat starts from the shop page.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShopDetailScreen(
    shopId: String,
    repository: AdeliaRepository,
    onBackClick: () -> Unit,
    onProductClick: (String) -> Unit,
    onChatSeller: (sellerId: String, sellerName: String, productId: String?, productTitle: String?) -> Unit
) {
    // currentUser is read as a plain value, so signing in or out recomposes the screen and,
    // through the LaunchedEffect key, reloads the shop and the follow flag.
    val currentUser = repository.currentUser.collectAsState().value
    // remember(shopId) keeps one flow per shop. Without it, each recomposition would build a new
    // flow and collectAsState would restart, briefly showing the empty initial list. Counts read 0
    // until the first emission arrives.
    val products by remember(shopId) { repository.getProductsForShopFlow(shopId) }.collectAsState(initial = emptyList())
    val reviews by remember(shopId) { repository.getReviewsForShopFlow(shopId) }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Passed as MutableStates to toggleShopFollow and submitReview, which write them back.
    val shopState = remember { mutableStateOf<Shop?>(null) }
    val isFollowing = remember { mutableStateOf(false) }
    val showReviewDialogState = remember { mutableStateOf(false) }
    // isLoading only ever goes from true to false. While shopState is null, it separates the
    // first-load spinner from the not-found message.
    var isLoading by remember { mutableStateOf(true) }
    var showReportDialog by remember { mutableStateOf(false) }

    // Logging in or out reruns this block, so isFollowing reflects the new account. isLoading
    // drops only after both calls return, so a null shop from then on means getShopById found
    // nothing.
    LaunchedEffect(shopId, currentUser) {
        shopState.value = repository.getShopById(shopId)
        isFollowing.value = repository.isFollowingShop(shopId)
        isLoading = false
    }

    // Copying the state into a local val lets the body below smart-cast it to non-null, which
    // shopState.value itself would not allow.
    val shop = shopState.value

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(shop?.name ?: "Boutique") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
                actions = {
                    if (shop != null) {
                        IconButton(onClick = { showReportDialog = true }) {
                            Icon(Icons.Default.Flag, contentDescription = "Signaler")
                        }
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        if (shop == null) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (isLoading) CircularProgressIndicator(color = AdeliaSkyBluePrimary)
                else Text("Boutique introuvable.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // A signed-out visitor has a null id, which never equals sellerId, so this is false
            // for them. When true, it hides Discuter and blocks rating one's own shop.
            val isOwnShop = currentUser?.id == shop.sellerId
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Cover, logo and shop details
                item {
                    Box {
                        Base64Image(shop.coverBase64, "Couverture", Modifier.fillMaxWidth().height(160.dp))
                        // offset moves the logo without changing its layout size. Against the
                        // 160dp cover it overhangs by 32dp (120 + 72 − 160), and the 40dp top
                        // padding of the details below clears that overhang.
                        Base64Image(
                            shop.logoBase64,
                            "Logo",
                            Modifier
                                .padding(start = 16.dp)
                                .offset(y = 120.dp)
                                .size(72.dp)
                                .clip(CircleShape)
                                .background(AdeliaWhite)
                        )
                    }
                    Column(modifier = Modifier.padding(start = 16.dp, top = 40.dp, end = 16.dp)) {
                        Text(shop.name, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                        if (shop.description.isNotBlank()) {
                            Spacer(Modifier.height(6.dp))
                            Text(shop.description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.LocationOn, null, Modifier.size(16.dp), tint = AdeliaSkyBluePrimary)
                            Spacer(Modifier.width(4.dp))
                            // Blank parts are dropped before joining. For example, an empty
                            // neighborhood, commune Gombe, city Kinshasa and an empty province
                            // give "Gombe, Kinshasa".
                            Text(
                                listOf(shop.neighborhood, shop.commune, shop.city, shop.province).filter { it.isNotBlank() }.joinToString(", "),
                                fontSize = 13.sp
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${shop.followersCount} abonnés", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.width(16.dp))
                            Icon(Icons.Default.Star, null, Modifier.size(16.dp), tint = AdeliaStarGold)
                            Spacer(Modifier.width(4.dp))
                            Text("%.1f".format(shop.ratingAverage), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.width(4.dp))
                            Text("(${shop.reviewsCount} avis)", fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Spacer(Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Shown to every visitor, including the owner and signed-out users.
                            // The button only launches toggleShopFollow, and its label follows
                            // isFollowing, which that call is handed.
                            Button(
                                onClick = {
                                    scope.launch { toggleShopFollow(repository, shop, snackbarHostState, isFollowing, shopState) }
                                },
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = AdeliaSkyBluePrimary)
                            ) {
                                Text(if (isFollowing.value) "Ne plus suivre" else "Suivre")
                            }
                            if (!isOwnShop) {
                                // A signed-out user gets a login hint instead of a chat. The null
                                // productId and productTitle mark a chat about the shop as a
                                // whole.
                                OutlinedButton(
                                    onClick = {
                                        if (currentUser == null) scope.launch { showChatLoginHint(snackbarHostState) }
                                        else onChatSeller(shop.sellerId, shop.sellerName, null, null)
                                    },
                                    shape = RoundedCornerShape(12.dp)
                                ) {
                                    Icon(Icons.AutoMirrored.Filled.Chat, null, Modifier.size(18.dp))
                                    Spacer(Modifier.width(6.dp))
                                    Text("Discuter")
                                }
                            }
                        }
                    }
                }

                // Products, two cards a row
                item {
                    Text(
                        "Produits (${products.size})",
                        modifier = Modifier.padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 6.dp),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                }
                if (products.isEmpty()) {
                    item { Text("Aucun produit pour le moment.", modifier = Modifier.padding(16.dp)) }
                } else {
                    // chunked(2) turns five products into [a,b], [c,d], [e]. The last row then
                    // holds a single card, which is why pair.size is checked below.
                    items(products.chunked(2)) { pair ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // pair[0] always exists, because chunked never yields an empty list.
                            // Each click object is built and invoked only when the card is tapped.
                            ProductCard(pair[0], onClick = { FirstProductClick(onProductClick, pair)() })
                            if (pair.size > 1) ProductCard(pair[1], onClick = { SecondProductClick(onProductClick, pair)() })
                        }
                    }
                }

                // Reviews
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Avis (${reviews.size})", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                        TextButton(onClick = {
                            // Refused here before the dialog opens: signed out, own shop, or not a buyer.
                            when {
                                // The null branch must come first so that currentUser.role below
                                // is smart-cast to non-null. The own-shop branch comes before the
                                // role check, so a seller on their own shop sees the own-shop
                                // message rather than the buyer-only one.
                                currentUser == null -> scope.launch { showBuyerLoginHint(snackbarHostState) }
                                isOwnShop -> scope.launch { showOwnShopRatingDenied(snackbarHostState) }
                                currentUser.role != UserRole.BUYER -> scope.launch { showBuyerOnlyRatingDenied(snackbarHostState) }
                                else -> showReviewDialogState.value = true
                            }
                        }) {
                            Text("Laisser un avis", color = AdeliaSkyBluePrimary, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
                if (reviews.isEmpty()) {
                    item { Text("Aucun avis pour le moment.", modifier = Modifier.padding(16.dp)) }
                } else {
                    items(reviews) { review ->
                        Card(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                            border = CardDefaults.outlinedCardBorder(false)
                        ) {
                            ReviewCardBody(review)
                        }
                    }
                }
                item { Spacer(Modifier.height(32.dp)) }
            }
        }
    }

    // Review dialog: stars 1 to 5 and a comment
    if (showReviewDialogState.value) {
        // These remember calls sit inside the if, so they are dropped whenever the dialog closes.
        // Each time it opens, it starts again at 5 stars and an empty comment.
        var rating by remember { mutableStateOf(5) }
        var comment by remember { mutableStateOf("") }
        // Back, an outside tap and Annuler all just set showReviewDialogState to false. Envoyer
        // launches submitReview with the current rating and comment, and the dialog stays open
        // until false is written to that state.
        AlertDialog(
            onDismissRequest = { showReviewDialogState.value = false },
            title = { Text("Évaluer la boutique", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Row {
                        for (star in 1..5) {
                            // Tapping star n sets rating to n and fills stars 1 to n; tapping the
                            // third shows three filled and two outlined. No tap can pick 0, so
                            // rating stays within 1 to 5.
                            IconButton(onClick = { rating = star }) {
                                Icon(
                                    if (star <= rating) Icons.Default.Star else Icons.Default.StarBorder,
                                    contentDescription = "$star étoiles",
                                    tint = AdeliaStarGold
                                )
                            }
                        }
                    }
                    OutlinedTextField(
                        value = comment,
                        onValueChange = { comment = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Commentaire") },
                        minLines = 3,
                        shape = RoundedCornerShape(12.dp)
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { submitReview(repository, rating, comment, snackbarHostState, shopState, showReviewDialogState) }
                }) {
                    Text("Envoyer")
                }
            },
            dismissButton = {
                TextButton(onClick = { showReviewDialogState.value = false }) {
                    Text("Annuler")
                }
            }
        )
    }

    // targetType SHOP and shop.id tell the dialog what is being reported. The result message goes
    // to a snackbar inside a coroutine, because showSnackbar suspends until the snackbar is
    // dismissed.
    if (showReportDialog && shop != null) {
        ReportDialog(
            repository = repository,
            targetType = "SHOP",
            targetId = shop.id,
            targetTitle = shop.name,
            onDismiss = { showReportDialog = false },
            onResult = { message -> scope.launch { snackbarHostState.showSnackbar(message) } }
        )
    }
}
