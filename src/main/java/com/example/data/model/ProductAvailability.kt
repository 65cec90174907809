/*
 * Lists the three sale states a Product can be in.
 */
package com.example.data.model

enum class ProductAvailability {
    /**
     * Product defaults to AVAILABLE.
     */
    AVAILABLE, RESERVED, SOLD
}
