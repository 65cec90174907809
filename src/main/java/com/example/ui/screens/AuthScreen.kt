/*
 * Shows a sign-in form and a sign-up form on one screen, switched by a mode flag, plus a
 * forgot-password dialog. All input lives in state holders remembered here. The submit button
 * first marks loading, then hands every holder and the mode flag to submitAuth in a coroutine on
 * the composition's scope. On success a second coroutine shows the connected snackbar for the
 * current user and only then calls onAuthSuccess. The dialog is drawn outside the Scaffold
 * whenever its flag is true, and sends the typed email through requestForgotPassword.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.UserRole
import com.example.data.repository.AdeliaRepository
import com.example.ui.components.AdeliaLogo
import com.example.ui.theme.AdeliaSkyBluePrimary
import com.example.ui.theme.AdeliaWhite

import kotlinx.coroutines.launch

/**
 * The repository serves the auth calls and supplies the current user for the success snackbar.
 * onAuthSuccess runs only after that snackbar is gone, and onBackClick is wired to the top bar
 * arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AuthScreen(
    repository: AdeliaRepository,
    onAuthSuccess: () -> Unit,
    onBackClick: () -> Unit
) {
    // Coroutines started from clicks run in this scope, so they are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // One remembered instance is shared by the Scaffold's SnackbarHost and by every coroutine that
    // shows a message, so they all target the same host.
    val snackbarHostState = remember { SnackbarHostState() }

    // false means login mode. The title, the visible fields, the button label and the toggle text
    // all read this one flag.
    val isRegisterMode = remember { mutableStateOf(false) }
    // While true, the submit button is disabled and shows a spinner. The click sets it to true,
    // and the holder itself goes to submitAuth.
    val isLoading = remember { mutableStateOf(false) }
    // Login fields are kept apart from the registration fields, so switching modes keeps what was
    // typed in each form.
    val loginIdentifier = remember { mutableStateOf("") }
    val loginPassword = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val registerPhone = remember { mutableStateOf("") }
    val registerEmail = remember { mutableStateOf("") }
    val registerPassword = remember { mutableStateOf("") }
    // Starts as BUYER. Only BUYER and SELLER can be picked through the chips below.
    val selectedRole = remember { mutableStateOf(UserRole.BUYER) }
    // The dialog has its own email holder, separate from registerEmail and loginIdentifier, so
    // typing in one never changes the others.
    val showForgotPasswordDialog = remember { mutableStateOf(false) }
    val forgotPasswordEmail = remember { mutableStateOf("") }

    // In the content Column, the Scaffold padding is applied before verticalScroll and the 16.dp
    // padding after it, so the bars never overlap the fields and the inner margin scrolls with the
    // content.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (isRegisterMode.value) "Créer un compte" else "Connexion") },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The logo stays at the top in both modes, above whichever form is composed.
            AdeliaLogo(size = 56, showText = true, horizontal = false)

            // Only one branch is composed at a time. The hidden form's values stay in their
            // holders and come back when the mode flips.
            if (isRegisterMode.value) {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Nom complet") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                // The placeholder only shows the expected prefix, and the Phone keyboard type only
                // picks the keyboard. No characters are filtered here.
                OutlinedTextField(
                    value = registerPhone.value,
                    onValueChange = { registerPhone.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Téléphone") },
                    placeholder = { Text("+243...") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                OutlinedTextField(
                    value = registerEmail.value,
                    onValueChange = { registerEmail.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Email") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                // PasswordVisualTransformation masks only what is displayed. registerPassword
                // still holds the plain text.
                OutlinedTextField(
                    value = registerPassword.value,
                    onValueChange = { registerPassword.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Mot de passe") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )

                // The label spans the full width so it stays left-aligned inside the centred
                // column.
                Text("Je suis :", fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth())
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Each chip counts as selected when selectedRole equals its role. Since the
                    // holder keeps a single value, the two chips act as a single choice.
                    FilterChip(
                        selected = selectedRole.value == UserRole.BUYER,
                        onClick = { selectedRole.value = UserRole.BUYER },
                        label = { Text("Acheteur") }
                    )
                    Spacer(Modifier.width(8.dp))
                    // Clicking a chip that is already selected sets the same role again, so the
                    // chips can never be deselected into an empty role.
                    FilterChip(
                        selected = selectedRole.value == UserRole.SELLER,
                        onClick = { selectedRole.value = UserRole.SELLER },
                        label = { Text("Vendeur") }
                    )
                }
            } else {
                // A single field takes either an email or a phone number. How it is interpreted is
                // left to submitAuth.
                OutlinedTextField(
                    value = loginIdentifier.value,
                    onValueChange = { loginIdentifier.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Email ou Téléphone") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                OutlinedTextField(
                    value = loginPassword.value,
                    onValueChange = { loginPassword.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Mot de passe") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
                // The forgot-password link is shown only in login mode. It is aligned to the end
                // even though the column centres its children.
                TextButton(
                    onClick = { showForgotPasswordDialog.value = true },
                    modifier = Modifier.align(Alignment.End)
                ) {
                    Text("Mot de passe oublié ?", color = AdeliaSkyBluePrimary)
                }
            }

            // isLoading is set synchronously before the coroutine starts, so the button is
            // disabled from the next recomposition onward.
            Button(
                onClick = {
                    isLoading.value = true
                    scope.launch {
                        // The holders are passed rather than their values. submitAuth therefore
                        // reads the fields as they stand when it runs, and it can write back to
                        // them, for example to isLoading.
                        submitAuth(
                            repository = repository,
                            onSuccess = {
                                // The snackbar suspends until it is dismissed, then Auth closes.
                                scope.launch {
                                    // currentUser is read when this coroutine runs. If it is null
                                    // at that moment, no snackbar is shown, but onAuthSuccess is
                                    // still called.
                                    repository.currentUser.value?.let { showConnectedSnackbar(snackbarHostState, it) }
                                    onAuthSuccess()
                                }
                            },
                            snackbarHostState = snackbarHostState,
                            isRegisterMode = isRegisterMode,
                            name = name,
                            registerPhone = registerPhone,
                            registerEmail = registerEmail,
                            registerPassword = registerPassword,
                            selectedRole = selectedRole,
                            isLoading = isLoading,
                            loginIdentifier = loginIdentifier,
                            loginPassword = loginPassword
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !isLoading.value,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AdeliaSkyBluePrimary)
            ) {
                // The spinner takes the label's place, so the button keeps its 52.dp height in
                // both states.
                if (isLoading.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = AdeliaWhite
                    )
                } else {
                    Text(
                        text = if (isRegisterMode.value) "S'inscrire" else "Se connecter",
                        color = AdeliaWhite,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Toggling only changes which form is shown. isLoading and every typed value are left
            // untouched.
            TextButton(onClick = { isRegisterMode.value = !isRegisterMode.value }) {
                Text(
                    if (isRegisterMode.value) "Déjà un compte ? Se connecter" else "Pas encore de compte ? S'inscrire",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }

    // Dialogue Mot de passe oublié
    if (showForgotPasswordDialog.value) {
        // The dialog is composed after the Scaffold, so it draws over it. Tapping outside or
        // pressing Annuler only clears the flag. forgotPasswordEmail is not cleared here, so its
        // text is still there when the dialog reopens.
        AlertDialog(
            onDismissRequest = { showForgotPasswordDialog.value = false },
            title = { Text("Mot de passe oublié", fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text("Saisissez l'email de votre compte pour recevoir un lien de réinitialisation.", fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = forgotPasswordEmail.value,
                        onValueChange = { forgotPasswordEmail.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Email") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        scope.launch {
                            // The dialog receives the email holder together with the visibility
                            // flag holder, and uses the same scope and snackbar host as the main
                            // form.
                            requestForgotPassword(repository, snackbarHostState, forgotPasswordEmail, showForgotPasswordDialog)
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = AdeliaSkyBluePrimary)
                ) {
                    Text("Envoyer")
                }
            },
            dismissButton = {
                TextButton(onClick = { showForgotPasswordDialog.value = false }) {
                    Text("Annuler")
                }
            }
        )
    }
}
