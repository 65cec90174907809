package com.example.ui.screens

/** Message en attente d'envoi. */
internal data class PendingMessage(
    val localId: String,
    val text: String,
    val failed: Boolean = false,
    val error: String? = null
)
