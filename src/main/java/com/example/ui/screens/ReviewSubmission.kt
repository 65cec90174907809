/*
 * Sends a review for the shop in the caller's Compose state, then updates that state and reports
 * the outcome in a snackbar.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.example.data.model.Shop
import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result

// Submits the review, then closes the dialog and reloads the shop on success.
internal suspend fun submitReview(
    repository: AdeliaRepository,
    rating: Int,
    comment: String,
    snackbarHostState: SnackbarHostState,
    shopState: MutableState<Shop?>,
    showReviewDialogState: MutableState<Boolean>,
) {
    // Throws IllegalStateException if no shop is loaded, so call this only while shopState holds a
    // shop.
    val res = repository.submitReview(checkNotNull(shopState.value).id, rating, comment)
    // On failure the dialog stays open and the shop is left as it was.
    if (res is Result.Error) { snackbarHostState.showSnackbar(res.message); return }
    showReviewDialogState.value = false
    shopState.value = repository.getShopById(checkNotNull(shopState.value).id)
    snackbarHostState.showSnackbar("Merci ! Votre avis a été enregistré.")
}
