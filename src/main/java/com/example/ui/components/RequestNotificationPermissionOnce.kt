/*
 * Asks for the notification permission at most once, from inside a composable, and tracks in
 * shared preferences that it has asked.
 */
package com.example.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Demande la permission des notifications (Android 13+) une seule fois : le fait d'avoir demandé
 * est gardé dans les préférences, la réponse reste celle du système.
 */
@Composable
fun RequestNotificationPermissionOnce() {
    // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
    // ask.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // LaunchedEffect(Unit) runs the check once each time this composable enters composition.
    LaunchedEffect(Unit) {
        val prefs = context.getSharedPreferences("adelia_push", Context.MODE_PRIVATE)
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted && !prefs.getBoolean("notification_permission_asked", false)) {
            // The flag is written before the dialog opens, so a request that is dismissed or
            // interrupted is never asked again.
            prefs.edit().putBoolean("notification_permission_asked", true).apply()
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
