package com.example.data.network

/**
 * Arguments are swapped so reviews sort newest createdAt first.
 */
class ReviewCreatedAtDescendingComparator : Comparator<com.example.data.model.Review> {
    override fun compare(a: com.example.data.model.Review, b: com.example.data.model.Review): Int {
        return compareValues(b.createdAt, a.createdAt)
    }
}
