/*
 * Decodes a base64 picture into a bitmap and draws it. When decoding gives nothing, it falls back
 * to a tinted box holding an image icon.
 */
package com.example.ui.components

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.example.ui.theme.AdeliaImagePlaceholderBg
import com.example.ui.theme.AdeliaTextMuted

/**
 * Shows a picture held as a base64 string or a `data:image/...;base64,` URL. Anything that does
 * not decode to a bitmap (null, blank, another URL) shows the placeholder instead.
 */
@Composable
fun Base64Image(
    data: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    // Keyed on data, so the decode runs again only when the string changes and not on every
    // recomposition.
    val bitmap = remember(data) {
        if (data.isNullOrBlank()) null else runCatching {
            // substringAfter returns the whole string when the marker is absent, so both bare
            // base64 and data URLs work: "data:image/jpeg;base64,<payload>" becomes "<payload>".
            val bytes = Base64.decode(data.substringAfter("base64,"), Base64.DEFAULT)
            // Bytes that are not an image make decodeByteArray return null, and malformed base64
            // throws, which runCatching turns into null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    }
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = contentScale
        )
    } else {
        // The caller's modifier is kept, so the placeholder takes the same size the picture would
        // have.
        Box(modifier = modifier.background(AdeliaImagePlaceholderBg), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.Image, contentDescription, Modifier.size(32.dp), AdeliaTextMuted)
        }
    }
}
