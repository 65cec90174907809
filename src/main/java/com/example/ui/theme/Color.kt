package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Premium Custom Brand Colors for Adelia
/**
 * Values are ARGB with alpha first, so 0xFF00B0FF is fully opaque with red 00, green B0, blue FF.
 */
val AdeliaSkyBluePrimary = Color(0xFF00B0FF) // Main primary Sky Blue
val AdeliaSkyBlueSecondary = Color(0xFF007BB5) // Secondary action blue
val AdeliaSkyBlueLight = Color(0xFF40C4FF) // Light highlight
val AdeliaSkyBlueContainer = Color(0xFFE3F2FD) // Soft bluish container
val AdeliaSkyBlueBg = Color(0xFFF0F7FF) // Soft background brand tint
val AdeliaSkyBlueBorder = Color(0xFFB3E5FC) // Gorgeous edge border

val AdeliaWhite = Color(0xFFFFFFFF)

// Beautiful Slates of Typography (Slate Palette)
val AdeliaTextDark = Color(0xFF0F172A) // Slate 900
val AdeliaTextSlate800 = Color(0xFF1E293B) // Slate 800
val AdeliaTextMedium = Color(0xFF475569) // Slate 600
val AdeliaTextSlate500 = Color(0xFF64748B) // Slate 500
val AdeliaTextMuted = Color(0xFF94A3B8) // Slate 400
/**
 * Alias of AdeliaTextMuted, so changing AdeliaTextMuted also changes this.
 */
val AdeliaTextSlate400 = AdeliaTextMuted // Synonym

val AdeliaBorder = Color(0xFFE2E8F0) // Standard border Slate 200
val AdeliaBorderLight = Color(0xFFF1F5F9) // Very light separator
val AdeliaSurfaceLight = Color(0xFFFFFFFF) // Light surface
/**
 * Same value as AdeliaSkyBlueBg but a separate val. The light scheme uses this as background and
 * AdeliaSkyBlueBg as surfaceVariant, so each can be changed alone.
 */
val AdeliaBgLight = Color(0xFFF0F7FF) // Luxurious bright page surface brand-tinted
val AdeliaCardBgSlate = Color(0xFFF8FAFC) // Slate 50
val AdeliaImagePlaceholderBg = Color(0xFFE2E8F0) // Slate 200 placeholder surface

// Premium Dark Mode Palette
val AdeliaDarkBg = Color(0xFF0B1120) // Deep Navy Slate
/**
 * Same value as AdeliaTextSlate800 but a separate val.
 */
val AdeliaDarkSurface = Color(0xFF1E293B) // Slate 800 surface
val AdeliaDarkSurfaceVariant = Color(0xFF334155) // Slate 700 surface variant
val AdeliaDarkTextPrimary = Color(0xFFF8FAFC) // Slate 50
val AdeliaDarkTextSecondary = Color(0xFFCBD5E1) // Slate 300
val AdeliaDarkBorder = Color(0xFF334155) // Slate 700 border

// Utility Status Colors
val AdeliaSuccess = Color(0xFF0284C7)
val AdeliaWarning = Color(0xFFF59E0B)
val AdeliaError = Color(0xFFEF4444)

// Stars
val AdeliaStarGold = Color(0xFFFBBF24)
