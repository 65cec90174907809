/*
 * Compresses the picked image to Base64, then on the main thread hands it with the current list,
 * limit, callback and replacing-index state to applyMultiImageUpdate, which decides how the list
 * changes.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickMultiImagePhoto(
    context: Context,
    uri: Uri,
    isDataSaver: Boolean,
    imagesBase64: List<String>,
    maxImages: Int,
    onImagesChanged: (List<String>) -> Unit,
    replacingIndex: MutableState<Int?>
) {
    val compressed = compressUriToBase64(context, uri, isDataSaver)
    // A failed compression leaves the image list unchanged
    if (compressed != null) {
        // Keeps the list callback and the replacingIndex write on the main thread.
        withContext(Dispatchers.Main) {
            applyMultiImageUpdate(
                imagesBase64,
                compressed,
                maxImages,
                onImagesChanged,
                replacingIndex
            )
        }
    }
}
