/*
 * Chooses registration or login from the register-mode flag and calls the matching repository
 * method with the current form values. It then clears the loading flag and either runs the success
 * callback or shows the error message in the snackbar. The loading flag is only reset here, never
 * set.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.example.data.model.UserRole
import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result

/**
 * Submits the login or registration form.
 */
internal suspend fun submitAuth(
    repository: AdeliaRepository,
    onSuccess: () -> Unit,
    snackbarHostState: SnackbarHostState,
    isRegisterMode: MutableState<Boolean>,
    name: MutableState<String>,
    registerPhone: MutableState<String>,
    registerEmail: MutableState<String>,
    registerPassword: MutableState<String>,
    selectedRole: MutableState<UserRole>,
    isLoading: MutableState<Boolean>,
    loginIdentifier: MutableState<String>,
    loginPassword: MutableState<String>
) {
    val result = if (isRegisterMode.value) {
        repository.registerUser(
            name.value, registerPhone.value, registerEmail.value, registerPassword.value, selectedRole.value
        )
    } else {
        repository.loginUser(loginIdentifier.value, loginPassword.value)
    }
    // Loading is cleared before the result is handled, so the indicator stops even while an error
    // snackbar is still showing.
    isLoading.value = false

    when (result) {
        is Result.Success -> onSuccess()
        is Result.Error -> {
            // showSnackbar suspends until the snackbar is dismissed, so this function returns only
            // after that.
            snackbarHostState.showSnackbar(result.message)
        }
    }
}
