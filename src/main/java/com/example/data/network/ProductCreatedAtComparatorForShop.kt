package com.example.data.network

/**
 * Arguments are swapped so products sort newest createdAt first.
 */
class ProductCreatedAtComparatorForShop : Comparator<com.example.data.model.Product> {
    override fun compare(a: com.example.data.model.Product, b: com.example.data.model.Product): Int {
        return compareValues(b.createdAt, a.createdAt)
    }
}
