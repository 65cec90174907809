/*
 * Holds one account as an immutable value, with its role, contact details, optional Base64 avatar,
 * location and suspension flag.
 */
package com.example.data.model

/**
 * Both timestamps default to construction time, so updatedAt changes only when it is passed to
 * copy().
 */
data class User(
    val id: String,
    val name: String,
    val phone: String,
    val email: String = "",
    val passwordHash: String,
    val role: UserRole,
    val avatarBase64: String? = null,
    val country: String = "RDC",
    val province: String = "",
    val city: String = "",
    val commune: String = "",
    val neighborhood: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val isSuspended: Boolean = false
)
