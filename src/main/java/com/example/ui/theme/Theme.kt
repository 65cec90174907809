/*
 * Builds dark and light Material 3 color schemes from the brand palette, then wraps composable
 * content in a MaterialTheme that uses one of them. Both public theme functions end in the same
 * MaterialTheme call, so they produce the same colors for the same dark-mode flag.
 */
package com.example.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Primary uses the lighter sky blue, with deep navy on it, so primary stays bright against the
 * dark background.
 */
private val AdeliaDarkColorScheme = darkColorScheme(
    primary = AdeliaSkyBlueLight,
    onPrimary = AdeliaDarkBg,
    primaryContainer = AdeliaSkyBluePrimary,
    onPrimaryContainer = AdeliaWhite,

    secondary = AdeliaSkyBlueSecondary,
    onSecondary = AdeliaDarkBg,

    background = AdeliaDarkBg,
    onBackground = AdeliaDarkTextPrimary,

    surface = AdeliaDarkSurface,
    onSurface = AdeliaDarkTextPrimary,

    surfaceVariant = AdeliaDarkSurfaceVariant,
    onSurfaceVariant = AdeliaDarkTextSecondary,
    
    error = AdeliaError,
    onError = AdeliaWhite,
    outline = AdeliaDarkBorder
)

private val AdeliaLightColorScheme = lightColorScheme(
    primary = AdeliaSkyBluePrimary,
    onPrimary = AdeliaWhite,
    primaryContainer = AdeliaSkyBlueContainer,
    onPrimaryContainer = AdeliaSkyBlueSecondary,

    secondary = AdeliaSkyBlueSecondary,
    onSecondary = AdeliaWhite,

    background = AdeliaBgLight,
    onBackground = AdeliaTextDark,

    surface = AdeliaSurfaceLight,
    onSurface = AdeliaTextSlate800,

    surfaceVariant = AdeliaSkyBlueBg,
    onSurfaceVariant = AdeliaTextMedium,
    
    error = AdeliaError,
    onError = AdeliaWhite,
    outline = AdeliaBorderLight
)

@Composable
fun AdeliaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The flag defaults to the system setting; passing true or false overrides it.
    val colorScheme = if (darkTheme) {
        AdeliaDarkColorScheme
    } else {
        AdeliaLightColorScheme
    }

    // Typography is the value of that name in this package, shared by both schemes.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography,
        content = content
    )
}

@Composable
fun MyApplicationTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = false,
    content: @Composable () -> Unit
) {
    // Passes on only darkTheme and content, so colors match AdeliaTheme.
    AdeliaTheme(
        darkTheme = darkTheme,
        content = content
    )
}
