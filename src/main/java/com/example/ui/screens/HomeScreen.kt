/*
 * Renders the marketplace home screen from data the repository exposes: network status, latest
 * products, active shops and categories are each collected as Compose state, and so is the
 * province and city filter the repository holds. The category filter and the dialog's visibility
 * are local state. Filtering happens here in memory: products must match category, province and
 * city, while shops match location only. The location dialog writes its choice back through
 * setLocationFilter. The repository's selectedProvince and selectedCity flows then emit, so the
 * filtered lists are rebuilt on the next recomposition. CategoryChip draws one selectable category
 * pill, choosing its icon from the category's iconName string.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Agriculture
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Chair
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Kitchen
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.Category
import com.example.data.repository.AdeliaRepository
import com.example.ui.components.AdeliaLogo
import com.example.ui.components.OfflineBanner
import com.example.ui.components.OfflineScreen
import com.example.ui.components.RdcLocationPickerDialog
import com.example.ui.theme.AdeliaBorderLight
import com.example.ui.theme.AdeliaSkyBlueBg
import com.example.ui.theme.AdeliaSkyBlueBorder
import com.example.ui.theme.AdeliaSkyBlueContainer
import com.example.ui.theme.AdeliaSkyBluePrimary
import com.example.ui.theme.AdeliaSkyBlueSecondary
import com.example.ui.theme.AdeliaTextMedium
import com.example.ui.theme.AdeliaTextMuted
import com.example.ui.theme.AdeliaTextSlate800
import com.example.ui.theme.AdeliaWarning
import com.example.ui.theme.AdeliaWhite

/**
 * Screen entry point; all navigation goes out through the callbacks, so the screen itself never
 * navigates. The caller's modifier is applied only to the online LazyColumn, not to the Scaffold
 * or the offline screen.
 */
@Composable
fun HomeScreen(
    repository: AdeliaRepository,
    onProductClick: (String) -> Unit,
    onShopClick: (String) -> Unit,
    onSearchClick: () -> Unit,
    onCategoryClick: (String) -> Unit,
    onPublishClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Collect online state
    val isOnline by repository.networkMonitor.isOnline.collectAsState()

    // Collect lists directly from Repository as Flows
    val latestProducts by remember { repository.getLatestProductsFlow() }.collectAsState(initial = emptyList())
    // Each Flow is created inside remember so one instance survives recompositions. Without it,
    // every recomposition would call the getter again, and collectAsState would restart on the new
    // instance and fall back to its initial emptyList. Until the first emission, the lists are
    // empty and the empty-state messages show.
    val activeShops by remember { repository.getActiveShopsFlow() }.collectAsState(initial = emptyList())
    val categories by remember { repository.getAllCategoriesFlow() }.collectAsState(initial = emptyList())

    // Location filter from the repository, local dialog and category filter states
    val selectedProvince by repository.selectedProvince.collectAsState()
    // Both values live in the repository as StateFlows, so the location filter outlasts this
    // screen. A blank string means "no filter" for that level everywhere below.
    val selectedCity by repository.selectedCity.collectAsState()
    // Plain remember, not rememberSaveable, so the dialog flag and category filter reset when the
    // screen leaves composition or the activity is recreated.
    var showLocationFilterDialog by remember { mutableStateOf(false) }
    // Null stands for the "Tout" chip, meaning no category filter; otherwise it holds a category
    // name.
    var selectedCategoryFilter by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // The Scaffold's content lambda receives padding for the top bar and FAB, and both body
    // branches must apply it or content slides under the header.
    Scaffold(
        topBar = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 3.dp
            ) {
                // statusBarsPadding pushes the header content below the system status bar while
                // the rounded Surface still paints behind it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 10.dp)
                ) {
                    // Top Action Header: Logo & status indicator
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AdeliaLogo(size = 40, showText = true)

                        // Connection pill: the dot colour and the label both switch on isOnline,
                        // so they always agree.
                        Surface(
                            shape = CircleShape,
                            color = AdeliaSkyBlueBg,
                            border = BorderStroke(1.dp, AdeliaSkyBlueBorder)
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(
                                    modifier = Modifier
                                        .size(8.dp)
                                        .clip(CircleShape)
                                        .background(if (isOnline) AdeliaSkyBluePrimary else AdeliaWarning)
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(
                                    if (isOnline) "Connecté" else "Hors-ligne",
                                    color = AdeliaSkyBlueSecondary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }

                    // Search call trigger
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onSearchClick() },
                        shape = RoundedCornerShape(16.dp),
                        color = AdeliaBorderLight
                    ) {
                        // This is a tappable Surface, not a text field; the whole bar only fires
                        // onSearchClick and takes no input here.
                        Row(
                            modifier = Modifier
                                .padding(horizontal = 16.dp, vertical = 13.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Icon(Icons.Default.Search, null, Modifier.size(16.dp), AdeliaTextMuted)
                            Text(
                                "Chercher un produit, une boutique...",
                                color = AdeliaTextMuted,
                                fontSize = 12.sp
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // Current location filter, opens the location picker on click
                    val filterLabel = when {
                        // Example: city "Goma" and province "Nord-Kivu" give "Goma, Nord-Kivu";
                        // only a province gives the province alone; both blank fall through to the
                        // default label.
                        selectedCity.isNotBlank() && selectedProvince.isNotBlank() -> "$selectedCity, $selectedProvince"
                        selectedCity.isNotBlank() -> selectedCity
                        selectedProvince.isNotBlank() -> selectedProvince
                        else -> "Toute la RDC"
                    }
                    // Tapping anywhere on this row, chevron included, opens the location picker
                    // dialog.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { showLocationFilterDialog = true }
                            .padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.LocationOn, null, Modifier.size(16.dp), AdeliaSkyBluePrimary)
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            filterLabel,
                            color = AdeliaTextMedium,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                        Spacer(modifier = Modifier.width(3.dp))
                        Icon(Icons.Default.KeyboardArrowDown, null, Modifier.size(16.dp), AdeliaTextMuted)
                        // The clear icon shows only while a location filter is set. Its own
                        // clickable consumes the tap, so clearing does not also open the dialog
                        // through the row's clickable.
                        if (selectedCity.isNotBlank() || selectedProvince.isNotBlank()) {
                            Spacer(modifier = Modifier.width(6.dp))
                            Icon(
                                Icons.Default.Close,
                                contentDescription = "Effacer filtre",
                                modifier = Modifier
                                    .size(14.dp)
                                    .clickable { repository.clearLocationFilter() },
                                tint = AdeliaSkyBlueSecondary
                            )
                        }
                    }

                    // The banner's sync action and the offline body's retry both call
                    // setSimulatedOffline(false) on the network monitor. When isOnline emits true,
                    // the banner and offline body are replaced on the next recomposition.
                    if (!isOnline) {
                        Spacer(modifier = Modifier.height(6.dp))
                        OfflineBanner(isOnline, onForceSync = { repository.networkMonitor.setSimulatedOffline(false) })
                    }
                }
            }
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Publier", fontWeight = FontWeight.Bold) },
                icon = { Icon(Icons.Default.Add, contentDescription = "Publier") },
                onClick = onPublishClick,
                shape = RoundedCornerShape(20.dp),
                containerColor = AdeliaSkyBluePrimary,
                contentColor = AdeliaWhite
            )
        }
    ) { padding ->
        if (!isOnline) {
            // While offline, the whole body is replaced, so the filtered lists below are neither
            // computed nor shown.
            OfflineScreen(
                onRetry = { repository.networkMonitor.setSimulatedOffline(false) },
                modifier = Modifier.padding(padding)
            )
        } else {
            // Filter lists locally
            val filteredProducts = remember(latestProducts, selectedProvince, selectedCity, selectedCategoryFilter) {
                // The result is recomputed only when one of the four keys changes. Example:
                // province "Kinshasa", city blank and no category let a product with province
                // "KINSHASA" through whatever its city, because the comparison ignores case.
                latestProducts.filter { p ->
                    val matchesCategory = selectedCategoryFilter == null || p.category.equals(selectedCategoryFilter, ignoreCase = true)
                    // The blank check comes first, so an unset filter matches every product,
                    // including ones with empty location fields.
                    val matchesProvince = selectedProvince.isBlank() || p.province.equals(selectedProvince, ignoreCase = true)
                    val matchesCity = selectedCity.isBlank() || p.city.equals(selectedCity, ignoreCase = true)
                    matchesCategory && matchesProvince && matchesCity
                }
            }
            // Shops are narrowed by province and city only; the category chips have no effect on
            // this list.
            val filteredShops = remember(activeShops, selectedProvince, selectedCity) {
                activeShops.filter { s ->
                    val matchesProvince = selectedProvince.isBlank() || s.province.equals(selectedProvince, ignoreCase = true)
                    val matchesCity = selectedCity.isBlank() || s.city.equals(selectedCity, ignoreCase = true)
                    matchesProvince && matchesCity
                }
            }

            // The 80dp bottom padding lets the last shop scroll clear of the extended Publier
            // button.
            LazyColumn(
                modifier = modifier
                    .fillMaxSize()
                    .padding(padding)
                    .background(MaterialTheme.colorScheme.background),
                contentPadding = PaddingValues(bottom = 80.dp)
            ) {
                // Categories selection strip
                item {
                    // Category strip: a fixed "Tout" chip followed by one chip per repository
                    // category. Its "Tout voir" link goes to search through onSearchClick.
                    Column(modifier = Modifier.padding(top = 14.dp)) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("Catégories", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = AdeliaTextSlate800)
                            Text(
                                "Tout voir",
                                color = AdeliaSkyBluePrimary,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.clickable { onSearchClick() }
                            )
                        }
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The "Tout" chip repeats CategoryChip's selected and unselected
                            // styling inline, since it has no Category object. Tapping it is the
                            // only way to clear the category filter.
                            item {
                                val isSelected = selectedCategoryFilter == null
                                Surface(
                                    modifier = Modifier.clickable { selectedCategoryFilter = null },
                                    shape = RoundedCornerShape(16.dp),
                                    color = if (isSelected) AdeliaSkyBluePrimary else MaterialTheme.colorScheme.surface,
                                    border = if (isSelected) null else BorderStroke(1.dp, AdeliaBorderLight),
                                    shadowElevation = if (isSelected) 3.dp else 1.dp
                                ) {
                                    Text(
                                        "Tout",
                                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 9.dp),
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = if (isSelected) AdeliaWhite else AdeliaTextMedium
                                    )
                                }
                            }

                            // Selection compares names exactly with ==, while products match the
                            // category ignoring case. Tapping an already selected chip sets the
                            // same name again, so chips never toggle off.
                            items(categories) { cat ->
                                val isSelected = selectedCategoryFilter == cat.name
                                CategoryChip(
                                    category = cat,
                                    isSelected = isSelected,
                                    onClick = {
                                        selectedCategoryFilter = cat.name
                                    }
                                )
                            }
                        }
                    }
                }

                // Recent Listings Section
                item {
                    Spacer(modifier = Modifier.height(16.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Dernières annonces", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = AdeliaTextSlate800)
                            Spacer(modifier = Modifier.width(6.dp))
                            // The badge counts products left after the location and category
                            // filters, not the total loaded.
                            Surface(shape = CircleShape, color = AdeliaSkyBlueContainer) {
                                Text(
                                    filteredProducts.size.toString(),
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                    color = AdeliaSkyBlueSecondary,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                        Text(
                            "Voir tout",
                            modifier = Modifier.clickable { onSearchClick() },
                            color = AdeliaSkyBluePrimary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Empty-state block. Its reset button appears only when a location filter is set,
                // and it clears location alone; a selected category stays in force.
                if (filteredProducts.isEmpty()) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(32.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Icon(Icons.Default.ShoppingBag, null, Modifier.size(48.dp), AdeliaTextMuted)
                                Spacer(modifier = Modifier.height(12.dp))
                                Text("Aucune annonce disponible dans cette sélection", color = AdeliaTextMedium, fontSize = 14.sp, textAlign = TextAlign.Center)
                                if (selectedCity.isNotBlank() || selectedProvince.isNotBlank()) {
                                    Spacer(modifier = Modifier.height(8.dp))
                                    TextButton(onClick = { repository.clearLocationFilter() }) {
                                        Text("Réinitialiser")
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Render products as a clean grid layout (2 columns)
                    items(filteredProducts.chunked(2)) { rowItems ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // The enclosing items call receives filteredProducts.chunked(2), so
                            // each LazyColumn row holds up to two cards. Example: 5 products give
                            // rows of 2, 2 and 1, and the last row has a single card. No item keys
                            // are given, so rows are identified by position.
                            rowItems.forEach { product ->
                                ProductCard(product, onClick = onProductClick)
                            }
                        }
                    }
                }

                // Popular shops section
                item {
                    // Shop section header; "Découvrir" also routes to search rather than to a shop
                    // list.
                    Spacer(modifier = Modifier.height(24.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Boutiques populaires", fontSize = 18.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onBackground)
                        Text(
                            "Découvrir",
                            modifier = Modifier.clickable { onSearchClick() },
                            color = AdeliaSkyBluePrimary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }

                // With no shops left after location filtering, a single plain message row stands
                // in for the list.
                if (filteredShops.isEmpty()) {
                    item {
                        Text("Aucune boutique", modifier = Modifier.padding(16.dp))
                    }
                } else {
                    // One ShopCard per shop; onShopClick is passed through unchanged, and the card
                    // decides what value it reports.
                    items(filteredShops) { shop ->
                        ShopCard(shop, onClick = onShopClick)
                    }
                }
            }
        }
    }

    // Location filter dialog
    if (showLocationFilterDialog) {
        // The dialog sits outside the Scaffold, so it overlays the screen in both the online and
        // offline branches. It opens on the repository's current province and city, with an empty
        // commune. On confirm, the commune is dropped and only province and city go to
        // setLocationFilter, which flows back through the collected state. Dismiss just hides the
        // dialog.
        RdcLocationPickerDialog(
            initialProvince = selectedProvince,
            initialCity = selectedCity,
            initialCommune = "",
            onDismiss = { showLocationFilterDialog = false },
            onConfirm = { prov, city, _ ->
                repository.setLocationFilter(prov, city)
                showLocationFilterDialog = false
            }
        )
    }
}

/**
 * Stateless chip: selection comes from the caller, and a tap only invokes onClick. Selected chips
 * fill with the primary colour and drop the border; unselected chips keep a light border and lower
 * elevation.
 */
@Composable
fun CategoryChip(
    category: Category,
    isSelected: Boolean = false,
    onClick: () -> Unit
) {
    val chipShape = RoundedCornerShape(16.dp)
    Surface(
        modifier = Modifier.clickable { onClick() },
        shape = chipShape,
        color = if (isSelected) AdeliaSkyBluePrimary else MaterialTheme.colorScheme.surface,
        border = if (isSelected) null else BorderStroke(1.dp, AdeliaBorderLight),
        shadowElevation = if (isSelected) 3.dp else 1.dp
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Exact, case-sensitive match on iconName. "Smartphone" maps to the PhoneAndroid icon,
            // and any unlisted or differently cased name falls back to the generic Category icon.
            val icon = when (category.iconName) {
                "Laptop" -> Icons.Default.Laptop
                "Checkroom" -> Icons.Default.Checkroom
                "MenuBook" -> Icons.Default.MenuBook
                "Apartment" -> Icons.Default.Apartment
                "SportsEsports" -> Icons.Default.SportsEsports
                "Agriculture" -> Icons.Default.Agriculture
                "SportsSoccer" -> Icons.Default.SportsSoccer
                "Tv" -> Icons.Default.Tv
                "Spa" -> Icons.Default.Spa
                "Home" -> Icons.Default.Home
                "Pets" -> Icons.Default.Pets
                "Work" -> Icons.Default.Work
                "Build" -> Icons.Default.Build
                "Chair" -> Icons.Default.Chair
                "Smartphone" -> Icons.Default.PhoneAndroid
                "Restaurant" -> Icons.Default.Restaurant
                "DirectionsCar" -> Icons.Default.DirectionsCar
                "Kitchen" -> Icons.Default.Kitchen
                else -> Icons.Default.Category
            }
            // The icon has no content description because the name text next to it carries the
            // meaning. Its tint switches to white on the filled selected background.
            Icon(
                icon,
                null,
                Modifier.size(15.dp),
                tint = if (isSelected) AdeliaWhite else AdeliaSkyBluePrimary
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                category.name,
                fontSize = 12.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.SemiBold,
                color = if (isSelected) AdeliaWhite else AdeliaTextMedium
            )
        }
    }
}
