/*
 * Orders products newest first by createdAt, comparing the second argument's value first.
 */
package com.example.data.network

import com.example.data.model.Product

class SearchProductsCreatedAtDescendingComparator : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int {
        return compareValues(b.createdAt, a.createdAt)
    }
}
