/*
 * Orders products newest first by createdAt; swapping the arguments reverses natural order.
 */
package com.example.data.network

import com.example.data.model.Product

class ProductCreatedAtComparatorForShop : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int {
        return compareValues(b.createdAt, a.createdAt)
    }
}
