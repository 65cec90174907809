/*
 * Suspends while a snackbar says rating was refused because only buyers may rate a shop.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState

internal suspend fun showBuyerOnlyRatingDenied(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar(
        "Action refusée : Seuls les acheteurs peuvent évaluer une boutique."
    )
}
