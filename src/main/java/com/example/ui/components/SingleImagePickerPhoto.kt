/*
 * Compresses the picked image to Base64 and delivers it on the main thread.
 */
package com.example.ui.components

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickSingleImagePhoto(
    context: Context,
    uri: Uri,
    isDataSaver: Boolean,
    onImageChanged: (String?) -> Unit
) {
    val compressed = compressUriToBase64(context, uri, isDataSaver)
    withContext(Dispatchers.Main) {
        // Failed compression still reaches the callback, as null.
        onImageChanged(compressed)
    }
}
