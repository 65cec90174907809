/*
 * Renders the profile and settings screen. It shows a header card with either a sign-in prompt or
 * the current user's initial, phone and role badge, then menu entries that depend on the role,
 * theme, data-saver and simulated-offline controls, a test account switcher, and logout and delete
 * actions. Everything it displays is read from repository flows through collectAsState, so each
 * new emission recomposes the screen. Three boolean states choose which of three dialogs appears
 * after the Scaffold, and the password and deletion dialogs pass their state holders to suspend
 * helpers launched in the remembered coroutine scope. ProfileMenuItem draws the uniform clickable
 * rows used by the menus.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AdminPanelSettings
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Store
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SwitchAccount
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.User
import com.example.data.model.UserRole
import com.example.data.repository.AdeliaRepository
import com.example.ui.theme.AdeliaError
import com.example.ui.theme.AdeliaSkyBlueContainer
import com.example.ui.theme.AdeliaSkyBluePrimary
import com.example.ui.theme.AdeliaTextMuted
import kotlinx.coroutines.launch

/**
 * Shows the profile screen; navigation is delegated to the callbacks, while preference, account
 * and network actions call the repository directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    repository: AdeliaRepository,
    onNavigateToLogin: () -> Unit,
    onNavigateToSellerDashboard: () -> Unit,
    onNavigateToCreateShop: () -> Unit,
    onNavigateToAdmin: () -> Unit,
    onMessagesClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A null user means a guest, and that single value decides whether the header, the options
    // card, and the logout and delete buttons are shown.
    val user by repository.currentUser.collectAsState()
    // This flow needs an initial value, so the account switcher lists no one until the first list
    // is emitted.
    val allUsers by repository.allUsersFlow.collectAsState(initial = emptyList())
    // Theme, data saver and network status use collectAsState without an initial value, which
    // Compose only offers for StateFlow, so they always start from the repository's current value.
    val isDataSaver by repository.isDataSaverEnabled.collectAsState()
    val themeMode by repository.themeMode.collectAsState()
    val isOnline by repository.networkMonitor.isOnline.collectAsState()
    
    // The MutableState objects are kept alongside the delegated variables because the helper calls
    // below receive the holders themselves, which lets them read and change the values outside
    // this composable.
    val showPasswordDialogState = remember { mutableStateOf(false) }
    var showPasswordDialog by showPasswordDialogState
    val showDeleteAccountDialogState = remember { mutableStateOf(false) }
    var showDeleteAccountDialog by showDeleteAccountDialogState
    // Unlike the other two dialog flags, this one is only used here, so it needs no separate
    // holder.
    var showAccountSwitcherDialog by remember { mutableStateOf(false) }
    // The initial value is read from the monitor only once, when the state is first remembered.
    // After that, only the switch below keeps it in step by updating both this copy and the
    // monitor.
    var simulatedOffline by remember { mutableStateOf(repository.networkMonitor.isSimulatedOffline()) }

    // The scope is tied to this screen, not to a dialog, so coroutines started from a dialog
    // button keep running after that dialog leaves composition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // The content Column applies the Scaffold's inner padding before its background and scroll
    // modifiers, so content stays clear of the top bar. The 16dp padding comes after
    // verticalScroll, so it scrolls with the content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Paramètres & Profil", fontWeight = FontWeight.Bold, fontSize = 18.sp) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 1. Carte d'Utilisateur ou Invité
            Card(
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                ),
                border = CardDefaults.outlinedCardBorder(false)
            ) {
                // Guest branch: the sign-in prompt is the only thing shown in the header card.
                if (user == null) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text("Bienvenue sur Adelia RDC", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Connectez-vous pour acheter, discuter et créer votre boutique.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 13.sp
                        )
                        Spacer(Modifier.height(16.dp))
                        // The only entry point to login from this screen; it simply calls the
                        // navigation callback.
                        Button(
                            onClick = onNavigateToLogin,
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = AdeliaSkyBluePrimary
                            )
                        ) {
                            Text("Se Connecter / S'inscrire", fontWeight = FontWeight.Bold)
                        }
                    }
                } else {
                    // The non-null assertion is needed because user is a delegated property, which
                    // Kotlin cannot smart-cast after the null check above.
                    val u = user!!
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Avatar : initiale du nom
                        Box(
                            modifier = Modifier
                                .size(56.dp)
                                .clip(CircleShape)
                                .background(AdeliaSkyBlueContainer),
                            contentAlignment = Alignment.Center
                        ) {
                            // The avatar is the first character of the name in upper case, for
                            // example "marie" gives "M". An empty name gives an empty circle.
                            Text(
                                text = u.name.take(1).uppercase(),
                                fontWeight = FontWeight.Bold,
                                fontSize = 22.sp,
                                color = AdeliaSkyBluePrimary
                            )
                        }

                        Spacer(Modifier.width(14.dp))

                        // The weight makes the text column take the remaining width beside the
                        // fixed 56dp avatar.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(u.name, fontWeight = FontWeight.Bold, fontSize = 16.sp)
                            Text(u.phone, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Spacer(Modifier.height(4.dp))
                            
                            // These three when expressions cover every UserRole value without an
                            // else branch, so adding a role will not compile until the badge
                            // colour, text colour and label are all given a case.
                            val bg = when (u.role) {
                                UserRole.ADMIN -> AdeliaError.copy(alpha = 0.15f)
                                UserRole.SELLER -> AdeliaSkyBlueContainer
                                UserRole.BUYER -> MaterialTheme.colorScheme.surfaceVariant
                            }
                            val color = when (u.role) {
                                UserRole.ADMIN -> AdeliaError
                                UserRole.SELLER -> AdeliaSkyBluePrimary
                                UserRole.BUYER -> MaterialTheme.colorScheme.onSurfaceVariant
                            }
                            val roleLabel = when (u.role) {
                                UserRole.ADMIN -> "ADMINISTRATEUR"
                                UserRole.SELLER -> "VENDEUR"
                                UserRole.BUYER -> "ACHETEUR"
                            }
                            
                            // The role badge is a small rounded Surface whose background and text
                            // colours both come from the role mappings above.
                            Surface(
                                shape = RoundedCornerShape(8.dp),
                                color = bg
                            ) {
                                Text(
                                    text = roleLabel,
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = color
                                )
                            }
                        }
                    }
                }
            }

            // 2. Options : Vendeur / Boutique / Admin
            if (user != null) {
                // This card is only composed for signed-in users, which is why the role checks
                // inside can use safe calls without handling a guest case.
                Card(
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    ),
                    border = CardDefaults.outlinedCardBorder(false)
                ) {
                    Column {
                        // Creer ou gerer boutique
                        if (user?.role != UserRole.SELLER && user?.role != UserRole.ADMIN) {
                            ProfileMenuItem(
                                icon = Icons.Default.Store,
                                title = "Créer une boutique (Vendeur)",
                                subtitle = "Commencez à vendre vos articles sur Adelia",
                                onClick = onNavigateToCreateShop
                            )
                        } else {
                            ProfileMenuItem(
                                icon = Icons.Default.Storefront,
                                title = "Espace Vendeur & Gestion Boutique",
                                subtitle = "Voir mes produits, vues, abonnés et statistiques",
                                onClick = onNavigateToSellerDashboard
                            )
                        }

                        // The divider is drawn after either shop entry, so the rows stay separated
                        // whichever branch was taken.
                        HorizontalDivider()

                        // Acces Admin
                        if (user?.role == UserRole.ADMIN) {
                            // The admin panel entry appears only for ADMIN. Its trailing divider
                            // lives inside the same if, so no divider is doubled when it is
                            // hidden.
                            ProfileMenuItem(
                                icon = Icons.Default.AdminPanelSettings,
                                title = "Panneau d'administration",
                                subtitle = "Modération, gestion des utilisateurs, signalements et villes",
                                onClick = onNavigateToAdmin
                            )
                            HorizontalDivider()
                        }

                        // Messages
                        ProfileMenuItem(
                            icon = Icons.Default.Email,
                            title = "Messages",
                            subtitle = "Mes conversations avec les vendeurs et acheteurs",
                            onClick = onMessagesClick
                        )
                        // The password entry only sets the flag; the dialog itself is composed
                        // after the Scaffold.
                        HorizontalDivider()

                        // Mot de passe
                        ProfileMenuItem(
                            icon = Icons.Default.Lock,
                            title = "Changer mon mot de passe",
                            subtitle = "Sécurisez votre compte",
                            onClick = { showPasswordDialog = true }
                        )
                    }
                }
            }

            // 3. Paramètres de l'application (Theme, Data Saver, Simulation Réseau)
            Text("Préférences & Réseau", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            // Preferences and network controls are shown to guests as well, since they do not
            // depend on the user.
            Card(
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                ),
                border = CardDefaults.outlinedCardBorder(false)
            ) {
                // The theme is stored as a plain string. "LIGHT" and "DARK" get their own labels
                // and any other value reads as system. A chip is highlighted only on an exact
                // match, so an unexpected value shows the system label with no chip selected.
                Column {
                    // Mode d'affichage (Theme)
                    ListItem(
                        headlineContent = { Text("Apparence de l'App", fontWeight = FontWeight.Bold) },
                        supportingContent = { 
                            Text(when(themeMode) {
                                "LIGHT" -> "Mode Clair"
                                "DARK" -> "Mode Sombre"
                                else -> "Système (Automatique)"
                            }) 
                        },
                        leadingContent = { Icon(Icons.Default.Palette, contentDescription = null, tint = Color(0xFF9333EA)) },
                        trailingContent = {
                            Row(verticalAlignment = Alignment.Top) {
                                // Each chip writes its mode to the repository. The selection comes
                                // back through the collected themeMode flow, not from local state.
                                FilterChip(
                                    selected = themeMode == "LIGHT",
                                    onClick = { repository.setThemeMode("LIGHT") },
                                    label = { Text("Clair") }
                                )
                                Spacer(Modifier.width(4.dp))
                                FilterChip(
                                    selected = themeMode == "DARK",
                                    onClick = { repository.setThemeMode("DARK") },
                                    label = { Text("Sombre") }
                                )
                                Spacer(Modifier.width(4.dp))
                                FilterChip(
                                    selected = themeMode == "SYSTEM",
                                    onClick = { repository.setThemeMode("SYSTEM") },
                                    label = { Text("Sys") }
                                )
                            }
                        }
                    )

                    // The data-saver switch is fully driven by the repository: it shows
                    // isDataSaver and only calls toggleDataSaver with the new checked value.
                    HorizontalDivider()

                    // Switch Économie de données (Data Saver)
                    ListItem(
                        headlineContent = { Text("Mode Économie de données", fontWeight = FontWeight.Bold) },
                        supportingContent = { Text("Optimise et compresse la taille des images chargées sur réseau mobile") },
                        leadingContent = { Icon(Icons.Default.Image, contentDescription = null, tint = AdeliaSkyBluePrimary) },
                        trailingContent = {
                            Switch(
                                checked = isDataSaver,
                                onCheckedChange = { repository.toggleDataSaver(it) }
                            )
                        }
                    )

                    // The offline switch shows the local simulatedOffline copy, while the icon
                    // tint follows the monitor's isOnline flow. The icon turns red whenever the
                    // monitor reports offline, whatever the cause.
                    HorizontalDivider()

                    // Simulation de coupure réseau (Network Offline)
                    ListItem(
                        headlineContent = { Text("Simulation Coupure Réseau", fontWeight = FontWeight.Bold) },
                        supportingContent = { Text("Mode Hors-Ligne: Les envois sont mis en cache local!") },
                        leadingContent = { Icon(Icons.Default.WifiOff, contentDescription = null, tint = if (isOnline) AdeliaTextMuted else AdeliaError) },
                        trailingContent = {
                            Switch(
                                checked = simulatedOffline,
                                onCheckedChange = { offline -> simulatedOffline = offline; repository.networkMonitor.setSimulatedOffline(offline) }
                            )
                        }
                    )
                }
            }

            // Changeur de compte test
            Text("Changement rapide de compte (Tests A..R)", fontWeight = FontWeight.Bold, fontSize = 15.sp)
            // The test account switcher is available to guests too; the admin filter in its dialog
            // hides admin accounts when no one is signed in.
            Card(
                shape = RoundedCornerShape(14.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surface
                ),
                border = CardDefaults.outlinedCardBorder(false)
            ) {
                Column {
                    // Opening the switcher only raises the flag; the user list is filtered and
                    // drawn in the dialog below.
                    ProfileMenuItem(
                        icon = Icons.Default.SwitchAccount,
                        title = "Changer de compte test",
                        subtitle = "Basculer instantanément entre Vendeur, Acheteur et Admin",
                        onClick = { showAccountSwitcherDialog = true }
                    )
                }
            }

            // Logout and deletion need a signed-in user. Logout calls the repository directly with
            // no confirmation, whereas deletion first goes through its dialog.
            if (user != null) {
                Spacer(Modifier.height(8.dp))
                // After logout the screen switches to the guest layout only once currentUser emits
                // null.
                OutlinedButton(
                    onClick = { repository.logout() },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = AdeliaError
                    )
                ) {
                    Text("Déconnexion", fontWeight = FontWeight.Bold)
                }

                // Supprimer le compte
                TextButton(
                    onClick = { showDeleteAccountDialog = true },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = AdeliaTextMuted
                    )
                ) {
                    Text("Supprimer mon compte définitivement", fontSize = 11.sp)
                }
            }
            
            // Bottom spacer so the last button can scroll clear of the screen edge.
            Spacer(Modifier.height(40.dp))
        }
    }

    // ======== ALERT DIALOGUES ========

    // 1. Dialogue de changement de compte test
    if (showAccountSwitcherDialog) {
        // Each listed account becomes a clickable row. With the filter, a seller or buyer never
        // sees ADMIN rows, and an admin sees every account including their own.
        AlertDialog(
            onDismissRequest = { showAccountSwitcherDialog = false },
            title = { Text("Passer instantanément sur un autre compte", fontWeight = FontWeight.Bold) },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // Only an administrator may switch into an administrator account.
                    allUsers.filter { it.role != UserRole.ADMIN || user?.role == UserRole.ADMIN }.forEach { switcherUser ->
                        ListItem(
                            headlineContent = { Text(switcherUser.name, fontWeight = FontWeight.Bold) },
                            supportingContent = { Text("${switcherUser.phone} • ${switcherUser.role.name}") },
                            trailingContent = {
                                if (switcherUser.id == user?.id) {
                                    // The active account is found by matching ids, so it stays
                                    // marked even if the list holds a different instance of the
                                    // same user.
                                    Text("Actif", color = AdeliaSkyBluePrimary, fontWeight = FontWeight.Bold)
                                }
                            },
                            modifier = Modifier.clickable {
                                // Bascule sur le compte choisi
                                repository.setCurrentUser(switcherUser)
                                // The dialog is closed right away. The confirmation snackbar is
                                // launched in the screen scope because showSnackbar suspends until
                                // it is dismissed or times out.
                                showAccountSwitcherDialog = false
                                scope.launch {
                                    // The message uses the chosen user's name and role enum name,
                                    // for example "Compte changé: Marie (SELLER)".
                                    snackbarHostState.showSnackbar("Compte changé: ${switcherUser.name} (${switcherUser.role.name})")
                                }
                            }
                        )
                        // A divider follows every row, including the last one.
                        HorizontalDivider()
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showAccountSwitcherDialog = false }) {
                    // The confirm button only closes the dialog; switching happens by tapping a
                    // row.
                    Text("Fermer")
                }
            }
        )
    }

    // 2. Dialogue Changer Mot de Passe
    if (showPasswordDialog) {
        // These states are remembered inside the if, so they are discarded when the dialog closes
        // and both fields start empty each time it opens.
        val oldPassState = remember { mutableStateOf("") }
        var oldPass by oldPassState
        val newPassState = remember { mutableStateOf("") }
        var newPass by newPassState
        AlertDialog(
            onDismissRequest = { showPasswordDialog = false },
            title = { Text("Modifier Mot de Passe", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    // Both fields mask their input and ask for the password keyboard. They hold
                    // only text; no check is made here.
                    OutlinedTextField(
                        value = oldPass,
                        onValueChange = { oldPass = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Ancien Mot de passe courant") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = newPass,
                        onValueChange = { newPass = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nouveau Mot de passe") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The call receives the snackbar host and all three state holders
                            // rather than their values, so it can read the typed passwords and
                            // update or close the dialog after it finishes.
                            changePassword(repository, snackbarHostState, oldPassState, newPassState, showPasswordDialogState)
                        }
                    }
                ) {
                    // The button only starts the coroutine, so a second tap before the call
                    // returns launches another one.
                    Text("Valider")
                }
            },
            dismissButton = {
                TextButton(onClick = { showPasswordDialog = false }) {
                    // Cancelling clears the flag, which also drops the remembered field values.
                    Text("Annuler")
                }
            }
        )
    }

    // 3. Dialogue Supprimer Compte
    if (showDeleteAccountDialog) {
        // The warning text describes deletion as covering the account, its shops and its products;
        // the action itself is left to the helper called from the confirm button.
        AlertDialog(
            onDismissRequest = { showDeleteAccountDialog = false },
            title = { Text("Suppression de Compte", fontWeight = FontWeight.Bold, color = AdeliaError) },
            text = { Text("Attention: cette action supprimera votre compte et toutes vos boutiques et produits associés de la base. Cela est irréversible.") },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The dialog's state holder is passed in so the helper can close the
                            // dialog from the coroutine once it is done.
                            confirmDeleteAccount(repository, showDeleteAccountDialogState)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AdeliaError)
                ) {
                    // The confirm button uses the error colour to mark the destructive choice,
                    // while dismissing keeps the account.
                    Text("Supprimer")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteAccountDialog = false }) {
                    Text("Conserver")
                }
            }
        )
    }
}

/**
 * Draws a menu row with a tinted leading icon, a title, a muted subtitle and a chevron. The whole
 * row calls onClick, and both icons are decorative with no content description.
 */
@Composable
fun ProfileMenuItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    // The clickable modifier is applied to the ListItem itself, so any tap inside the row, not
    // just on the chevron, triggers the action.
    ListItem(
        headlineContent = { Text(title, fontWeight = FontWeight.SemiBold, fontSize = 14.sp) },
        supportingContent = { Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) },
        leadingContent = {
            Icon(
                imageVector = icon,
                contentDescription = null,
                tint = AdeliaSkyBluePrimary
            )
        },
        trailingContent = {
            Icon(Icons.Default.KeyboardArrowRight, contentDescription = null, tint = Color.Gray)
        },
        modifier = Modifier.clickable(onClick = onClick)
    )
}
