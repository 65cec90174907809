/*
 * A full-width warning strip saying that cached data is on screen, with a sync button. While
 * online it draws nothing.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AdeliaWarning
import com.example.ui.theme.AdeliaWhite

/**
 * A strip shown only while offline, with a button that asks for a new sync.
 */
@Composable
fun OfflineBanner(isOnline: Boolean, onForceSync: () -> Unit) {
    // Returning early emits nothing, so callers can place the banner unconditionally and it takes
    // no space while online.
    if (isOnline) return
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = AdeliaWarning
    ) {
        // The end padding is smaller because the TextButton brings its own inner padding.
        Row(
            modifier = Modifier.padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.WifiOff, null, Modifier.size(16.dp), AdeliaWhite)
            Spacer(modifier = Modifier.width(8.dp))
            // weight(1f) gives the message the space left after the icon and the button, which
            // pushes the button to the end; a long message wraps instead of pushing the button
            // off.
            Text(
                "Mode hors-ligne : données en cache",
                modifier = Modifier.weight(1f),
                color = AdeliaWhite,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold
            )
            // onForceSync is passed straight through, and the banner keeps no state of its own.
            TextButton(onClick = onForceSync) {
                Text("Synchroniser", color = AdeliaWhite, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
