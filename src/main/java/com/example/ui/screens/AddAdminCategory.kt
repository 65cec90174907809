/*
 * Builds a category from the admin dialog fields and saves it through the repository. It then
 * closes the dialog and shows a confirmation snackbar. It must run in a coroutine, because both
 * the repository call and the snackbar suspend.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.example.data.model.Category
import com.example.data.repository.AdeliaRepository

internal suspend fun addAdminCategory(
    repository: AdeliaRepository,
    snackbarHostState: SnackbarHostState,
    subcatsText: MutableState<String>,
    catName: MutableState<String>,
    showAddCategoryDialog: MutableState<Boolean>,
) {
    // Blank pieces are dropped, so "a, ,b," yields the two entries a and b.
    val subcatsList = subcatsText.value.split(",").map { it.trim() }.filter { it.isNotBlank() }
    // Backslashes and quotes are escaped, so the array stays valid JSON.
    val subcatsJson = "[" + subcatsList.joinToString(",") { "\"" + it.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" } + "]"
    // The id comes from the current time in milliseconds.
    repository.addCategory(Category("cat_${System.currentTimeMillis()}", catName.value.trim(), "Category", subcatsJson, 99))
    // The dialog closes before the snackbar, because showSnackbar suspends until the snackbar is
    // dismissed.
    showAddCategoryDialog.value = false
    snackbarHostState.showSnackbar("Catégorie créée.")
}
