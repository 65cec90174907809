/*
 * Shows a snackbar naming the connected user and the name of their role.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState

import com.example.data.model.User

suspend fun showConnectedSnackbar(snackbarHostState: SnackbarHostState, user: User) {
    snackbarHostState.showSnackbar("Connecté en tant que ${user.name} (${user.role.name})")
}
