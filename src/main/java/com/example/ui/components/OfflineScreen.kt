/*
 * A centred full-screen message for having no connection, with a retry button that calls back to
 * the caller. It holds no state and makes no connectivity decision itself; the caller chooses when
 * to show it and what retrying does.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AdeliaSkyBluePrimary
import com.example.ui.theme.AdeliaTextMedium
import com.example.ui.theme.AdeliaTextMuted
import com.example.ui.theme.AdeliaTextSlate800
import com.example.ui.theme.AdeliaWhite

/**
 * Full-screen state shown instead of the lists while offline.
 */
@Composable
fun OfflineScreen(onRetry: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier is applied before fillMaxSize and the 32 dp padding, so anything it
    // sets acts on the outer box.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // With a null content description, screen readers skip the icon and read the title below
        // it.
        Icon(Icons.Default.WifiOff, null, Modifier.size(64.dp), AdeliaTextMuted)
        Spacer(modifier = Modifier.height(16.dp))
        Text("Pas de connexion internet", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = AdeliaTextSlate800)
        Spacer(modifier = Modifier.height(8.dp))
        // Centred alignment keeps the message balanced when it wraps onto several lines inside the
        // narrow padded column.
        Text(
            "Vérifiez votre connexion puis réessayez.",
            color = AdeliaTextMedium,
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(20.dp))
        // onRetry is called as is; any reconnection check belongs to the caller.
        Button(
            onClick = onRetry,
            colors = ButtonDefaults.buttonColors(containerColor = AdeliaSkyBluePrimary, contentColor = AdeliaWhite)
        ) {
            Text("Réessayer", fontWeight = FontWeight.Bold)
        }
    }
}
