/*
 * Suspends while a snackbar says rating was refused because users cannot rate their own shop.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showOwnShopRatingDenied(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        "Action refusée : Vous ne pouvez pas évaluer votre propre boutique."
    )
}
