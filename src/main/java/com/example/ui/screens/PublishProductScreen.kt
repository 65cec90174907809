/*
 * Renders the product-publishing screen, reading the current user, the user's shop, the category
 * list and the data-saver flag from the repository as Compose state. With no current user, or a
 * role other than SELLER or ADMIN, it shows a seller-required notice. Sellers and admins without a
 * shop see a prompt that hands off to onCreateShopClick. Otherwise a scrolling form keeps each
 * field in remembered state, prefills the location from the shop and derives subcategories from
 * the chosen category. The publish button validates the fields, then runs submitProduct in a
 * coroutine with the current values and the shared submitting flag.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.UserRole
import com.example.data.repository.AdeliaRepository
import com.example.ui.components.MultiImagePickerComponent
import com.example.ui.components.RdcLocationSelector
import com.example.ui.theme.AdeliaSkyBluePrimary
import com.example.ui.theme.AdeliaWhite

import kotlinx.coroutines.launch

/**
 * The opt-in covers the experimental Material 3 APIs used below, such as the exposed dropdown
 * menus. The caller's modifier is applied only to the form column, not to either notice, and
 * onProductPublished receives the id that submitProduct reports for the new product.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublishProductScreen(
    repository: AdeliaRepository,
    onBackClick: () -> Unit,
    onProductPublished: (String) -> Unit,
    onCreateShopClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // collectAsState() without an initial value needs a StateFlow, so the user is available on the
    // first frame; a null user falls through to the seller-required notice.
    val currentUser = repository.currentUser.collectAsState().value
    // Keying remember on the user id builds a new shop flow when the signed-in user changes. Until
    // that flow emits, the initial null makes the screen show the "Boutique requise" prompt, even
    // for a user who already has a shop.
    val myShop = remember(currentUser?.id) { repository.getMyShopFlow() }.collectAsState(initial = null).value
    // The category flow is obtained once and kept for the life of this composition. The list
    // starts empty, so the category menu has no items until the first emission.
    val categories = remember { repository.getAllCategoriesFlow() }.collectAsState(initial = emptyList()).value
    // The data-saver flag is passed straight to the image picker and not used anywhere else here.
    val isDataSaver = repository.isDataSaverEnabled.collectAsState().value
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Every form field is plain remembered state that lives only while this composable stays in
    // the composition.
    var productName by remember { mutableStateOf("") }
    var productDescription by remember { mutableStateOf("") }
    var priceFcText by remember { mutableStateOf("") }
    var selectedCategoryName by remember { mutableStateOf("") }
    var selectedSubcategoryName by remember { mutableStateOf("") }
    var selectedProvince by remember { mutableStateOf("") }
    var selectedCity by remember { mutableStateOf("") }
    var selectedCommune by remember { mutableStateOf("") }
    var neighborhoodText by remember { mutableStateOf("") }

    // Prefill empty location fields from the shop's address
    LaunchedEffect(myShop) {
        // The effect reruns whenever the shop value changes, but it fills only blank fields. For
        // example, if the user has already picked a province and the shop then emits, the province
        // stays as chosen while an empty city and commune are taken from the shop.
        myShop?.let { shop ->
            if (selectedProvince.isBlank()) selectedProvince = shop.province
            if (selectedCity.isBlank()) selectedCity = shop.city
            if (selectedCommune.isBlank()) selectedCommune = shop.commune
        }
    }

    // Holds the picked images as strings, up to the picker's limit of 5.
    var imagesBase64 by remember { mutableStateOf(emptyList<String>()) }
    // The MutableState object itself is kept so that it can be handed to submitProduct, which can
    // clear it. isSubmitting below delegates to this same object, so a write from either side
    // re-enables the button.
    val isSubmittingState = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingState

    // Each dropdown has its own expanded flag, toggled by its menu box and cleared on dismiss or
    // selection.
    var categoryDropdownExpanded by remember { mutableStateOf(false) }
    var subcategoryDropdownExpanded by remember { mutableStateOf(false) }

    // Resolves the category by name and takes the first match. It is null while no name is
    // selected or if the list lacks that name, which leaves subcategories empty.
    val currentCategoryObj = remember(selectedCategoryName, categories) {
        categories.find { it.name == selectedCategoryName }
    }
    // Parses the category's subcategoriesJson by hand instead of with a JSON library. Only a
    // string that starts with "[" and contains a double quote is split; anything else, including
    // "[]" or a null category, gives an empty list.
    val subcategories: List<String> = remember(currentCategoryObj) {
        try {
            val subJson = currentCategoryObj?.subcategoriesJson ?: "[]"
            if (subJson.startsWith("[") && subJson.contains("\"")) {
                // For example, ["Phones", "Laptops"] loses its brackets, splits on commas into
                // "Phones" and  "Laptops", and after trimming and removing the surrounding quotes
                // becomes Phones and Laptops.
                subJson.removePrefix("[").removeSuffix("]").split(",").map { it.trim().removeSurrounding("\"") }
            } else emptyList()
        } catch (e: Exception) { emptyList() }
    }

    // The Scaffold hosts the snackbars that report validation and submit errors, and every branch
    // applies its content padding.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Publier un produit") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        // The back arrow only calls onBackClick; it neither clears the form nor
                        // cancels a submit in progress.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        if (currentUser != null && (currentUser.role == UserRole.SELLER || currentUser.role == UserRole.ADMIN)) {
            // Reached only by sellers and admins. A null shop, including the moment before the
            // shop flow first emits, shows the create-shop prompt instead of the form.
            if (myShop == null) {
                // Not authorized to post a product if shop does not exist!
                Box(modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp), contentAlignment = Alignment.Center) {
                    // A centred icon, title, explanation and action button, with spacers setting
                    // the vertical rhythm.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.Store, contentDescription = null, modifier = Modifier.size(64.dp), tint = AdeliaSkyBluePrimary)
                        Spacer(modifier = Modifier.height(16.dp))
                        Text("Boutique requise", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(8.dp))
                        Text("Avant de publier votre premier produit, vous devez créer l'identité de votre boutique.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                        Spacer(modifier = Modifier.height(24.dp))
                        // The button only calls onCreateShopClick; the prompt goes away once the
                        // shop flow emits a shop.
                        Button(
                            onClick = onCreateShopClick,
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = AdeliaSkyBluePrimary)
                        ) {
                            Text("Créer ma boutique")
                        }
                    }
                }
            } else {
                // The Scaffold padding comes before verticalScroll so the bars' insets stay fixed.
                // The 16.dp padding comes after it, so that spacing scrolls with the content.
                Column(
                    modifier = modifier
                        .fillMaxSize()
                        .padding(padding)
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // 1. Photos multi-capture selector
                    MultiImagePickerComponent(
                        images = imagesBase64,
                        onImagesChanged = { imagesBase64 = it },
                        isDataSaver = isDataSaver,
                        limit = 5
                    )

                    // 2. Product Title input
                    OutlinedTextField(
                        value = productName,
                        onValueChange = { productName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Titre du produit") },
                        placeholder = { Text("Nom de l'article") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )

                    // 3. Price in Congolese Francs (FC)
                    OutlinedTextField(
                        value = priceFcText,
                        onValueChange = {
                            if (it.all { c -> c.isDigit() }) {
                                // The whole new value is rejected if any character is not a digit.
                                // Pasting "1 000" therefore leaves the previous text unchanged,
                                // while clearing the field works because an empty string passes
                                // all.
                                priceFcText = it
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Prix") },
                        placeholder = { Text("0") },
                        suffix = { Text("FC") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )

                    // 4. Category Selector
                    ExposedDropdownMenuBox(
                        expanded = categoryDropdownExpanded,
                        onExpandedChange = { categoryDropdownExpanded = it }
                    ) {
                        // Read-only with a no-op onValueChange, so the category can change only
                        // through the menu; menuAnchor ties the menu's position to this field.
                        OutlinedTextField(
                            value = selectedCategoryName,
                            onValueChange = {},
                            modifier = Modifier.fillMaxWidth().menuAnchor(),
                            readOnly = true,
                            label = { Text("Catégorie") },
                            placeholder = { Text("Choisir une catégorie") },
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = categoryDropdownExpanded) },
                            shape = RoundedCornerShape(12.dp)
                        )
                        // The menu is the one from the box's scope and reads the same expanded
                        // flag as the trailing icon.
                        ExposedDropdownMenu(
                            expanded = categoryDropdownExpanded,
                            onDismissRequest = { categoryDropdownExpanded = false }
                        ) {
                            // Choosing a category clears the subcategory, because the old
                            // subcategory name may not exist in the new category's list.
                            categories.forEach { cat ->
                                DropdownMenuItem(
                                    text = { Text(cat.name) },
                                    onClick = {
                                        selectedCategoryName = cat.name
                                        selectedSubcategoryName = "" // Reset
                                        categoryDropdownExpanded = false
                                    }
                                )
                            }
                        }
                    }

                    // 5. Subcategory selector
                    if (subcategories.isNotEmpty()) {
                        // The subcategory selector appears only when the parsed list is non-empty.
                        // A subcategory is never required to publish, so it may stay blank.
                        ExposedDropdownMenuBox(
                            expanded = subcategoryDropdownExpanded,
                            onExpandedChange = { subcategoryDropdownExpanded = it }
                        ) {
                            // Like the category field, this one is read-only and anchors its menu.
                            OutlinedTextField(
                                value = selectedSubcategoryName,
                                onValueChange = {},
                                modifier = Modifier.fillMaxWidth().menuAnchor(),
                                readOnly = true,
                                label = { Text("Sous-catégorie") },
                                placeholder = { Text("Choisir une sous-catégorie") },
                                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = subcategoryDropdownExpanded) },
                                shape = RoundedCornerShape(12.dp)
                            )
                            ExposedDropdownMenu(
                                expanded = subcategoryDropdownExpanded,
                                onDismissRequest = { subcategoryDropdownExpanded = false }
                            ) {
                                // Each parsed name becomes one menu item, in the order it appears
                                // in the JSON string.
                                subcategories.forEach { sub ->
                                    DropdownMenuItem(
                                        text = { Text(sub) },
                                        onClick = {
                                            selectedSubcategoryName = sub
                                            subcategoryDropdownExpanded = false
                                        }
                                    )
                                }
                            }
                        }
                    }

                    // 6. Description
                    OutlinedTextField(
                        value = productDescription,
                        onValueChange = { productDescription = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Description") },
                        placeholder = { Text("Décrivez votre produit") },
                        singleLine = false,
                        minLines = 4,
                        shape = RoundedCornerShape(12.dp)
                    )

                    // 7. Congo address (Province, City, Commune)
                    Text("Localisation du produit en RDC :", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // The selector reports province, city and commune together, and all three are
                    // overwritten at once, including any values prefilled from the shop.
                    RdcLocationSelector(
                        selectedProvince = selectedProvince,
                        selectedCity = selectedCity,
                        selectedCommune = selectedCommune,
                        onLocationSelected = { prov, city, comm ->
                            selectedProvince = prov
                            selectedCity = city
                            selectedCommune = comm
                        }
                    )

                    // The neighbourhood is free text and is not checked before publishing.
                    OutlinedTextField(
                        value = neighborhoodText,
                        onValueChange = { neighborhoodText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Quartier") },
                        placeholder = { Text("Quartier / avenue") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp)
                    )

                    // Adds space between the last field and the publish button, on top of the
                    // column's 16.dp spacing.
                    Spacer(modifier = Modifier.height(12.dp))

                    // 8. Publish Trigger
                    Button(
                        onClick = {
                            val priceValue = priceFcText.toLongOrNull()
                            if (productName.isNotBlank() && priceValue != null && priceValue > 0 && selectedCategoryName.isNotBlank() && selectedProvince.isNotBlank() && selectedCity.isNotBlank()) {
                                // This runs only when the title, category, province and city are
                                // non-blank and the price parses to a Long above zero. For
                                // example, "0" fails on price > 0, while an empty field or a
                                // number too large for Long gives null from toLongOrNull. Setting
                                // the flag before launching disables the button, so a second tap
                                // cannot start another submit.
                                isSubmitting = true
                                // The scope comes from rememberCoroutineScope, so the coroutine is
                                // cancelled if this screen leaves the composition.
                                scope.launch {
                                    // Each field except the submitting flag is wrapped in a new
                                    // mutableStateOf holding the value at tap time. Writes to
                                    // those holders do not reach the screen's own fields, which
                                    // change only through the onSuccess lambda.
                                    try {
                                        // submitProduct wraps each image string in quotes and joins
                                        // them, e.g. a and b give ["a","b"], and clears isSubmitting.
                                        submitProduct(
                                            repository = repository,
                                            price = priceValue,
                                            onSuccess = { newProductId ->
                                                // Fields are reset only after a successful publish.
                                                // Price, province, city and commune keep their values.
                                                imagesBase64 = emptyList()
                                                productName = ""
                                                productDescription = ""
                                                selectedCategoryName = ""
                                                selectedSubcategoryName = ""
                                                neighborhoodText = ""
                                                onProductPublished(newProductId)
                                            },
                                            snackbarHostState = snackbarHostState,
                                            imagesBase64 = mutableStateOf(imagesBase64),
                                            title = mutableStateOf(productName),
                                            description = mutableStateOf(productDescription),
                                            selectedCategory = mutableStateOf(selectedCategoryName),
                                            selectedSubcategory = mutableStateOf(selectedSubcategoryName),
                                            selectedProvince = mutableStateOf(selectedProvince),
                                            selectedCity = mutableStateOf(selectedCity),
                                            selectedCommune = mutableStateOf(selectedCommune),
                                            neighborhood = mutableStateOf(neighborhoodText),
                                            isSubmitting = isSubmittingState
                                        )
                                    } catch (e: Exception) {
                                        // An exception escaping submitProduct re-enables the
                                        // button here. The message is interpolated as is, so a
                                        // null message shows as "Erreur: null".
                                        isSubmitting = false
                                        // The snackbar runs in a child coroutine because
                                        // showSnackbar suspends until the snackbar is dismissed.
                                        launch { snackbarHostState.showSnackbar("Erreur: ${e.message}") }
                                    }
                                }
                            } else {
                                // The same message is shown whichever required field is missing,
                                // including the category.
                                scope.launch { snackbarHostState.showSnackbar("Veuillez renseigner le titre, prix et confirmer la localisation.") }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = !isSubmitting,
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = AdeliaSkyBluePrimary)
                    ) {
                        // While the flag is set, a spinner replaces the label, and the button is
                        // also disabled through enabled.
                        if (isSubmitting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = AdeliaWhite
                            )
                        } else {
                            Text(
                                text = "Publier l'annonce maintenant",
                                color = AdeliaWhite,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    
                    // Leaves room below the button at the end of the scroll.
                    Spacer(modifier = Modifier.height(32.dp))
                }
            }
        } else {
            // Check account seller
            Box(modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp), contentAlignment = Alignment.Center) {
                // This notice has no action; it is shown both for a missing user and for roles
                // other than SELLER and ADMIN.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The icon and spacing match the create-shop prompt.
                    Icon(Icons.Default.Store, contentDescription = null, modifier = Modifier.size(64.dp), tint = AdeliaSkyBluePrimary)
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("Compte Vendeur requis", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(8.dp))
                    // The explanation is plain text, and the only way out is the top bar's back
                    // button.
                    Text("Seuls les utilisateurs avec le profil Vendeur peuvent créer une boutique et publier des annonces sur Adelia.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
                }
            }
        }
    }
}
