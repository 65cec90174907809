/*
 * Calls the repository's follow toggle, then copies a success into the caller's Compose states and
 * reports the outcome in a snackbar; an error shows only its message and leaves both states
 * unchanged.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.example.data.model.Shop
import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result

/**
 * Bascule le suivi de la boutique, synchronise l'état local et affiche un snackbar.
 */
internal suspend fun toggleShopFollow(
    repository: AdeliaRepository,
    shop: Shop,
    snackbarHostState: SnackbarHostState,
    isFollowing: MutableState<Boolean>,
    shopState: MutableState<Shop?>
) {
    when (val toggleResult = repository.toggleFollowShop(shop.id)) {
        is Result.Success -> {
            // The success data is the new follow state, where true means the user now follows the
            // shop.
            val nextFollowing = toggleResult.data
            isFollowing.value = nextFollowing
            // The shop is fetched again after the toggle so that shopState holds the repository's
            // updated shop.
            shopState.value = repository.getShopById(shop.id)
            snackbarHostState.showSnackbar(
                if (nextFollowing) "Vous suivez maintenant cette boutique !"
                else "Vous ne suivez plus cette boutique."
            )
        }

        is Result.Error -> snackbarHostState.showSnackbar(toggleResult.message)
    }
}
