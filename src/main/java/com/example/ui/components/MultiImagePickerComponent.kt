package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AdeliaSkyBlueBg
import com.example.ui.theme.AdeliaSkyBlueBorder
import com.example.ui.theme.AdeliaSkyBluePrimary
import com.example.ui.theme.AdeliaTextMuted
import com.example.ui.theme.AdeliaWhite
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream

/**
 * Reads a picture from the device, shrinks it to at most 1280 px on its longer side (720 px with
 * data saver), and returns it as JPEG (quality 80, or 50 with data saver) in base64. Null when the
 * picture cannot be read.
 */
fun compressUriToBase64(context: Context, uri: Uri, isDataSaver: Boolean): String? {
    // A missing stream, non-image content and any thrown exception all end as null, so callers
    // have a single failure value to check.
    return try {
        // use closes the stream even if decoding throws, and the elvis return leaves the whole
        // function with null from inside the try.
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: return null
        val maxSide = if (isDataSaver) 720 else 1280
        // Example: a 4000 x 3000 photo gives a scale of 1280 / 4000 = 0.32 and becomes 1280 x 960;
        // with data saver the scale is 0.18 and the result is 720 x 540.
        val scale = maxSide.toFloat() / maxOf(bitmap.width, bitmap.height)
        // A scale of 1 or more means the picture already fits, so it is kept as is and never
        // enlarged: an 800 x 600 picture gives 1.6 and stays 800 x 600.
        val scaled = if (scale < 1f) {
            // coerceAtLeast(1) stops a thin picture from collapsing to zero, which
            // createScaledBitmap rejects. For example, 5000 x 2 at 0.256 would give a height of
            // 0.512, truncated to 0 and raised to 1.
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        } else bitmap
        val out = ByteArrayOutputStream()
        // JPEG has no alpha channel, so transparent areas lose their transparency; the quality
        // figure trades file size for detail.
        scaled.compress(Bitmap.CompressFormat.JPEG, if (isDataSaver) 50 else 80, out)
        // NO_WRAP leaves out line breaks, so the result is a single-line string.
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
        // Only Exception subclasses land here; an Error such as OutOfMemoryError still propagates.
        null
    }
}

/**
 * Replaces the picture at replacingIndex when one is set, otherwise appends while fewer than
 * maxImages are held; then clears replacingIndex.
 */
fun applyMultiImageUpdate(
    images: List<String>,
    compressed: String,
    maxImages: Int,
    onImagesChanged: (List<String>) -> Unit,
    replacingIndex: MutableState<Int?>
) {
    val index = replacingIndex.value
    // The range check covers a stale index. If the list shrank to 3 pictures while index 5 was
    // pending, the update is treated as an append instead.
    if (index != null && index in images.indices) {
        // The new list is a copy, so the list passed in is never changed.
        onImagesChanged(images.toMutableList().also { it[index] = compressed })
    } else if (images.size < maxImages) {
        // At the limit, a new picture is dropped without notice and onImagesChanged is not called.
        onImagesChanged(images + compressed)
    }
    // The index is cleared on every path, so the next pick appends unless a thumbnail is tapped
    // first.
    replacingIndex.value = null
}

/**
 * Up to [limit] pictures from the system picker, shown as thumbnails: tap one to replace it, its ×
 * removes it, the last tile adds one.
 */
@Composable
fun MultiImagePickerComponent(
    images: List<String>,
    onImagesChanged: (List<String>) -> Unit,
    isDataSaver: Boolean,
    limit: Int
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered, so the tapped index survives the recompositions that happen while the picker is
    // open.
    val replacingIndex = remember { mutableStateOf<Int?>(null) }
    // GetContent gives null when the user backs out of the picker.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // pickMultiImagePhoto receives the current list, the limit and the index state, and
            // runs on the IO dispatcher, off the main thread.
            scope.launch(Dispatchers.IO) {
                pickMultiImagePhoto(context, uri, isDataSaver, images, limit, onImagesChanged, replacingIndex)
            }
        } else {
            // A cancelled pick clears the index, the same way applyMultiImageUpdate does after a
            // completed pick.
            replacingIndex.value = null
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Photos (${images.size}/$limit)", fontSize = 14.sp, fontWeight = FontWeight.Bold)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            itemsIndexed(images) { index, image ->
                Box(modifier = Modifier.size(88.dp)) {
                    Base64Image(
                        data = image,
                        contentDescription = "Photo ${index + 1}",
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable {
                                // The index is set before launching, so the pick result replaces
                                // this picture.
                                replacingIndex.value = index
                                launcher.launch("image/*")
                            },
                        contentScale = ContentScale.Crop
                    )
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(4.dp)
                            .size(22.dp)
                            .clip(CircleShape)
                            .background(Color.Black.copy(alpha = 0.6f))
                            .clickable { onImagesChanged(images.filterIndexed { i, _ -> i != index }) },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "Retirer la photo", modifier = Modifier.size(14.dp), tint = AdeliaWhite)
                    }
                }
            }
            // The add tile disappears once the list reaches the limit, but tapping a thumbnail to
            // replace it still works.
            if (images.size < limit) {
                item {
                    Surface(
                        modifier = Modifier
                            .size(88.dp)
                            .clickable {
                                replacingIndex.value = null
                                launcher.launch("image/*")
                            },
                        shape = RoundedCornerShape(12.dp),
                        color = AdeliaSkyBlueBg,
                        border = BorderStroke(1.dp, AdeliaSkyBlueBorder)
                    ) {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Icon(Icons.Default.AddAPhoto, contentDescription = null, tint = AdeliaSkyBluePrimary)
                            Text("Ajouter", fontSize = 12.sp, color = AdeliaSkyBluePrimary)
                        }
                    }
                }
            }
        }
    }
}

/**
 * One picture from the system picker (shop logo or cover), shown once chosen; tap to change it.
 */
@Composable
fun SingleImagePickerComponent(
    image: String?,
    onImageChanged: (String?) -> Unit,
    isDataSaver: Boolean,
    label: String
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A cancelled pick is ignored, and the current image stays.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch(Dispatchers.IO) {
                // pickSingleImagePhoto runs on the IO dispatcher and reports back through
                // onImageChanged.
                pickSingleImagePhoto(context, uri, isDataSaver, onImageChanged)
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // The whole 120 dp surface opens the picker, whether or not an image is already shown.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .clickable { launcher.launch("image/*") },
            shape = RoundedCornerShape(12.dp),
            color = AdeliaSkyBlueBg,
            border = BorderStroke(1.dp, AdeliaSkyBlueBorder)
        ) {
            // Only null shows the prompt; a non-null string that does not decode shows
            // Base64Image's placeholder instead.
            if (image != null) {
                Base64Image(
                    data = image,
                    contentDescription = label,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Icon(Icons.Default.AddAPhoto, contentDescription = null, tint = AdeliaSkyBluePrimary)
                    Text("Choisir une image", fontSize = 12.sp, color = AdeliaTextMuted)
                }
            }
        }
    }
}
