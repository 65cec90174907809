/*
 * Turns a past timestamp into a short French label relative to now.
 */
package com.example.ui.components

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * French relative time: "À l'instant", "Il y a 5 min", "Il y a 3 h", "Il y a 2 j", then the date
 * from a week on.
 */
fun formatRelativeTime(epochMillis: Long): String {
    // Integer division truncates, so 119 seconds ago reads as 1 min; a future time gives negative
    // minutes and shows À l'instant.
    val minutes = (System.currentTimeMillis() - epochMillis) / 60_000L
    return when {
        minutes < 1 -> "À l'instant"
        minutes < 60 -> "Il y a $minutes min"
        minutes < 24 * 60 -> "Il y a ${minutes / 60} h"
        minutes < 7 * 24 * 60 -> "Il y a ${minutes / (24 * 60)} j"
        else -> SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH).format(Date(epochMillis))
    }
}
