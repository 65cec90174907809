/*
 * Three account roles held in User.role, which has no default.
 */
package com.example.data.model

enum class UserRole {
    BUYER, SELLER, ADMIN
}
