/*
 * Collects the data for a new shop: logo and cover images, name, description, contacts, an RDC
 * location and a neighbourhood. It then submits everything through createShop. Phone and email are
 * pre-filled from the current user, and the data-saver flag is handed to both image pickers. The
 * submit button checks the required fields and either shows the missing-fields snackbar, or marks
 * the form as submitting and calls the repository in a coroutine. On success it navigates with the
 * new shop's id, and on error it shows the repository's message.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result
import com.example.ui.components.RdcLocationSelector
import com.example.ui.components.SingleImagePickerComponent
import com.example.ui.theme.AdeliaSkyBluePrimary
import com.example.ui.theme.AdeliaWhite

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onShopCreated receives the id of the shop returned by createShop, and onBackClick is tied to the
 * top bar arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateShopScreen(
    repository: AdeliaRepository,
    onBackClick: () -> Unit,
    onShopCreated: (String) -> Unit
) {
    // currentUser is read as state, but it is used only to seed the contact fields on first
    // composition.
    val currentUser = repository.currentUser.collectAsState().value
    // The data-saver flag is collected live, so toggling it elsewhere reaches both pickers at
    // once.
    val isDataSaver = repository.isDataSaverEnabled.collectAsState().value
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    var shopName by remember { mutableStateOf("") }
    var shopDescription by remember { mutableStateOf("") }
    // remember has no key here, so the user's phone and email are copied only once. A later change
    // to currentUser does not overwrite them, and a null user starts them empty.
    var sellerPhone by remember { mutableStateOf(currentUser?.phone ?: "") }
    var sellerEmail by remember { mutableStateOf(currentUser?.email ?: "") }
    // Images are held as Base64 strings, and null means none has been picked. A null image is sent
    // to createShop as an empty string.
    var logoBase64 by remember { mutableStateOf<String?>(null) }
    var coverBase64 by remember { mutableStateOf<String?>(null) }
    // Province, city and commune are set together by the location selector's single callback.
    var selectedProvince by remember { mutableStateOf("") }
    var selectedCity by remember { mutableStateOf("") }
    var selectedCommune by remember { mutableStateOf("") }
    var neighborhoodText by remember { mutableStateOf("") }
    // isSubmitting disables the button and swaps its label for a spinner while createShop runs.
    var isSubmitting by remember { mutableStateOf(false) }

    // The Scaffold hosts the snackbar used for both the validation message and createShop errors.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Nouvelle boutique") },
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
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Each picker reports its result through onImageChanged, which replaces the stored
            // string. That string may be null, which clears the image.
            SingleImagePickerComponent(
                image = logoBase64,
                onImageChanged = { logoBase64 = it },
                isDataSaver = isDataSaver,
                label = "Logo de la boutique"
            )
            SingleImagePickerComponent(
                image = coverBase64,
                onImageChanged = { coverBase64 = it },
                isDataSaver = isDataSaver,
                label = "Image de couverture"
            )

            // The (*) marks a field that the submit check requires.
            OutlinedTextField(
                value = shopName,
                onValueChange = { shopName = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nom de la boutique (*)") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            // The description is optional and is sent as typed, even when empty.
            OutlinedTextField(
                value = shopDescription,
                onValueChange = { shopDescription = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Description") },
                placeholder = { Text("Présentez votre boutique") },
                minLines = 3,
                shape = RoundedCornerShape(12.dp)
            )
            // The phone is required. A value made only of spaces counts as blank and is rejected.
            OutlinedTextField(
                value = sellerPhone,
                onValueChange = { sellerPhone = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Téléphone (*)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            // The email is optional and is sent even when empty.
            OutlinedTextField(
                value = sellerEmail,
                onValueChange = { sellerEmail = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )

            // Of the three location parts, only province and city are checked on submit. An empty
            // commune is still sent.
            Text("Localisation de la boutique en RDC (*) :", fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The selector is fully controlled: it shows the three values passed in, and every
            // choice flows back through onLocationSelected.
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
            // The neighbourhood is optional free text, sent as typed.
            OutlinedTextField(
                value = neighborhoodText,
                onValueChange = { neighborhoodText = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Quartier") },
                placeholder = { Text("Quartier / avenue") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )

            // The check uses isBlank, so whitespace-only input fails. For example, shopName "  "
            // with every other field filled still shows the missing-fields snackbar and sends
            // nothing.
            Button(
                onClick = {
                    if (shopName.isBlank() || sellerPhone.isBlank() || selectedProvince.isBlank() || selectedCity.isBlank()) {
                        // The snackbar call suspends, so it runs in its own coroutine rather than
                        // inside the click handler.
                        scope.launch { showMissingFieldsSnackbar(snackbarHostState) }
                    } else {
                        // isSubmitting is set before launching, so the button turns disabled on
                        // the next recomposition.
                        isSubmitting = true
                        scope.launch {
                            // The arguments are positional, so their order must match createShop's
                            // parameter list. Empty-string images stand for "none".
                            val res = repository.createShop(
                                shopName, shopDescription, sellerPhone, sellerEmail,
                                logoBase64 ?: "", coverBase64 ?: "",
                                selectedProvince, selectedCity, selectedCommune, neighborhoodText
                            )
                            // isSubmitting is reset before the result is handled, so the button is
                            // enabled again whether the call succeeded or failed.
                            isSubmitting = false
                            // On Success, res.data is the created shop whose id is handed on. On
                            // Error, res.message is shown in the snackbar as is.
                            when (res) {
                                // Navigation belongs on the main thread, whatever thread createShop resumed on.
                                is Result.Success -> withContext(Dispatchers.Main) { onShopCreated(res.data.id) }
                                is Result.Error -> snackbarHostState.showSnackbar(res.message)
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = !isSubmitting,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AdeliaSkyBluePrimary)
            ) {
                // The spinner takes the label's place while submitting, so the button keeps its
                // 52.dp height.
                if (isSubmitting) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = AdeliaWhite)
                } else {
                    Text("Créer ma boutique", color = AdeliaWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }

            // The trailing spacer leaves room below the button at the end of the scroll.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }
}
