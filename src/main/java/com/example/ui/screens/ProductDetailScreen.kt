package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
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
import com.example.data.model.Product
import com.example.data.model.ProductAvailability
import com.example.data.model.Shop
import com.example.data.repository.AdeliaRepository
import com.example.ui.components.Base64Image
import com.example.ui.theme.AdeliaBorderLight
import com.example.ui.theme.AdeliaError
import com.example.ui.theme.AdeliaSkyBlueBg
import com.example.ui.theme.AdeliaSkyBluePrimary
import com.example.ui.theme.AdeliaTextMuted
import com.example.ui.theme.AdeliaWarning
import com.example.ui.theme.AdeliaWhite
import kotlinx.coroutines.launch
import org.json.JSONArray

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProductDetailScreen(
    productId: String,
    repository: AdeliaRepository,
    onBackClick: () -> Unit,
    onChatSeller: (sellerId: String, sellerName: String, productId: String?, productTitle: String?) -> Unit,
    onShopClick: (String) -> Unit
) {
    val currentUser by repository.currentUser.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    var product by remember { mutableStateOf<Product?>(null) }
    var shop by remember { mutableStateOf<Shop?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var showContactDialog by remember { mutableStateOf(false) }
    var showReportDialog by remember { mutableStateOf(false) }

    // Each opening reads the product once through the repository, which counts one view.
    LaunchedEffect(productId) {
        val loaded = repository.getProductById(productId)
        product = loaded
        shop = loaded?.let { repository.getShopById(it.shopId) }
        isLoading = false
    }

    val images: List<String> = remember(product?.imagesJson) {
        runCatching {
            val array = JSONArray(product?.imagesJson ?: "[]")
            List(array.length()) { array.optString(it) }
        }.getOrDefault(emptyList())
    }
    val isOwnProduct = currentUser != null && currentUser?.id == product?.sellerId

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Détails du produit") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                },
                actions = {
                    if (product != null) {
                        TextButton(onClick = { showReportDialog = true }) {
                            Icon(Icons.Default.Flag, contentDescription = null, tint = AdeliaError, modifier = Modifier.size(18.dp))
                            Spacer(modifier = Modifier.width(4.dp))
                            Text("Signaler", color = AdeliaError)
                        }
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        val p = product
        if (isLoading) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AdeliaSkyBluePrimary)
            }
        } else if (p == null) {
            Box(modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp), contentAlignment = Alignment.Center) {
                Text("Produit introuvable.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
            ) {
                // Pictures, side by side, one screen wide each
                if (images.isEmpty()) {
                    Base64Image(data = null, contentDescription = p.title, modifier = Modifier.fillMaxWidth().height(260.dp))
                } else {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        items(images) { image ->
                            Base64Image(
                                data = image,
                                contentDescription = p.title,
                                modifier = Modifier.fillParentMaxWidth().height(260.dp)
                            )
                        }
                    }
                }

                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(p.title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text("${p.priceFc} FC", fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, color = AdeliaSkyBluePrimary)

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        val (availabilityLabel, availabilityColor) = when (p.availability) {
                            ProductAvailability.AVAILABLE -> "Disponible" to AdeliaSkyBluePrimary
                            ProductAvailability.RESERVED -> "Réservé" to AdeliaWarning
                            ProductAvailability.SOLD -> "Vendu" to AdeliaError
                        }
                        Surface(shape = RoundedCornerShape(8.dp), color = availabilityColor) {
                            Text(
                                availabilityLabel,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                color = AdeliaWhite,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                        Icon(Icons.Default.Visibility, contentDescription = null, modifier = Modifier.size(16.dp), tint = AdeliaTextMuted)
                        Spacer(modifier = Modifier.width(4.dp))
                        Text("${p.viewsCount} vues", fontSize = 13.sp, color = AdeliaTextMuted)
                    }

                    Text("Description", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(
                        p.description.ifBlank { "Aucune description." },
                        fontSize = 14.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    Text("Catégorie", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Text(
                        listOf(p.category, p.subcategory).filter { it.isNotBlank() }.joinToString(" › "),
                        fontSize = 14.sp
                    )

                    Text("Localisation", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.LocationOn, contentDescription = null, modifier = Modifier.size(18.dp), tint = AdeliaSkyBluePrimary)
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            listOf(p.neighborhood, p.commune, p.city, p.province).filter { it.isNotBlank() }.joinToString(", "),
                            fontSize = 14.sp
                        )
                    }

                    // The product's shop: tapping it opens the shop page
                    shop?.let { s ->
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onShopClick(s.id) },
                            shape = RoundedCornerShape(16.dp),
                            color = AdeliaSkyBlueBg,
                            border = BorderStroke(1.dp, AdeliaBorderLight)
                        ) {
                            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Base64Image(
                                    data = s.logoBase64,
                                    contentDescription = s.name,
                                    modifier = Modifier.size(48.dp).clip(CircleShape)
                                )
                                Spacer(modifier = Modifier.width(12.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(s.name, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                                    Text("Vendeur : ${s.sellerName}", fontSize = 12.sp, color = AdeliaTextMuted)
                                }
                                Text("Voir la boutique", fontSize = 12.sp, color = AdeliaSkyBluePrimary, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }

                    if (shop != null) {
                        Button(
                            onClick = { showContactDialog = true },
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = AdeliaSkyBluePrimary)
                        ) {
                            Icon(Icons.Default.Phone, contentDescription = null, tint = AdeliaWhite)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("Contacter le vendeur", color = AdeliaWhite, fontWeight = FontWeight.Bold)
                        }
                    }

                    // No chat with oneself about one's own product
                    if (!isOwnProduct) {
                        OutlinedButton(
                            onClick = {
                                if (currentUser == null) {
                                    scope.launch { showChatLoginHint(snackbarHostState) }
                                } else {
                                    onChatSeller(p.sellerId, shop?.sellerName ?: "Vendeur", p.id, p.title)
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("Discuter avec le vendeur")
                        }
                    }

                    Spacer(modifier = Modifier.height(16.dp))
                }
            }

            val s = shop
            if (showContactDialog && s != null) {
                SellerContactDialog(
                    shop = s,
                    productTitle = p.title,
                    canMessage = currentUser != null && !isOwnProduct,
                    messageDisabledReason = when {
                        currentUser == null -> "Connectez-vous pour discuter."
                        isOwnProduct -> "C'est votre propre annonce."
                        else -> null
                    },
                    onOpenChat = {
                        showContactDialog = false
                        onChatSeller(p.sellerId, s.sellerName, p.id, p.title)
                    },
                    onDismiss = { showContactDialog = false }
                )
            }

            if (showReportDialog) {
                ReportDialog(
                    repository = repository,
                    targetType = "PRODUCT",
                    targetId = p.id,
                    targetTitle = p.title,
                    onDismiss = { showReportDialog = false },
                    onResult = { message -> scope.launch { snackbarHostState.showSnackbar(message) } }
                )
            }
        }
    }
}
