/*
 * Sends the old and new password held in dialog state to the repository and reports the outcome in
 * a snackbar.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result

suspend fun changePassword(
    repository: AdeliaRepository,
    snackbarHostState: SnackbarHostState,
    oldPass: MutableState<String>,
    newPass: MutableState<String>,
    showPasswordDialog: MutableState<Boolean>,
) {
    when (val res = repository.changePassword(oldPass.value, newPass.value)) {
        is Result.Success -> {
            // Closed before showSnackbar, which suspends until dismissal; on error the dialog
            // stays open with its fields.
            showPasswordDialog.value = false
            snackbarHostState.showSnackbar("Mot de passe modifié avec succès.")
        }
        is Result.Error -> snackbarHostState.showSnackbar(res.message)
    }
}
