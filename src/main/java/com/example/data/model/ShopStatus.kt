/*
 * Two states for a Shop, and Shop.status defaults to ACTIVE.
 */
package com.example.data.model

enum class ShopStatus {
    ACTIVE, SUSPENDED
}
