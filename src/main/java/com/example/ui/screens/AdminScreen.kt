/*
 * Admin panel with four tabs (users, reports, categories and shops), each read from a repository
 * Flow collected into Compose state. The selected tab decides what a single LazyColumn shows, so
 * only one list is composed at a time. Actions run in the screen's coroutine scope, call the
 * repository and report back through a shared snackbar; the lists change only when their flows
 * emit again. Adding a category opens a dialog whose fields are held as state and handed to
 * addAdminCategory.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.Report
import com.example.data.model.ReportStatus
import com.example.data.model.ShopStatus
import com.example.data.model.User
import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result
import com.example.ui.theme.AdeliaError
import com.example.ui.theme.AdeliaSkyBluePrimary
import com.example.ui.theme.AdeliaTextMuted
import com.example.ui.theme.AdeliaWarning

import kotlinx.coroutines.launch

/**
 * The opt-in covers the Material 3 components used here that are marked experimental, such as
 * TopAppBar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminScreen(
    repository: AdeliaRepository,
    onBackClick: () -> Unit
) {
    // collectAsState starts a new collection whenever it is handed a different Flow object, so
    // remember holds the first one for the screen's lifetime. The empty initial list means a tab
    // shows no rows until its Flow first emits.
    val users by remember { repository.allUsersFlow }.collectAsState(initial = emptyList())
    val reports by remember { repository.getAllReportsFlow() }.collectAsState(initial = emptyList())
    val categories by remember { repository.getAllCategoriesFlow() }.collectAsState(initial = emptyList())
    val shops by remember { repository.getAllShopsFlow() }.collectAsState(initial = emptyList())

    val scope = rememberCoroutineScope()
    // One SnackbarHostState is shared by every action on the screen, and a new showSnackbar call
    // waits until the current message is gone.
    val snackbarHostState = remember { SnackbarHostState() }
    // Index of the tab: 0 to 3 map to users, reports, categories and shops in the when below, and
    // any other value falls through to shops.
    var selectedTab by remember { mutableIntStateOf(0) }
    // Kept as a MutableState rather than a delegated var so the state itself can be handed to
    // addAdminCategory.
    val showAddCategoryDialog = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Panneau d'administration", fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // ScrollableTabRow lets titles wider than the screen scroll instead of squeezing, and
            // edgePadding 0 puts the first tab flush with the start.
            ScrollableTabRow(selectedTabIndex = selectedTab, edgePadding = 0.dp) {
                // Titles are in the same order as the when branches; reordering one without the
                // other shows the wrong list under a tab.
                listOf("Utilisateurs", "Signalements", "Catégories", "Boutiques").forEachIndexed { index, title ->
                    Tab(
                        selected = selectedTab == index,
                        onClick = { selectedTab = index },
                        text = { Text(title) }
                    )
                }
            }

            // One LazyColumn serves every tab, and switching tabs replaces its whole content.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The when chooses which DSL calls run, so each tab contributes different items to
                // the same list.
                when (selectedTab) {
                    // 1. Utilisateurs
                    0 -> items(count = users.size, contentType = AdminScreenItemsContentTypeAt(AdminScreenItemsDefaultContentType, users)) { index ->
                        Card(
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                            border = CardDefaults.outlinedCardBorder(false)
                        ) {
                            AdminUserCardContent(users[index])
                        }
                    }

                    // 2. Signalements
                    1 -> items(count = reports.size, contentType = AdminScreenItemsContentTypeAt(AdminScreenItemsDefaultContentType, reports)) { index ->
                        Card(
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                            border = CardDefaults.outlinedCardBorder(false)
                        ) {
                            // ReportCardContent is handed the screen's scope, repository and
                            // snackbar host along with the report.
                            ReportCardContent(reports[index], scope, repository, snackbarHostState)
                        }
                    }

                    // 3. Catégories
                    2 -> {
                        // The add button is an ordinary first item, so it scrolls away with the
                        // category rows.
                        item {
                            Button(
                                onClick = { showAddCategoryDialog.value = true },
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = AdeliaSkyBluePrimary)
                            ) {
                                Icon(Icons.Default.Add, contentDescription = null)
                                Text("Ajouter une catégorie", fontWeight = FontWeight.Bold)
                            }
                        }
                        items(count = categories.size, contentType = AdminScreenItemsContentTypeAt(AdminScreenItemsDefaultContentType, categories)) { index ->
                            val category = categories[index]
                            Card(
                                shape = RoundedCornerShape(12.dp),
                                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                                border = CardDefaults.outlinedCardBorder(false)
                            ) {
                                // Start padding only, because the IconButton's own touch area
                                // gives the spacing on the right.
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(start = 12.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text(category.name, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                    // Deletes by id and shows the snackbar once deleteCategory
                                    // returns; the row goes away only when the categories Flow
                                    // emits without it.
                                    IconButton(onClick = {
                                        scope.launch {
                                            repository.deleteCategory(category.id)
                                            snackbarHostState.showSnackbar("Catégorie supprimée.")
                                        }
                                    }) {
                                        Icon(Icons.Default.Delete, contentDescription = "Supprimer", tint = AdeliaError)
                                    }
                                }
                            }
                        }
                    }

                    // 4. Boutiques
                    else -> items(count = shops.size, contentType = AdminScreenItemsContentTypeAt(AdminScreenItemsDefaultContentType, shops)) { index ->
                        val shop = shops[index]
                        // Computed once per row, so the status text, its colour, the button label
                        // and the status written back all agree.
                        val isSuspended = shop.status == ShopStatus.SUSPENDED
                        Card(
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                            border = CardDefaults.outlinedCardBorder(false)
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(12.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // weight(1f) gives the text column the width left after the
                                // button, so long names wrap instead of pushing the button off.
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(shop.name, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                    // With sellerName S, city C and province P, this reads "S • C,
                                    // P".
                                    Text("${shop.sellerName} • ${shop.city}, ${shop.province}", color = AdeliaTextMuted, fontSize = 12.sp)
                                    Text(
                                        if (isSuspended) "Suspendue" else "Active",
                                        color = if (isSuspended) AdeliaError else AdeliaSkyBluePrimary,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                OutlinedButton(
                                    onClick = {
                                        scope.launch {
                                            // Toggles the status: a SUSPENDED shop is written back
                                            // as ACTIVE, any other status becomes SUSPENDED, and
                                            // the rest of the shop is copied unchanged.
                                            val res = repository.updateShop(shop.copy(status = if (isSuspended) ShopStatus.ACTIVE else ShopStatus.SUSPENDED))
                                            // Result is sealed, so these two branches are
                                            // exhaustive, and an Error's message is shown to the
                                            // admin as it comes.
                                            when (res) {
                                                is Result.Success -> snackbarHostState.showSnackbar(if (isSuspended) "Boutique réactivée." else "Boutique suspendue.")
                                                is Result.Error -> snackbarHostState.showSnackbar(res.message)
                                            }
                                        }
                                    },
                                    shape = RoundedCornerShape(8.dp)
                                ) {
                                    Text(if (isSuspended) "Réactiver" else "Suspendre")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Dialogue Ajouter une catégorie
    if (showAddCategoryDialog.value) {
        // Remembered inside the if, so the fields are forgotten when the dialog closes and start
        // empty the next time it opens.
        val catName = remember { mutableStateOf("") }
        val subcatsText = remember { mutableStateOf("") }
        // Tapping outside or pressing back only closes the dialog; nothing typed is saved.
        AlertDialog(
            onDismissRequest = { showAddCategoryDialog.value = false },
            title = { Text("Nouvelle catégorie", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Text is kept exactly as typed; nothing in this composable trims or splits
                    // it.
                    OutlinedTextField(
                        value = catName.value,
                        onValueChange = { catName.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nom de la catégorie") },
                        singleLine = true
                    )
                    Spacer(Modifier.height(8.dp))
                    // Not singleLine, so the comma-separated list can wrap over several lines.
                    OutlinedTextField(
                        value = subcatsText.value,
                        onValueChange = { subcatsText.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Sous-catégories (séparées par des virgules)") }
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The button does not close the dialog itself; the dialog stays open
                            // unless addAdminCategory sets the flag it is given to false.
                            addAdminCategory(repository, snackbarHostState, subcatsText, catName, showAddCategoryDialog)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AdeliaSkyBluePrimary)
                ) {
                    Text("Ajouter")
                }
            },
            dismissButton = {
                TextButton(onClick = { showAddCategoryDialog.value = false }) {
                    Text("Annuler")
                }
            }
        )
    }
}

/**
 * Texte du badge d'un utilisateur : suspendu ou actif.
 */
@Composable
fun UserStatusBadgeContent(user: User) {
    // Text and colour both follow isSuspended: Suspendu in the error colour, Actif in the primary
    // colour.
    Text(
        text = if (user.isSuspended) "Suspendu" else "Actif",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        color = if (user.isSuspended) AdeliaError else AdeliaSkyBluePrimary
    )
}

/**
 * Texte du badge de statut d'un signalement.
 */
@Composable
fun ReportStatusBadgeContent(report: Report) {
    // Both when expressions list every ReportStatus without an else, so adding a status stops this
    // from compiling until it gets a label and a colour.
    Text(
        text = when (report.status) {
            ReportStatus.PENDING -> "En attente"
            ReportStatus.RESOLVED -> "Résolu"
            ReportStatus.DISMISSED -> "Rejeté"
        },
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        color = when (report.status) {
            ReportStatus.PENDING -> AdeliaWarning
            ReportStatus.RESOLVED -> AdeliaSkyBluePrimary
            // Dismissed reports use the theme's onSurfaceVariant rather than a fixed Adelia
            // colour, so this badge follows the active colour scheme.
            ReportStatus.DISMISSED -> MaterialTheme.colorScheme.onSurfaceVariant
        }
    )
}

/**
 * Button label composables for the two report actions; they take no parameters and hold no state.
 */
@Composable
fun ReportApproveLabel() {
    Text("Résoudre")
}

/**
 * Rejeter labels the dismiss action, alongside the Rejeté text of the DISMISSED badge.
 */
@Composable
fun ReportDismissLabel() {
    Text("Rejeter")
}
