/*
 * Shows a snackbar asking the user to fill every required field.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState

suspend fun showMissingFieldsSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Veuillez remplir tous les champs obligatoires (*).")
}
