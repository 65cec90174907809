package com.example.ui.screens

/** Message en attente d'envoi. */
private data class PendingMessage(
    val localId: String,
    val text: String,
    val failed: Boolean = false,
    val error: String? = null
)
