/*
 * Sends a password reset request for the entered email, closes the dialog once the repository
 * answers, and reports the outcome in a snackbar.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result

/**
 * Requests a password reset by email.
 */
internal suspend fun requestForgotPassword(
    repository: AdeliaRepository,
    snackbarHostState: SnackbarHostState,
    forgotPasswordEmail: MutableState<String>,
    showForgotPasswordDialog: MutableState<Boolean>
) {
    val result = repository.requestPasswordReset(forgotPasswordEmail.value)
    // The dialog closes on both success and error, before any snackbar appears.
    showForgotPasswordDialog.value = false
    when (result) {
        is Result.Success -> {
            // Success always shows this same fixed message, whatever email was entered.
            snackbarHostState.showSnackbar("Lien de réinitialisation envoyé si le compte existe.")
        }
        is Result.Error -> {
            snackbarHostState.showSnackbar(result.message)
        }
    }
}
