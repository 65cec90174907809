/*
 * Suspends while a snackbar asks the user to sign in as a buyer to rate.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showBuyerLoginHint(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Connectez-vous en tant qu'acheteur pour évaluer.")
}
