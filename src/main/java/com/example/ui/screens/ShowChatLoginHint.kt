/*
 * Suspends while a snackbar asks the user to sign in to chat.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showChatLoginHint(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("Connectez-vous pour discuter.")
}
