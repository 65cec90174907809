/*
 * Shows a clickable summary of a province, city and commune in the DRC, and opens a dialog to
 * change them. The summary keeps only the dialog's visibility as its own state. It displays
 * whatever the caller passes in and reports a new choice through onLocationSelected. The dialog
 * keeps its own working copy of the selection and offers two routes: a free-text search over
 * RdcGeoData that confirms in one tap, or a three-step drill-down from province to locality to
 * commune. Both routes end by calling onConfirm, which the summary forwards to the caller before
 * it closes the dialog.
 */
package com.example.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.PinDrop
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.geo.RdcGeoData
import com.example.ui.theme.AdeliaSkyBluePrimary

/**
 * Read-only summary field that opens the picker on tap; the location shown is always the
 * parameters, so a pick only appears here once the caller feeds it back in.
 */
@Composable
fun RdcLocationSelector(
    selectedProvince: String,
    selectedCity: String,
    selectedCommune: String = "",
    onLocationSelected: (province: String, city: String, commune: String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Plain remember, so the open or closed state is lost if the composition is recreated, for
    // example on a configuration change.
    var showDialog by remember { mutableStateOf(false) }

    // Summary display field
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .clickable { showDialog = true },
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        border = CardDefaults.outlinedCardBorder(false)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.LocationOn,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = AdeliaSkyBluePrimary
                )
                Spacer(Modifier.width(8.dp))
                Column {
                    // A city is shown only together with a province: province "P" and city "C"
                    // give "C (P)", "P" with a blank city gives "P", and a city with a blank
                    // province falls through to the placeholder text.
                    val displayLabel = if (selectedProvince.isNotBlank() && selectedCity.isNotBlank()) {
                        "$selectedCity ($selectedProvince)"
                    } else if (selectedProvince.isNotBlank()) {
                        selectedProvince
                    } else {
                        "Sélectionner la localisation en RDC"
                    }
                    Text(
                        text = displayLabel,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                    // The default empty commune hides this second line entirely, as does a
                    // whole-city pick, which confirms with "".
                    if (selectedCommune.isNotBlank()) {
                        Text(
                            text = "Commune / Secteur : $selectedCommune",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            Icon(
                Icons.Default.ArrowDropDown,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    // The dialog exists only while showDialog is true, so its remembered working state is
    // discarded on close; reopening starts again at step 1, seeded from the current selection.
    if (showDialog) {
        // Dismissing closes without reporting anything, while confirming reports first and then
        // closes.
        RdcLocationPickerDialog(
            initialProvince = selectedProvince,
            initialCity = selectedCity,
            initialCommune = selectedCommune,
            onDismiss = { showDialog = false },
            onConfirm = { prov, city, comm ->
                onLocationSelected(prov, city, comm)
                showDialog = false
            }
        )
    }
}

/**
 * Collects a province, city and commune and hands them to onConfirm; it never reports a partial
 * choice, because onConfirm is only reached from a search result or from step 3.
 */
@Composable
fun RdcLocationPickerDialog(
    initialProvince: String,
    initialCity: String,
    initialCommune: String,
    onDismiss: () -> Unit,
    onConfirm: (province: String, city: String, commune: String) -> Unit
) {
    // A non-blank query switches the body from the step view to search results and hides the back
    // button; the step state is left untouched underneath.
    var searchQuery by remember { mutableStateOf("") }

    // Interactive selection stage: 1 = Province, 2 = City, 3 = Commune
    var currentStep by remember { mutableStateOf(1) }
    // These working copies are seeded once, on first composition, since remember has no keys;
    // later changes to the initial parameters while the dialog is open are ignored. currentStep
    // starts at 1 even when an initial province and city already exist.
    var chosenProvince by remember { mutableStateOf(initialProvince) }
    var chosenCity by remember { mutableStateOf(initialCity) }
    var chosenCommune by remember { mutableStateOf(initialCommune) }

    // Recomputed only when the query text changes; a blank or whitespace-only query yields an
    // empty list without calling searchLocalities.
    val searchResults = remember(searchQuery) {
        if (searchQuery.isBlank()) emptyList() else RdcGeoData.searchLocalities(searchQuery)
    }

    // Tapping outside or pressing back triggers onDismissRequest, which behaves the same as the
    // cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("📍 Localisation RDC précise", fontWeight = FontWeight.Bold)
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 440.dp)
            ) {
                // Text-based search bar
                OutlinedTextField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                    placeholder = { Text("Rechercher Commune, Localité ou Province...") },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    trailingIcon = {
                        if (searchQuery.isNotBlank()) {
                            // Clearing the query returns to the step view at whatever step was
                            // active before typing began.
                            IconButton(onClick = { searchQuery = "" }) {
                                Icon(Icons.Default.Clear, null)
                            }
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp)
                )

                if (searchQuery.isNotBlank()) {
                    // Search results displayed
                    if (searchResults.isEmpty()) {
                        Box(
                            modifier = Modifier.fillMaxWidth().padding(24.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // Shown only when a non-blank query matched nothing, so an empty list
                            // never renders as a bare empty column.
                            Text("Aucune localité trouvée pour « $searchQuery »", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                        }
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxWidth()) {
                            // Each result already carries all three fields, so a tap confirms
                            // immediately, bypassing the steps and the chosen* state entirely.
                            items(searchResults) { result ->
                                ListItem(
                                    headlineContent = { Text(result.commune, fontWeight = FontWeight.SemiBold) },
                                    supportingContent = { Text("${result.city}, ${result.province}", color = AdeliaSkyBluePrimary, fontSize = 11.sp, fontWeight = FontWeight.Medium) },
                                    leadingContent = { Icon(Icons.Default.Place, null, tint = AdeliaSkyBluePrimary) },
                                    modifier = Modifier.clickable {
                                        onConfirm(result.province, result.city, result.commune)
                                    }
                                )
                                HorizontalDivider()
                            }
                        }
                    }
                } else {
                    // Progressive stages views
                    val progressTitle = when (currentStep) {
                        // The province count in this title is fixed text and is not computed from
                        // getProvinceNames.
                        1 -> "1. Choisissez la Province (26 en RDC)"
                        // Steps 2 and 3 label themselves with the choice made in the previous
                        // step; step 3 is the else branch.
                        2 -> "2. Choisissez la Localité (${chosenProvince})"
                        else -> "3. Choisissez la Commune (${chosenCity})"
                    }
                    Text(
                        progressTitle,
                        modifier = Modifier.padding(bottom = 6.dp),
                        color = AdeliaSkyBluePrimary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )

                    // currentStep only moves 1→2 and 2→3 through taps and back down one at a time
                    // from the back button, so it always stays within 1..3 and no else branch is
                    // needed.
                    when (currentStep) {
                        1 -> {
                            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                                items(RdcGeoData.getProvinceNames()) { prov ->
                                    ListItem(
                                        headlineContent = { Text(prov, fontWeight = if (chosenProvince == prov) FontWeight.Bold else FontWeight.Normal) },
                                        leadingContent = { Icon(Icons.Default.LocationCity, null, tint = if (chosenProvince == prov) AdeliaSkyBluePrimary else MaterialTheme.colorScheme.onSurfaceVariant) },
                                        modifier = Modifier.clickable {
                                            // Picking a province, even the same one again, clears
                                            // city and commune. This keeps step 2 and step 3 from
                                            // highlighting names that belong to a different
                                            // province.
                                            chosenProvince = prov
                                            chosenCity = ""
                                            chosenCommune = ""
                                            currentStep = 2
                                        }
                                    )
                                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
                                }
                            }
                        }
                        2 -> {
                            // Looked up on every recomposition of step 2 rather than remembered,
                            // keyed only by chosenProvince.
                            val localities = RdcGeoData.getLocalitiesForProvince(chosenProvince)
                            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                                items(localities) { localite ->
                                    ListItem(
                                        headlineContent = { Text(localite, fontWeight = if (chosenCity == localite) FontWeight.Bold else FontWeight.Normal) },
                                        leadingContent = { Icon(Icons.Default.AccountBalance, null, tint = if (chosenCity == localite) AdeliaSkyBluePrimary else MaterialTheme.colorScheme.onSurfaceVariant) },
                                        modifier = Modifier.clickable {
                                            // The commune is not cleared here, so step 3 still
                                            // bolds a previous commune if the same name appears in
                                            // the new city's list.
                                            chosenCity = localite
                                            currentStep = 3
                                        }
                                    )
                                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
                                }
                            }
                        }
                        3 -> {
                            // Looked up from both province and city, because a locality name alone
                            // is not used as the key.
                            val communes = RdcGeoData.getCommunesForLocality(chosenProvince, chosenCity)
                            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                                // Whole-city option without a specific commune
                                item {
                                    // The whole-city entry sits above the commune list and
                                    // confirms with an empty commune; the summary then shows the
                                    // city without a commune line.
                                    ListItem(
                                        headlineContent = { Text("Toute la ville / agglomération ($chosenCity)", fontWeight = FontWeight.Bold) },
                                        modifier = Modifier.clickable {
                                            chosenCommune = ""
                                            onConfirm(chosenProvince, chosenCity, "")
                                        }
                                    )
                                    HorizontalDivider()
                                }
                                items(communes) { commune ->
                                    ListItem(
                                        headlineContent = { Text(commune, fontWeight = if (chosenCommune == commune) FontWeight.Bold else FontWeight.Normal) },
                                        leadingContent = { Icon(Icons.Default.PinDrop, null, tint = if (chosenCommune == commune) AdeliaSkyBluePrimary else MaterialTheme.colorScheme.onSurfaceVariant) },
                                        modifier = Modifier.clickable {
                                            // Confirms straight from the tapped row without
                                            // storing it in chosenCommune, since the dialog closes
                                            // through onConfirm.
                                            onConfirm(chosenProvince, chosenCity, commune)
                                        }
                                    )
                                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.5f))
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (currentStep > 1 && searchQuery.isBlank()) {
                // The back button occupies the confirm slot; there is no separate confirm button,
                // because every confirmation comes from a list tap. Going back keeps the earlier
                // choice, so it is shown in bold again.
                TextButton(onClick = { currentStep -= 1 }) {
                    Text("Étape Précédente")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancelling discards every working copy and reports nothing to the caller.
                Text("Annuler")
            }
        }
    )
}
