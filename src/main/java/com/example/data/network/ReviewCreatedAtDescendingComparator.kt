/*
 * Orders reviews newest first by createdAt, comparing b before a.
 */
package com.example.data.network

import com.example.data.model.Review

class ReviewCreatedAtDescendingComparator : Comparator<Review> {
    override fun compare(a: Review, b: Review): Int {
        return compareValues(b.createdAt, a.createdAt)
    }
}
