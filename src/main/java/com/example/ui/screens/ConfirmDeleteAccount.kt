/*
 * Deletes the account through the repository and closes the confirmation dialog only after that
 * suspending call returns.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.repository.AdeliaRepository

suspend fun confirmDeleteAccount(
    repository: AdeliaRepository,
    showDeleteAccountDialog: MutableState<Boolean>,
) {
    repository.deleteAccount()
    showDeleteAccountDialog.value = false
}
