/*
 * Publishes a product listing from form state, turning the image list into a JSON array string
 * before the repository call. After the call, isSubmitting is cleared whatever the result; success
 * passes the new product's id to onSuccess, and error shows the repository's message in a
 * snackbar.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.example.data.repository.AdeliaRepository
import com.example.data.repository.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun submitProduct(
    repository: AdeliaRepository,
    price: Long,
    onSuccess: (String) -> Unit,
    snackbarHostState: SnackbarHostState,
    imagesBase64: MutableState<List<String>>,
    title: MutableState<String>,
    description: MutableState<String>,
    selectedCategory: MutableState<String>,
    selectedSubcategory: MutableState<String>,
    selectedProvince: MutableState<String>,
    selectedCity: MutableState<String>,
    selectedCommune: MutableState<String>,
    neighborhood: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
) {
    // Images are sent as a JSON array of quoted base64 strings
    val img = imagesBase64.value
    // Base64 text holds no quote characters, so each string is wrapped as is: images a and b give
    // ["a","b"].
    val imagesJsonArray = if (img.isNotEmpty()) {
        "[" + img.joinToString(",") { "\"$it\"" } + "]"
    } else "[]"

    val res = repository.publishProduct(
        title = title.value,
        description = description.value,
        priceFc = price,
        category = selectedCategory.value,
        subcategory = selectedSubcategory.value,
        province = selectedProvince.value,
        city = selectedCity.value,
        commune = selectedCommune.value,
        neighborhood = neighborhood.value,
        imagesJson = imagesJsonArray
    )
    // Cleared before showSnackbar, which suspends until dismissal, so the submitting flag does not
    // wait on the snackbar.
    isSubmitting.value = false

    when (res) {
        // Navigation belongs on the main thread, whatever thread publishProduct resumed on.
        is Result.Success -> withContext(Dispatchers.Main) { onSuccess(res.data.id) }
        is Result.Error -> snackbarHostState.showSnackbar(res.message)
    }
}
